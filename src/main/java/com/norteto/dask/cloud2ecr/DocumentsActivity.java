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

import java.util.Date;
import java.util.List;

/**
 * Lists the locally stored transactions that have no mark yet.
 */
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

    private List<EcrTransaction> ecrTransactions;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        ecrDbService = new EcrDbService(this);

        Intent dateSelectActivity = new Intent(this, DateTimeActivity.class);

        btnSendInvoices = findViewById(R.id.btnSendInvoices);
        btnSendInvoices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // Loaded once in onCreate. The list shows the rows as they were when the activity was
        // created.
        ecrTransactions = ecrDbService.getAllEcrTransactions();
        DocumentsListView listView = new DocumentsListView(DocumentsActivity.this, ecrTransactions);
        list=(ListView) findViewById(R.id.list);
        populateDocuments();
    }

    private void populateDocuments(){
        DocumentsListView adapter = new DocumentsListView(DocumentsActivity.this, ecrTransactions);
        list.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                Bundle extras = data.getExtras();
                // extras.get returns Object, so a value under "date" that is not a Date fails this
                // cast.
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
