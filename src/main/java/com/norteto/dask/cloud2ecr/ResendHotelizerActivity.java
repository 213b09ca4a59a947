/*
 * Lets the user pick a date range, load documents from Hiopos for that range into a selectable
 * list, and send the chosen ones to Hotelizer. Button handlers start work on a single background
 * thread, and results are posted back to the main thread to update the list, status text and
 * toasts. A load fetches document lines and payments separately and merges them into one list for
 * the adapter. A send first checks the selection on the UI thread, then builds and sends one
 * charge per document and reports the OK and failure counts. The date fields and the random-UID
 * flag are shared between the UI thread and the background tasks.
 */
package com.norteto.dask.cloud2ecr;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norteto.dask.cloud2ecr.Hotelizer.HioDoc;
import com.norteto.dask.cloud2ecr.Hotelizer.HioDocsMerger;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerChargeBuilder;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerDocsAdapter;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerResult;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerService;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResendHotelizerActivity extends AppCompatActivity {

    /**
     * One worker thread runs loads and sends one at a time, in the order they are submitted; it is
     * shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts view updates from the worker back to the main thread, because views may only be
     * touched there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Button btnFrom, btnTo, btnLoad, btnExit, btnSelectAll, btnClear, btnSend;
    private ProgressBar progress;
    private TextView tvInfo;
    private Switch createNewGuidSwitch;
    
    /**
     * Mirrors the switch state and is read when a send is started.
     */
    private boolean createRandomUid;
    private RecyclerView recycler;
    private HotelizerDocsAdapter adapter;

    /**
     * Dates are kept as yyyy-MM-dd strings and passed unchanged to both Hiopos requests; onCreate
     * sets both to today.
     */
    private String fromDate;
    private String toDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_hotelizer);

        btnFrom = findViewById(R.id.btnFrom);
        btnTo = findViewById(R.id.btnTo);
        btnLoad = findViewById(R.id.btnLoad);
        btnExit = findViewById(R.id.btnExit);

        btnSelectAll = findViewById(R.id.btnSelectAll);
        btnClear = findViewById(R.id.btnClearSelection);
        btnSend = findViewById(R.id.btnSendSelected);

        progress = findViewById(R.id.progress);
        tvInfo = findViewById(R.id.tvInfo);
        
        createNewGuidSwitch = findViewById(R.id.swRandomUid);
        // Reads the switch once so the flag matches its initial state before any change event
        // fires.
        createRandomUid = createNewGuidSwitch.isChecked();

        recycler = findViewById(R.id.recycler);


        fromDate = today();
        toDate = today();
        refreshDateButtons();

        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this callback so the send button can show the current selected count.
        adapter = new HotelizerDocsAdapter(this::refreshSendButtonText);
        recycler.setAdapter(adapter);

        btnFrom.setOnClickListener(v -> pickDate(true));
        btnTo.setOnClickListener(v -> pickDate(false));
        btnLoad.setOnClickListener(v -> loadDocs());
        btnExit.setOnClickListener(v -> finish());


        createNewGuidSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            createRandomUid = isChecked;
            tvInfo.setText(createRandomUid
                    ? "ΠΡΟΣΟΧΗ: νέο UID σε κάθε αποστολή (χωρίς έλεγχο διπλοεγγραφής)."
                    : "Φόρτωσε παραστατικά και επίλεξε ποια θα σταλούν στο Hotelizer.");
        });

        btnSelectAll.setOnClickListener(v -> adapter.selectAll(true, true));
        btnClear.setOnClickListener(v -> adapter.selectAll(false, false));

        btnSend.setOnClickListener(v -> sendSelected());

        refreshSendButtonText();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        // Drops UI updates still queued for this activity, so they cannot run against a destroyed
        // screen; shutdown lets a running task finish but accepts no new ones.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadDocs() {
        setLoading(true);
        tvInfo.setText("Φόρτωση από Hiopos...");

        // The Hiopos requests run off the main thread; on success or failure exactly one post
        // restores the controls.
        executor.execute(() -> {
            try {
                String username = Settings.getHioposApiUsername();
                String password = Settings.getHioposApiPassword();

                // Lines and payments for the same range are fetched in two calls and merged into
                // one list of documents.
                var lines = HioposApi.GetHotelizerDocumentsLines(username, password, fromDate, toDate);
                var payments = HioposApi.GetHotelizerDocumentsPayments(username, password, fromDate, toDate);

                var docs = HioDocsMerger.mergeLinesAndPayments(lines, payments);

                main.post(() -> {
                    adapter.setItems(docs);
                    setLoading(false);
                    tvInfo.setText("Βρέθηκαν: " + docs.size() + " παραστατικά ");
                });
            } catch (Exception e) {
                main.post(() -> {
                    setLoading(false);
                    tvInfo.setText("Σφάλμα φόρτωσης.");
                    Toast.makeText(this, "Load error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void sendSelected() {
        var selected = adapter.getSelected();
        if (selected.isEmpty()) {
            Toast.makeText(this, "Δεν έχεις επιλέξει παραστατικά.", Toast.LENGTH_SHORT).show();
            return;
        }


        // If any selected document has a non-empty warnings list, the whole send is refused before
        // any network work begins.
        for (var d : selected) {
            if (d.warnings != null && !d.warnings.isEmpty()) {
                Toast.makeText(this, "Υπάρχουν επιλεγμένα με ελλιπή mapping. Διόρθωσέ τα ή ξε-επίλεξέ τα.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        setLoading(true);
        tvInfo.setText("Αποστολή στο Hotelizer...");

        // Copied on the UI thread so the background task uses the switch value from when Send was
        // pressed.
        boolean randomUid = createRandomUid;

        // τρέχουμε στο background
        executor.execute(() -> {
            int ok = 0, fail = 0;
            try {
                String hUser = Settings.getHotelizerUsername();
                String hPass = Settings.getHotelizerPassword();

                HotelizerService service = new HotelizerService(hUser, hPass);

                for (int i = 0; i < selected.size(); i++) {
                    var doc = selected.get(i);

                    // A final copy for the lambda, so progress reads 1-based; for example, i = 0
                    // of 3 shows "1/3".
                    int idx = i + 1;
                    main.post(() -> tvInfo.setText("Αποστολή " + idx + "/" + selected.size() + " • " + doc.series + " " + doc.number));

                    try {
                        // Build charge με το flag για random UID
                        var charge = HotelizerChargeBuilder.buildChargeFromHioDoc(doc, randomUid);

                        HotelizerResult res = service.SendToHotelizer(charge);

                        // A null result or Success false counts as a failure; an exception for one
                        // document also counts as a failure, and the loop moves on to the next.
                        if (res != null && res.Success) ok++;
                        else fail++;
                    } catch (Exception e) {
                        fail++;
                    }
                }
            } catch (Exception e) {
                // An exception outside the per-document try, such as while reading settings or
                // creating the service, marks the whole selection as failed.
                fail = selected.size();
            }

            // Effectively final copies are needed so the posted lambda can capture the counters.
            int finalOk = ok;
            int finalFail = fail;

            main.post(() -> {
                setLoading(false);
                tvInfo.setText("Τέλος. OK: " + finalOk + " • Fail: " + finalFail);
                Toast.makeText(this, "OK: " + finalOk + " • Fail: " + finalFail, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Disables every control except Exit while work runs, so a second load or send cannot be
     * started on top of it.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);

        btnFrom.setEnabled(!loading);
        btnTo.setEnabled(!loading);
        btnLoad.setEnabled(!loading);

        btnSelectAll.setEnabled(!loading);
        btnClear.setEnabled(!loading);
        btnSend.setEnabled(!loading);

        createNewGuidSwitch.setEnabled(!loading);
    }

    private void refreshSendButtonText() {
        int n = adapter.getSelected().size();
        btnSend.setText(String.format(Locale.US, "Αποστολή επιλεγμένων (%d)", n));
    }

    private void pickDate(boolean isFrom) {
        // The dialog always opens at the current date, not at the date previously chosen.
        Calendar c = Calendar.getInstance();
        DatePickerDialog dlg = new DatePickerDialog(
                this,
                (view, year, month, day) -> {
                    // Calendar months are zero-based, so month 0 and day 5 become "-01-05", with
                    // zero padding.
                    String v = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    if (isFrom) fromDate = v;
                    else toDate = v;
                    refreshDateButtons();
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dlg.show();
    }

    private void refreshDateButtons() {
        btnFrom.setText("Από: " + fromDate);
        btnTo.setText("Έως: " + toDate);
    }

    /**
     * Uses the same zero-padded yyyy-MM-dd format as pickDate, with the month shifted from
     * zero-based.
     */
    private String today() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
