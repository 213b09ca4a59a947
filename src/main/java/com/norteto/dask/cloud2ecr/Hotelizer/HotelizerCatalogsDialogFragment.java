/*
 * Shows a dialog with three tabs listing catalog entries fetched through HotelizerService with the
 * supplied credentials: services, payment methods and taxes. One RecyclerView is shared, and
 * selecting a tab swaps in that tab's adapter. Loading runs on a single background thread that
 * fetches the three lists in turn and posts the results, or the failure message, back to the main
 * thread, which alone touches the views. A retry button reruns the same load, and the worker is
 * shut down when the view is destroyed.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.norteto.dask.cloud2ecr.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HotelizerCatalogsDialogFragment extends DialogFragment {

    /**
     * Credentials travel in the fragment arguments so they survive the fragment being recreated.
     */
    private static final String ARG_USER = "user";
    private static final String ARG_PASS = "pass";

    private String username;
    private String password;

    private TabLayout tabLayout;
    private RecyclerView recycler;
    private View loadingPanel;
    private TextView errorText;
    private Button btnRetry;

    private ExecutorService executor;
    private Handler mainHandler;

    /**
     * The three adapters are created once and kept, so switching tabs shows already loaded items
     * without refetching.
     */
    private InfoListAdapter<HotelizerPosServiceItem> servicesAdapter;
    private InfoListAdapter<HotelizerPaymentMethodItem> paymentsAdapter;
    private InfoListAdapter<HotelizerTaxItem> taxesAdapter;

    /**
     * Use this factory rather than the constructor, since onCreateDialog reads the credentials
     * only from the arguments bundle.
     */
    public static HotelizerCatalogsDialogFragment newInstance(String user, String pass) {
        HotelizerCatalogsDialogFragment f = new HotelizerCatalogsDialogFragment();
        Bundle b = new Bundle();
        b.putString(ARG_USER, user);
        b.putString(ARG_PASS, pass);
        f.setArguments(b);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View v = inflater.inflate(R.layout.dialog_hotelizer_catalogs, null, false);

        // Missing arguments or keys fall back to empty strings.
        username = getArguments() != null ? getArguments().getString(ARG_USER, "") : "";
        password = getArguments() != null ? getArguments().getString(ARG_PASS, "") : "";

        // Created before loadData runs at the end of this method; with a single thread, a retry
        // queues behind any load still running.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        tabLayout = v.findViewById(R.id.tabLayout);
        recycler = v.findViewById(R.id.recycler);
        loadingPanel = v.findViewById(R.id.loadingPanel);
        errorText = v.findViewById(R.id.errorText);
        btnRetry = v.findViewById(R.id.btnRetry);

        Button btnClose = v.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(view -> dismiss());
        btnRetry.setOnClickListener(view -> loadData());

        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));

        tabLayout.addTab(tabLayout.newTab().setText("ΥΠΗΡΕΣΙΕΣ"));
        tabLayout.addTab(tabLayout.newTab().setText("ΠΛΗΡΩΜΕΣ"));
        tabLayout.addTab(tabLayout.newTab().setText("ΦΟΡΟΙ"));

        // Each adapter gets one lambda for the title, the trimmed name, and one for the detail
        // line; null text fields show as empty, and the card part appears only when a card type is
        // set.
        servicesAdapter = new InfoListAdapter<>(
                item -> safeTrim(item.name),
                item -> "id: " + item.id + " • revenue_type: " + safe(item.revenueType)
        );

        paymentsAdapter = new InfoListAdapter<>(
                item -> safeTrim(item.name),
                item -> "id: " + item.id
                        + " • payment_type: " + safe(item.paymentType)
                        + (item.creditCardType != null ? " • card: " + item.creditCardType : "")
        );

        taxesAdapter = new InfoListAdapter<>(
                item -> safeTrim(item.name),
                item -> "id: " + item.id + " • value: " + item.value + "%"
        );

        // Services show first to match tab 0, which TabLayout selects when the first tab is added.
        recycler.setAdapter(servicesAdapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                // Positions follow the order the tabs were added: 0 services, 1 payments, anything
                // else taxes.
                if (pos == 0) {
                    recycler.setAdapter(servicesAdapter);
                } else if (pos == 1) {
                    recycler.setAdapter(paymentsAdapter);
                } else {
                    recycler.setAdapter(taxesAdapter);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Runs only after the views and adapters exist, since the load updates both.
        loadData();

        return new AlertDialog.Builder(requireContext())
                .setTitle("Hotelizer Κατάλογοι")
                .setView(v)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d == null) return;
        Window w = d.getWindow();
        if (w == null) return;

        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dialog takes 92% of screen width and 85% of height, so a 1080x1920 pixel display
        // gives 993x1632.
        int width = (int) (metrics.widthPixels * 0.92f);
        int height = (int) (metrics.heightPixels * 0.85f);
        w.setLayout(width, height);

        // keep keyboard from stealing space weirdly
        w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void loadData() {
        showLoading(true);
        hideError();

        // The three fetches run in sequence; if any throws, no list is updated and only the error
        // is shown.
        executor.execute(() -> {
            try {
                HotelizerService svc = new HotelizerService(username, password);
                List<HotelizerPosServiceItem> services = svc.getServices();
                List<HotelizerPaymentMethodItem> payments = svc.getPaymentMethods();
                List<HotelizerTaxItem> taxes = svc.getTaxes();

                // Adapters and views change only on the main thread, through mainHandler.
                mainHandler.post(() -> {
                    servicesAdapter.setItems(services);
                    paymentsAdapter.setItems(payments);
                    taxesAdapter.setItems(taxes);
                    showLoading(false);
                });

            } catch (Exception e) {
                mainHandler.post(() -> {
                    showLoading(false);
                    // An exception without a message shows a generic unknown-error text instead.
                    showError(e.getMessage() != null ? e.getMessage() : "Άγνωστο σφάλμα");
                });
            }
        });
    }

    private void showLoading(boolean loading) {
        loadingPanel.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showError(String msg) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msg);
        btnRetry.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    private static String safeTrim(String s) {
        return s == null ? "" : s.trim();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (executor != null) {
            // shutdownNow interrupts a running load and drops queued retries.
            executor.shutdownNow();
        }
    }
}
