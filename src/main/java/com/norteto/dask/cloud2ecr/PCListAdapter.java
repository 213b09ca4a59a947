/*
 * Shows a list of strings as rows that pair the fixed pc drawable with the string at that
 * position, using the layout resource passed to the constructor.
 */
package com.norteto.dask.cloud2ecr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PCListAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;
    private final int layoutResource;

    public PCListAdapter(Context context, int resource, List<String> PCs) {
        super(context, resource, PCs);
        this.inflater = LayoutInflater.from(context);
        this.layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused. The row layout must
        // contain views with ids image and name.
        View view = inflater.inflate(layoutResource, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView textView = (TextView) view.findViewById(R.id.name);

        String item = getItem(position);
        // Set the icon and text for the ListView item
        imageView.setImageResource(R.drawable.pc);
        textView.setText(item);

        return view;
    }
}
