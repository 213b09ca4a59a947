package com.norteto.dask.cloud2ecr;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

/**
 * Subscription warning that the user must acknowledge. Shown on the main thread, above other apps
 * when the overlay permission is granted; the calling (worker) thread waits until the button is
 * pressed.
 */
public class SubscriptionOverlayModal {

    public static void showBlocking(Context context, String title, String message) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);

        new Handler(Looper.getMainLooper()).post(() -> {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_parochos_balance, null);
            TextView messageText = dialogView.findViewById(R.id.parochosBalanceTxt);
            messageText.setText(message);

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setPositiveButton("Έλαβα γνώση", (d, which) -> latch.countDown())
                    .create();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && android.provider.Settings.canDrawOverlays(context)) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            dialog.show();
        });

        latch.await();
    }
}
