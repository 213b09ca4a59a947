/*
 * Lists stored fiscal documents that have no mark yet, optionally narrowed to a date range, and
 * lets the user send them all again. Dates come back from DateTimeActivity through
 * onActivityResult into fromDate and toDate, and filterByDates reads them whenever the list is
 * loaded. filterByDates also parses each stored XML request into transaction.document, which the
 * resend loop depends on: a row whose document is null is skipped there. populateDocuments binds
 * whatever ecrTransactions currently holds to the ListView through a new DocumentsListView.
 */
package com.norteto.dask.cloud2ecr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;
import com.norteto.dask.cloud2ecr.MyData.InvoiceTypeValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentsActivity extends AppCompatActivity {
    private Date fromDate;
    private Date toDate;
    private EditText txtFromDate;
    private EditText txtToDate;
    private ImageButton btnFromDate;
    private ImageButton btnToDate;
    private ImageButton btnRefreshDocuments;
    private Button btnSendInvoices;
    private ListView list;
    private EcrDbService ecrDbService;

    /**
     * Assigned a new list on each load rather than changed in place.
     */
    private List<EcrTransaction> ecrTransactions;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        ecrDbService = new EcrDbService(this);

        // One intent serves both pickers; request code 1 sets the start date and code 2 sets the
        // end date in onActivityResult.
        Intent dateSelectActivity = new Intent(this, DateTimeActivity.class);

        txtFromDate = findViewById(R.id.txtFromDate);
        txtToDate = findViewById(R.id.txtToDate);
        btnFromDate = findViewById(R.id.btnFromDate);
        btnToDate = findViewById(R.id.btnToDate);
        btnRefreshDocuments = findViewById(R.id.btnRefreshDocuments);
        btnFromDate.setOnClickListener(v -> startActivityForResult(dateSelectActivity, 1));
        btnToDate.setOnClickListener(v -> startActivityForResult(dateSelectActivity, 2));

        btnSendInvoices = findViewById(R.id.btnSendInvoices);
        btnSendInvoices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listed documents go to myDATA again, off the UI thread; the resend reply
                // stores each one back with its mark (EcrTransaction.Response), which takes it off
                // this list.
                List<EcrTransaction> listed = ecrTransactions;
                // Iterates the list captured when the button was pressed, so a refresh that
                // assigns a new list in the meantime does not change which documents are sent.
                new Thread(() -> {
                    for (EcrTransaction transaction : listed) {
                        if (transaction.document == null) {
                            continue;
                        }
                        // The invoice type comes from the row's stored invoice_type column, not
                        // from the parsed XML header.
                        transaction.document.getHeader().InvoiceType = InvoiceTypeValues.GetType(transaction.invoiceType);
                        transaction.document.getHeader().transactionType = EcrTransactionType.SaleInvoice;
                        transaction.isResend = true;
                        transaction.error = null;
                        EcrService.sendToMyData(transaction);
                        // A failure while recording one reply is logged, and the loop goes on to
                        // the next document.
                        try {
                            transaction.Response(Activity.RESULT_OK);
                        } catch (Exception e) {
                            AppLogger.error("DocumentsActivity resend", e);
                        }
                    }
                }).start();
            }
        });
        // Loaded in onCreate and again by the refresh button, which applies the chosen dates.
        ecrTransactions = filterByDates(ecrDbService.getAllEcrTransactions());
        DocumentsListView listView = new DocumentsListView(DocumentsActivity.this, ecrTransactions);
        list=(ListView) findViewById(R.id.list);
        populateDocuments();
        btnRefreshDocuments.setOnClickListener(v -> {
            ecrTransactions = filterByDates(ecrDbService.getAllEcrTransactions());
            populateDocuments();
        });
    }

    /**
     * Keeps the documents dated from fromDate to the end of toDate's day (either may be unset),
     * read from each stored request's header.
     */
    private List<EcrTransaction> filterByDates(List<EcrTransaction> transactions) {
        List<EcrTransaction> result = new ArrayList<>();
        // end is 24 hours after toDate and is exclusive. For example, toDate at day D 00:00 gives
        // end D+1 00:00, which keeps a document dated D 18:30 but drops one dated D+1 00:00.
        Date end = toDate == null ? null : new Date(toDate.getTime() + 24L * 60 * 60 * 1000);
        for (EcrTransaction transaction : transactions) {
            try {
                // Parsing here fills transaction.document as a side effect; if parsing fails, the
                // error is logged and document is left as it was.
                transaction.document = XMLBuilder.getDocumentFromXML(transaction.xmlRequest);
            } catch (Exception e) {
                AppLogger.error("Stored document not readable", e);
            }
            Date date = transaction.document == null ? null : transaction.document.getHeader().date;
            // When either bound is set, a transaction with no parsed document or no header date is
            // dropped. With no bounds, every transaction is kept, and the short-circuit in the
            // next test never reads a null date.
            if ((fromDate != null || end != null) && date == null) {
                continue;
            }
            // The start bound is inclusive (not before fromDate) and the end bound is exclusive.
            if ((fromDate == null || !date.before(fromDate)) && (end == null || date.before(end))) {
                result.add(transaction);
            }
        }
        return result;
    }

    private void populateDocuments(){
        // A new adapter over the current list is built on every call.
        DocumentsListView adapter = new DocumentsListView(DocumentsActivity.this, ecrTransactions);
        list.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1)
        {
            // Only an OK result changes a date; a cancelled pick leaves the earlier date and its
            // text as they were.
            if(resultCode == Activity.RESULT_OK)
            {
                Bundle extras = data.getExtras();
                // The picker returns the date under the "date" extra, and it is shown as
                // day/month/four-digit year.
                Date date = (Date)extras.get("date");
                fromDate = date;
                txtFromDate.setText(DateFormat.format("dd/MM/yyyy",date).toString());

            }
        }
        else  if(requestCode==2)
        {
            if(resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                Date date = (Date) extras.get("date");
                toDate = date;
                txtToDate.setText(DateFormat.format("dd/MM/yyyy",date).toString());
            }
        }
    }
}
