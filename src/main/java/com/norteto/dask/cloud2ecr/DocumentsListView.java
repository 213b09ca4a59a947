/*
 * Adapter that draws one row per stored document, titled with its series and number, showing
 * either its mark or its error.
 */
package com.norteto.dask.cloud2ecr;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DocumentsListView extends ArrayAdapter<EcrTransaction> {


    private final Activity context;
    private List<EcrTransaction> ecrTransactions;
    /**
     * The same list is given to ArrayAdapter and kept here, so the positions passed to getView
     * index the list that the adapter counts.
     */
    public DocumentsListView(Activity context, List<EcrTransaction> data) {
        super(context, R.layout.rowlayout, data);
        this.ecrTransactions = data;
        this.context = context;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view is ignored, so no earlier
        // hiding of the mark or error section carries over between rows.
        View rowView = inflater.inflate(R.layout.rowlayout, null, true);

        TextView titleText = (TextView) rowView
                .findViewById(R.id.title);
        TextView subtitleText = (TextView) rowView.findViewById(R.id.subtitle);
        TextView error = (TextView) rowView.findViewById(R.id.error);
        LinearLayout layoutMark = (LinearLayout) rowView.findViewById(R.id.layoutMark);
        LinearLayout layoutError = (LinearLayout) rowView.findViewById(R.id.layoutError);
        EcrTransaction transaction = ecrTransactions.get(position);
        titleText.setText(transaction.serie + " " + transaction.number);
        // A null error shows the mark and hides the error section. Rows from getAllEcrTransactions
        // always have a null mark, so for them the mark text is empty.
        if(transaction.error == null)
        {
            subtitleText.setText(transaction.mark);
            layoutError.setVisibility(View.GONE);
        }
        else
        {
            error.setText(transaction.error);
            layoutMark.setVisibility(View.GONE);
        }
        return rowView;
    }
}
