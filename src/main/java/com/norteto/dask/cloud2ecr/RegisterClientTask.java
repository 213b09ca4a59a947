/*
 * Registers the device with a remote service on a background thread, then warns the user about the
 * subscription and the provider balance. doInBackground posts device and fiscal details as JSON
 * and reads an expirationDate from a 200 reply. If that date falls within 30 days, it shows a
 * blocking modal. For the ProviderParochos ECR type it then fetches the provider balance and shows
 * a second modal when the balance is at 50% or below. Each modal is shown from a helper thread
 * that the background thread joins, so the checks run one after the other. showExpiration is a
 * separate latch-based dialog that blocks its caller until the user acknowledges it.
 */
package com.norteto.dask.cloud2ecr;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norteto.dask.cloud2ecr.Ecr.EcrFactory;
import com.norteto.dask.cloud2ecr.Ecr.EcrType;
import com.norteto.dask.cloud2ecr.Ecr.Provider;
import com.norteto.dask.cloud2ecr.Ecr.provider.ParochosBalance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class RegisterClientTask extends AsyncTask<Void, Void, Void> {

    private final String baseApiUrl = "https://register.example";
    private final String deviceId;
    private final String storeName;
    private final String terminalName;
    private final String version;
    private final String hioposVersion;
    private final String fiscalId;
    private final String fiscalName;
    private final String email;
    private final String companyId;

    public RegisterClientTask(String deviceId, String storeName, String terminalName, String version,
                              String hioposVersion, String fiscalId, String fiscalName, String email, String companyId) {
        this.deviceId = deviceId;
        this.storeName = storeName;
        this.terminalName = terminalName;
        this.version = version;
        this.hioposVersion = hioposVersion;
        this.fiscalId = fiscalId;
        this.fiscalName = fiscalName;
        this.email = email;
        this.companyId = companyId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The registration endpoint is formed by appending the API path to baseApiUrl.
            URL url = new URL(baseApiUrl+"/api/Cloud2Ecr/register");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-API-KEY", "YOUR_API_KEY");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Only connecting is bounded, to 2 s; writing the body and reading the response use
            // the connection's default timeouts.
            connection.setConnectTimeout(2000);

            // Each constructor value becomes one JSON field. With org.json, putting a null value
            // removes the key, so null arguments are left out of the payload.
            JSONObject payload = new JSONObject();
            payload.put("DeviceId", deviceId);
            payload.put("StoreName", storeName);
            payload.put("TerminalName", terminalName);
            payload.put("Version", version);
            payload.put("HioposVersion", hioposVersion);
            payload.put("FiscalId", fiscalId);
            payload.put("FiscalName", fiscalName);
            payload.put("FiscalEmail", email);
            payload.put("DbId", companyId);

            // Closing the writer finishes the request body before getResponseCode waits for the
            // reply.
            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                writer.write(payload.toString());
                writer.flush();
            }

            // Any status other than 200, including other 2xx codes, goes to the else branch and is
            // only printed.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response;
                // Lines are joined without separators, which leaves a JSON body intact.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    response = responseBuilder.toString();
                }

                // toString never returns null, so this always parses. An empty or non-JSON body
                // throws, and the outer catch then skips the balance check as well.
                if (response != null) {
                    JSONObject json = new JSONObject(response);
                    String expirationDate = json.optString("expirationDate", null);

                    try {
                        // Parse the expiration date in yyyy-MM-dd'T'HH:mm:ss format
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        Date expiration = inputFormat.parse(expirationDate);
                        long expirationTimestamp = expiration.getTime();

                        long currentTime = System.currentTimeMillis();
                        // 30*24*60*60*1000 = 2,592,000,000, which exceeds the int range, so the L
                        // keeps the arithmetic in long.
                        long oneMonthMillis = 30L * 24 * 60 * 60 * 1000; // 30 days in milliseconds

                        // Format the expiration date as dd/MM/yyyy
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        String formattedDate = outputFormat.format(expiration);

                        // Check if expiration date is less than 30 days from the current date
                        if (expirationTimestamp < currentTime + oneMonthMillis) {
                            // The join makes this background thread wait until showBlocking
                            // returns, so the balance check starts only after the first modal is
                            // closed.
                            Thread showDialog = new Thread(() -> {
                                try {
                                    String message = "Η συνδρομή σας λήγει στις " + formattedDate + ".\n" +
                                            "Παρακαλώ επικοινωνήστε με τον προμηθευτή σας για την ανανέωσή της.";
                                    SubscriptionOverlayModal.showBlocking(MainActivity.instance, "Λήξη συνδρομής", message);
                                } catch (InterruptedException ignore){}
                            });
                            showDialog.start();
                            showDialog.join();
                        }
                    } catch (NumberFormatException | ParseException e) {
                        System.out.println("Invalid expiration date format: " + response);
                    }
                }

            } else {
                System.out.println("Error: " + responseCode + " - " + connection.getResponseMessage());
            }

            // Reached for 200, error responses and exceptions, so the connection is always released.
            } finally {
                connection.disconnect();
            }

            // This runs after registration for any status code, unless an exception has already
            // jumped to the outer catch.
            if(Settings.getEcrType() == EcrType.ProviderParochos) {
                try {
                    List<ParochosBalance> pBalance = ((Provider) EcrFactory.CreateEcr(Settings.getEcrIP(),
                            Settings.getEcrPort(), Settings.getEcrType(), Settings.getSignboxOutOfOrder(), Settings.getOutOfOrderInCaseOfError(), MainActivity.instance.getApplicationContext())).GetParochosBalance();

                    if (pBalance != null && pBalance.size() > 0) {
                        ParochosBalance w = pBalance.get(0);
                        int total = w.total;
                        int consumed = w.balance;

                        // consumed holds w.balance. For example, total 1000 and balance 400 give
                        // 40.0, which triggers the warning. A total of 0 gives Infinity or NaN in
                        // double division, and both fail the <= 50 test, so no warning is shown.
                        double rest = (double) consumed / total * 100;

                        if (rest <= 50){
                            Thread showDialog = new Thread(() -> {
                                try {
                                    // rest is shown as a raw double, for example "40.0%".
                                    String message = "Το υπόλοιπό σας βρίσκεται στο " + (rest) + "%.";
                                    SubscriptionOverlayModal.showBlocking(MainActivity.instance, "Υπόλοιπο πακέτου παρόχου", message);
                                } catch (InterruptedException ignore){}
                            });
                            showDialog.start();
                            showDialog.join();
                        }
                    }
                } catch (Exception ex) {
                    // Failures while fetching or showing the balance are logged here and never
                    // reach the outer catch.
                    Log.e("ParochosBalanceError", ex.getMessage());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Posts the dialog to the main looper and blocks the calling thread on the latch. It must not
     * be called on the main thread: that thread would then be waiting, unable to run the posted
     * code that shows the dialog, and would never return. Returns true after OK, and false only if
     * the wait is interrupted.
     */
    public boolean showExpiration(Context context, String message) {
        boolean[] userClickedOK = new boolean[1];  // To store the user's choice, true for 'OK'

        // Create a CountDownLatch to wait for the user's input
        CountDownLatch latch = new CountDownLatch(1);

        // Run the dialog code on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            // Inflate the custom dialog layout
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_parochos_balance, null);

            // Set the message in the TextView
            TextView balanceMessage = dialogView.findViewById(R.id.parochosBalanceTxt);
            balanceMessage.setText("Η συνδρομή σας λήγει στις " + message);

            // Create the AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is not cancelable and has only a positive button, so that button is the
            // only thing that releases the latch.
            builder.setTitle("Προειδοποίηση")
                    .setView(dialogView)
                    .setCancelable(false)  // Prevent dismissal by clicking outside the dialog
                    .setPositiveButton("Έλαβα γνώση", (dialog, which) -> {
                        userClickedOK[0] = true;  // User clicked 'OK'
                        latch.countDown();  // Release the latch when 'OK' is clicked
                    })
                    .show();
        });

        // Wait for the user to click 'OK'
        try {
            latch.await();  // Block until the user clicks 'OK'
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return userClickedOK[0];  // Return true if 'OK' was clicked
    }
}
