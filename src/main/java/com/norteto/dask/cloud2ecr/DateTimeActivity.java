/*
 * Lets the user pick a day and hands it back to the caller as a java.util.Date under the "date"
 * extra with RESULT_OK, or returns RESULT_CANCELED with no data when Cancel is pressed.
 */
package com.norteto.dask.cloud2ecr;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Picks a date and returns it as the extra "date" (java.util.Date, start of that day).
 */
public class DateTimeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_time);

        DatePicker datePicker = findViewById(R.id.datePicker);
        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            // Clearing every field first leaves hours, minutes, seconds and milliseconds at zero,
            // so the Date is midnight local time of the picked day rather than the current time of
            // day.
            calendar.clear();
            // DatePicker months are zero-based like Calendar's, so they pass straight through:
            // picking March gives 2 on both sides.
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            Intent intent = new Intent();
            intent.putExtra("date", calendar.getTime());
            setResult(RESULT_OK, intent);
            finish();
        });

        btnCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
