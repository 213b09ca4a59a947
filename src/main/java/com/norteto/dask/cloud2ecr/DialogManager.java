package com.norteto.dask.cloud2ecr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.CountDownLatch;

/**
 * Holds the dialogs and the overlay for one activity. Each show call creates a new instance and
 * overwrites its field, so the matching hide call only affects the most recent one.
 */
public class DialogManager {
    private final AppCompatActivity activity;
    private Dialog loadingDialog;
    private Dialog printReceiptDialog;
    private Dialog cardTransactionDialog;
    private WindowManager windowManager;
    private View overlayView;
    private TextView printZDialogText;

    public DialogManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Call on the main thread, because the dialog is built and shown directly. A second call
     * replaces the reference, and the earlier dialog can then no longer be hidden through this
     * class.
     */
    public void showLoadingDialog(String message) {
        // Initialize the dialog
        loadingDialog = new Dialog(activity);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loading_dialog);

        // Set the custom message
        TextView loadingText = loadingDialog.findViewById(R.id.loadingText);
        loadingText.setText(message);

        // Prevent dismissing with back or outside touch
        loadingDialog.setCancelable(false);

        Window window = loadingDialog.getWindow();
        if (window != null) {
            // These are raw pixels, not dp, so the dialog's physical size changes with screen
            // density.
            window.setLayout(700, 550);  // Set explicit pixel dimensions
        }

        // Show the dialog
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * This is a window added through WindowManager, not a Dialog, so it is not tied to the
     * activity's dialogs and stays until hidePrintZDialog removes it. Overlay window types need
     * the draw-over-other-apps permission.
     */
    public void showZReportDialog() {
        // Initialize WindowManager
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // Inflate the overlay layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        overlayView = inflater.inflate(R.layout.print_reciept_dialog, null);

        // Get the TextView from the inflated layout
        printZDialogText = overlayView.findViewById(R.id.loadingText);

        // Set layout parameters to allow touch events to pass through
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // Allows interaction with underlying views
                PixelFormat.TRANSLUCENT);

        // Position the overlay at the center of the screen
        layoutParams.gravity = Gravity.CENTER;

        // Add the overlay view to the WindowManager
        windowManager.addView(overlayView, layoutParams);
    }

    /**
     * Nulling overlayView makes a second call do nothing. printZDialogText still points into the
     * removed view, so later text updates change a detached view and raise no error.
     */
    public void hidePrintZDialog() {
        if (windowManager != null && overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null; // Clear the reference to allow for re-creation if needed
        }
    }

    /**
     * Posts to the UI thread, so background threads may call this. It does nothing until
     * showZReportDialog has run.
     */
    public void updatePrintZDialogText(String newText) {
        activity.runOnUiThread(() -> {
            if (printZDialogText != null) {
                printZDialogText.setText(newText); // Update the text
            }
        });
    }

    /**
     * The cancel button stays hidden for the first 10000 ms (10 s). Pressing it returns
     * RESULT_CANCELED with an ErrorMessage extra and finishes the activity. The delayed show is
     * not cancelled if the dialog closes earlier.
     */
    public void showPrintingDialog(Intent resultIntent) {
        printReceiptDialog = new Dialog(activity);
        printReceiptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        printReceiptDialog.setContentView(R.layout.print_reciept_dialog);
        printReceiptDialog.setCancelable(false);
        printReceiptDialog.show();

        Button btnCancelTransaction = printReceiptDialog.findViewById(R.id.btnCancelTransaction);
        btnCancelTransaction.setVisibility(View.GONE);

        // Make the button visible after 10 seconds
        new Handler(Looper.getMainLooper()).postDelayed(() -> btnCancelTransaction.setVisibility(View.VISIBLE), 10000);

        // Set the click listener to cancel the transaction
        btnCancelTransaction.setOnClickListener(v -> {
            resultIntent.putExtra("ErrorMessage", "Ο χρήστης ακύρωσε τη συναλλαγή.");
            activity.setResult(Activity.RESULT_CANCELED, resultIntent); // Return the intent
            printReceiptDialog.dismiss();
            activity.finish();
        });
    }

    public void hidePrintReceiptDialog() {
        if (printReceiptDialog != null && printReceiptDialog.isShowing()) {
            printReceiptDialog.dismiss();
        }
    }

    /**
     * Works like showPrintingDialog, but cancelling also puts TransactionResult "FAILED" into the
     * result intent.
     */
    public void showCardTransactionDialog(Intent resultIntent) {
        cardTransactionDialog = new Dialog(activity);
        cardTransactionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cardTransactionDialog.setContentView(R.layout.card_transaction_loading);
        cardTransactionDialog.setCancelable(false);
        cardTransactionDialog.show();

        Button btnCancelTransaction = cardTransactionDialog.findViewById(R.id.btnCancelTransaction);
        btnCancelTransaction.setVisibility(View.GONE);

        // Make the button visible after 10 seconds
        new Handler(Looper.getMainLooper()).postDelayed(() -> btnCancelTransaction.setVisibility(View.VISIBLE), 10000);

        // Set the click listener to cancel the transaction
        btnCancelTransaction.setOnClickListener(v -> {
            resultIntent.putExtra("TransactionResult", "FAILED");
            resultIntent.putExtra("ErrorMessage", "Ο χρήστης ακύρωσε τη συναλλαγή.");
            activity.setResult(Activity.RESULT_CANCELED, resultIntent); // Return the intent
            cardTransactionDialog.dismiss();
            activity.finish();
        });
    }

    public void hideCardTransactionDialog() {
        if (cardTransactionDialog != null && cardTransactionDialog.isShowing()) {
            cardTransactionDialog.dismiss();
        }
    }

    /**
     * Blocks the calling thread until the user presses the button. Never call it on the main
     * thread: the posted dialog could not run, and the latch would wait forever. It returns true
     * only after acknowledgement.
     */
    public boolean showParochosBalance(double balance) {
        // This is a one-element array because the lambda can only capture effectively final
        // locals.
        final boolean[] result = new boolean[1];
        CountDownLatch latch = new CountDownLatch(1);

        new Handler(Looper.getMainLooper()).post(() -> {
            // Inflate the custom layout for the dialog
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.dialog_parochos_balance, null);

            // Set the balance text in the TextView
            TextView balanceText = dialogView.findViewById(R.id.parochosBalanceTxt);
            // Uses Java's default double text, e.g. 12.5 gives "12.5" and 10 gives "10.0".
            balanceText.setText("Το υπόλοιπό σας βρίσκεται στο " + balance + "%.");

            // Build the AlertDialog
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle("Προειδοποίηση")
                    .setView(dialogView)
                    .setCancelable(false)
                    .setPositiveButton("Έλαβα γνώση", (dialog, which) -> {
                        result[0] = true; // Set result to true
                        latch.countDown(); // Release the latch
                    })
                    .show();
        });

        try {
            latch.await(); // Wait for the user to acknowledge the warning
        } catch (InterruptedException e) {
            // On interrupt, result[0] stays false, and the thread's interrupt flag is left
            // cleared.
            e.printStackTrace();
        }

        return result[0]; // Return the result based on user action
    }
}
