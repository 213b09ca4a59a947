/*
 * The start command (not a test: its name is outside surefire's default patterns). It plays the
 * POS app's part: preloads the settings file given, starts the stand-ins it names, opens the app
 * from its launcher (which serves TCP 5589), sends an intent with the document file to the
 * activity the manifest gives for each action in turn, prints each result code and every result
 * extra, and keeps serving 5589 for a few seconds more.
 *
 * mvn -B -q test -Dtest=stubs.StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *     -Dsettings=stubs/settings/nodevice.properties -Daction=icg.actions.fiscalPrinter.SALE
 *     -Ddocument=stubs/documents/sale_receipt.xml [-Dextras=key=value,key=@file] [-Dserve=seconds]
 * Several actions: -Daction=a1,a2 -Ddocument=d1,d2 -Dextras=key=value,,key=value
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.DocumentsActivity;
import com.norteto.dask.cloud2ecr.Ecr.HioposDocumentReader;
import com.norteto.dask.cloud2ecr.EcrTransaction;
import com.norteto.dask.cloud2ecr.EftPos.VivaApp2App.URLResponseActivity;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.R;
import com.norteto.dask.cloud2ecr.Settings;
import com.norteto.dask.cloud2ecr.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(app);
        Settings.editor = MainActivity.Preferences.edit();
        preload(System.getProperty("settings"));

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        // Several actions go in order in this one process: the i-th document is the i-th action's,
        // and so are the i-th extras (",," separates the actions' extras).
        String[] actions = System.getProperty("action").split(",");
        String[] documents = System.getProperty("document", "").split(",");
        String[] extras = System.getProperty("extras", "").split(",,", -1);
        for (int i = 0; i < actions.length; i++) {
            send(app, actions[i], i < documents.length ? documents[i] : "", i < extras.length ? extras[i] : "");
        }

        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("serve", "5"));
        while (System.currentTimeMillis() < end) {
            pump();
        }
    }

    /** Sends one action with its document and extras, waits for the answer and prints it. */
    private static void send(Application app, String action, String document, String pairs) throws Exception {
        Intent intent = new Intent(action);
        if (!document.isEmpty()) {
            intent.putExtra(HioposDocumentReader.EXTRA_DOCUMENT_PATH, new File(document).getAbsolutePath());
        }
        for (String pair : pairs.split(",")) {
            if (pair.contains("=")) {
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.startsWith("@")) {
                    value = new String(Files.readAllBytes(new File(value.substring(1)).toPath()), StandardCharsets.UTF_8);
                }
                intent.putExtra(pair.substring(0, pair.indexOf('=')), value);
            }
        }
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, target.activityInfo.name);
        System.out.println("START " + intent.getAction() + " -> " + target.activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(target.activityInfo.name), intent).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        long end = System.currentTimeMillis() + 120_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            pump();
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            Intent started = forResult != null ? forResult.intent : shadow.getNextStartedActivity();
            if (started != null) {
                System.out.println("STARTED " + started);
                answer(shadow, started, forResult == null ? -1 : forResult.requestCode);
            }
        }
        int code = shadow.getResultCode();
        System.out.println("RESULT " + (!activity.isFinishing() ? "none (still running)"
                : code + (code == Activity.RESULT_OK ? " RESULT_OK" : code == Activity.RESULT_CANCELED ? " RESULT_CANCELED" : "")));
        Intent result = shadow.getResultIntent();
        if (result != null) {
            System.out.println("ACTION " + result.getAction());
            Bundle extras = result.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    System.out.println("EXTRA " + key + "=" + extras.get(key));
                }
            }
        }
    }

    /**
     * Plays the host side for what the app started: the payment apps answer from what they were
     * sent (PaymentAppsStandIn), Viva by opening its callback link; the setup screens are closed;
     * on the overlay permission screen the user allows the overlay and comes back.
     */
    private static void answer(ShadowActivity shadow, Intent started, int requestCode) throws InterruptedException {
        if (requestCode == 110 || requestCode == 210 || requestCode == 310 || requestCode == 410) {
            shadow.receiveResult(started, Activity.RESULT_OK, PaymentAppsStandIn.answer(started, requestCode));
        } else if ("vivapayclient".equals(started.getScheme())) {
            Robolectric.buildActivity(URLResponseActivity.class, new Intent(Intent.ACTION_VIEW, PaymentAppsStandIn.vivaCallback(started))).setup();
        } else if (requestCode == 40 || requestCode == 20) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
                documents();
            }
            shadow.receiveResult(started, Activity.RESULT_CANCELED, null);
        } else if (requestCode == 19999) {
            ShadowSettings.setCanDrawOverlays(true);
            shadow.receiveResult(started, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * On the fiscal setup screen the user opens Documents (those without a myDATA mark), presses
     * Send and after 3 s Refresh; the list is printed before and after.
     */
    private static void documents() throws InterruptedException {
        DocumentsActivity screen = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        printDocuments(list);
        screen.findViewById(R.id.btnSendInvoices).performClick();
        Thread.sleep(3000);
        screen.findViewById(R.id.btnRefreshDocuments).performClick();
        printDocuments(list);
    }

    private static void printDocuments(ListView list) {
        System.out.println("DOCUMENTS " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            EcrTransaction t = (EcrTransaction) list.getAdapter().getItem(i);
            System.out.println("DOCUMENT " + t.serie + " " + t.number + ": " + t.error);
        }
    }

    /** Runs what the app's threads posted to the main thread (dialogs, results). */
    private static void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        printOverlays();
        Thread.sleep(50);
    }

    private static final Set<Dialog> overlays = new HashSet<>();

    /** Prints once each warning the app shows in its overlay (SubscriptionOverlayModal). */
    private static void printOverlays() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.parochosBalanceTxt);
            if (text != null && overlays.add(dialog)) {
                System.out.println("OVERLAY " + shadowOf((AlertDialog) dialog).getTitle() + ": " + text.getText());
            }
        }
    }

    /**
     * Each key is a Settings setter without "set", applied through that setter with the value
     * converted to its parameter type (JSON for lists and objects); "standins" lists the stand-in
     * classes to start. EftTransactionTest loads the eft-<type> files through it.
     */
    public static void preload(String file) throws Exception {
        Properties properties = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key).trim();
            if (key.equals("standins")) {
                continue;
            }
            Method setter = null;
            for (Method m : Settings.class.getMethods()) {
                if (m.getName().equals("set" + key) && m.getParameterCount() == 1) {
                    setter = m;
                }
            }
            if (setter == null) {
                throw new IllegalArgumentException("No Settings.set" + key);
            }
            Class<?> type = setter.getParameterTypes()[0];
            Object converted;
            if (type == String.class) {
                converted = value;
            } else if (type == int.class || type == Integer.class) {
                converted = Integer.parseInt(value);
            } else if (type == boolean.class || type == Boolean.class) {
                converted = Boolean.parseBoolean(value);
            } else {
                converted = new Gson().fromJson(value, setter.getGenericParameterTypes()[0]);
            }
            setter.invoke(null, converted);
        }
        Settings.saveSettings();
        // The app registers at every start, whatever the device.
        RegisterServerStandIn.start();
        for (String standIn : properties.getProperty("standins", "").split(",")) {
            if (!standIn.trim().isEmpty()) {
                Class.forName(standIn.trim()).getMethod("start").invoke(null);
            }
        }
    }
}
