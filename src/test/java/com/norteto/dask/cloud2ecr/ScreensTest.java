/*
 * Exercises the app's screens and background tasks under Robolectric. These cover EcrActivity
 * answering POS actions, SettingsActivity editing printers and provider settings,
 * GetCustomerActivity looking up VAT numbers, DocumentsActivity resending stored documents, and
 * RegisterClientTask. UpdateServerStandIn, RegisterServerStandIn and GsisStandIn are started once
 * for the class, while ProviderStandIn, PrinterSink and MyDataStandIn are started by the tests
 * that need them. Answers often come from other threads and reach the views through the main
 * looper, so tests pump it with idleUntil until a condition holds. Settings values and static
 * fields such as UpdateServerStandIn.heldVersionCode persist between tests, which is why
 * heldVersionCode is reset after each one.
 */
package com.norteto.dask.cloud2ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.Ecr.EcrType;
import com.norteto.dask.cloud2ecr.Ecr.Printer;
import com.norteto.dask.cloud2ecr.ICG.entities.InvoiceCustomer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.List;

import stubs.GsisStandIn;
import stubs.MyDataStandIn;
import stubs.PrinterSink;
import stubs.ProviderStandIn;
import stubs.RegisterServerStandIn;
import stubs.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreensTest {

    /**
     * Started once before any test runs and left running; later tests assume these servers answer.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        UpdateServerStandIn.start();
        RegisterServerStandIn.start();
        GsisStandIn.start();
    }

    @After
    public void noUpdate() {
        // With version code 1 no newer version is offered, so GET_VERSION answers at once. Tests
        // that set 2 to force the update path would otherwise leak it into later tests.
        UpdateServerStandIn.heldVersionCode = 1;
    }

    /**
     * Resolved against the working directory, like the stubs paths in MainActivityTest.
     */
    private static final String SALE_RECEIPT = "stubs/documents/provider/sale_receipt.xml";

    /** Runs the main looper until the condition holds (work done on other threads posts back). */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop allows at most 200 rounds of idle plus a 25 ms sleep, roughly five seconds. The
        // final assertion fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void getVersion_asksOverlayPermission_thenAnswersVersion4_orInstallsANewerVersion() throws Exception {
        // With overlays denied, EcrActivity first asks for ACTION_MANAGE_OVERLAY_PERMISSION and
        // stays open, so the result cannot be read yet.
        ShadowSettings.setCanDrawOverlays(false);
        Intent getVersion = new Intent("icg.actions.fiscalPrinter.GET_VERSION");
        EcrActivity activity = Robolectric.buildActivity(EcrActivity.class, getVersion).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent permission = shadow.getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertFalse(activity.isFinishing());

        // Permission is granted before the result is delivered, so the activity can finish and
        // answer Version 4 during receiveResult itself.
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(permission, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("icg.actions.fiscalPrinter.GET_VERSION", shadow.getResultIntent().getAction());
        assertEquals(4, shadow.getResultIntent().getIntExtra("Version", 0));

        // The same GET_VERSION intent, but now a newer version is offered. The activity should
        // start an APK install through the app's file provider and stay open instead of answering.
        UpdateServerStandIn.heldVersionCode = 2;
        EcrActivity updating = Robolectric.buildActivity(EcrActivity.class, getVersion).setup().get();
        Intent[] install = new Intent[1];
        idleUntil(() -> {
            // getNextStartedActivity removes each intent from the queue, so every started activity
            // is inspected once and non-VIEW ones are dropped. The one-element array lets the
            // lambda keep the match.
            Intent started = shadowOf(updating).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                install[0] = started;
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.norteto.dask.cloud2ecr.fileprovider", install[0].getData().getAuthority());
        assertFalse(updating.isFinishing());
    }

    /** The server offers a newer version whose package cannot be saved: GET_VERSION is still answered. */
    @Test
    public void getVersion_failedUpdateDownload_answersVersion4() throws Exception {
        // Overlays are allowed up front, so there is no permission detour and only the update path
        // is tested.
        ShadowSettings.setCanDrawOverlays(true);
        UpdateServerStandIn.heldVersionCode = 2;
        java.io.File updates = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        // A plain file named updates occupies the path where the download folder would go, so
        // saving the package fails. It is deleted afterwards so later tests can download again.
        assertTrue(updates.createNewFile()); // a file where the download folder goes
        EcrActivity activity = Robolectric.buildActivity(EcrActivity.class, new Intent("icg.actions.fiscalPrinter.GET_VERSION")).setup().get();
        idleUntil(activity::isFinishing);
        updates.delete();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("Version", 0));
    }

    @Test
    public void acknowledgedAction_answersOkWithTheSameAction() {
        // CASH_IN is answered during setup() itself, so no looper pumping is needed before reading
        // the result.
        Intent cashIn = new Intent("icg.actions.fiscalPrinter.CASH_IN");
        EcrActivity activity = Robolectric.buildActivity(EcrActivity.class, cashIn).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("icg.actions.fiscalPrinter.CASH_IN", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void printers_addEditRemove_savedForPrinterHandler() {
        SettingsActivity settings = openSetupScreen();
        LinearLayout rows = settings.findViewById(R.id.printersLayout);
        addPrinter(settings, "Κουζίνα", "ΚΟΥΖ", "127.0.0.1");
        addPrinter(settings, "Μπαρ", "ΜΠΑΡ", "127.0.0.2");
        assertEquals(2, rows.getChildCount());

        // The first row is edited to a new address and made default, then the second row is
        // removed. This leaves one row, labelled with its name and its type NETWORK.
        rows.getChildAt(0).findViewById(R.id.button_edit_printer).performClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.intput_printer_ip)).setText("127.0.0.3");
        ((CheckBox) edit.findViewById(R.id.checkbox_default_printer)).setChecked(true);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(1).findViewById(R.id.button_remove_printer).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("Κουζίνα (NETWORK)", ((TextView) rows.getChildAt(0).findViewById(R.id.text_printer_name)).getText().toString());

        // Nothing reaches Settings until Save. Afterwards getPrinters() holds the edited printer
        // with its keyword kept, and the screen finishes.
        settings.findViewById(R.id.btnSave).performClick();
        List<Printer> printers = Settings.getPrinters();
        assertEquals(1, printers.size());
        assertEquals("127.0.0.3", printers.get(0).getAddress());
        assertEquals("ΚΟΥΖ", printers.get(0).getKeyword());
        assertEquals(Printer.PrinterType.NETWORK, printers.get(0).getType());
        assertTrue(printers.get(0).isDefault());
        assertTrue(settings.isFinishing());
    }

    private static SettingsActivity openSetupScreen() {
        // EcrActivity answers SHOW_SETUP_SCREEN by starting an activity for result. That intent is
        // reused to build SettingsActivity, as the system would.
        EcrActivity ecr = Robolectric.buildActivity(EcrActivity.class, new Intent("icg.actions.fiscalPrinter.SHOW_SETUP_SCREEN")).setup().get();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(ecr).getNextStartedActivityForResult().intent).setup().get();
    }

    private static void addPrinter(SettingsActivity settings, String name, String keyword, String address) {
        // Each add goes through the dialog: name, keyword and address are filled in, then the
        // positive button confirms. Idling lets any row update posted to the main thread run
        // before the caller counts rows.
        settings.findViewById(R.id.btnAddPrinter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_printer_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.input_printer_keyword)).setText(keyword);
        ((EditText) dialog.findViewById(R.id.intput_printer_ip)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getCustomer_looksTheVatNumberUpAtGsis_okReturnsCustomer_cancelReturnsError() throws Exception {
        // GET_CUSTOMER makes MainActivity start the lookup screen for a result. That intent is
        // used to build GetCustomerActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(ICGActions.GET_CUSTOMER)).setup().get();
        ShadowActivity.IntentForResult lookup = shadowOf(main).getNextStartedActivityForResult();
        GetCustomerActivity activity = Robolectric.buildActivity(GetCustomerActivity.class, lookup.intent).setup().get();
        Button search = activity.findViewById(R.id.btnSearch);

        // With no VAT number the search does nothing and the name field stays empty.
        search.performClick(); // empty VAT number: no lookup, nothing shown
        assertEquals("", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());

        ((EditText) activity.findViewById(R.id.txtTaxNumber)).setText("800000001");
        search.performClick();
        idleUntil(() -> ((TextView) activity.findViewById(R.id.txtName)).getText().length() > 0);
        assertEquals("ΠΑΠΑΔΟΠΟΥΛΟΣ ΚΑΙ ΣΙΑ ΟΕ", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("ΕΡΜΟΥ 12", ((TextView) activity.findViewById(R.id.txtAddress)).getText().toString());
        // Ok returns RESULT_OK with the Customer extra holding InvoiceCustomer as JSON, which is
        // checked by its fiscal id and first activity.
        activity.findViewById(R.id.txtOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        InvoiceCustomer customer = new Gson().fromJson(shadowOf(activity).getResultIntent().getStringExtra("Customer"), InvoiceCustomer.class);
        assertEquals("800000001", customer.fiscalId);
        assertEquals("ΥΠΗΡΕΣΙΕΣ ΚΑΦΕΤΕΡΙΑΣ", customer.activities.get(0));
        // Feeding that result back makes MainActivity finish with Customer XML in EXTRA_RESULT,
        // including postal code and GenerateInvoice set to true.
        shadowOf(main).receiveResult(lookup.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        String xml = shadowOf(main).getResultIntent().getStringExtra(EcrService.EXTRA_RESULT);
        for (String field : new String[]{"<Customer>", "<Field Key=\"FiscalId\">800000001</Field>", "<Field Key=\"Name\">ΠΑΠΑΔΟΠΟΥΛΟΣ ΚΑΙ ΣΙΑ ΟΕ</Field>",
                "<Field Key=\"Address\">ΕΡΜΟΥ 12</Field>", "<Field Key=\"PostalCode\">10563</Field>", "<Field Key=\"GenerateInvoice\">true</Field>"}) {
            assertTrue(xml, xml.contains(field));
        }

        // A second lookup, for a number the service does not know: the test waits until the name
        // field shows something, then cancels. MainActivity then answers RESULT_CANCELED with an
        // ErrorMessage that includes the number.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, new Intent(ICGActions.GET_CUSTOMER)).setup().get();
        lookup = shadowOf(second).getNextStartedActivityForResult();
        GetCustomerActivity unknown = Robolectric.buildActivity(GetCustomerActivity.class, lookup.intent).setup().get();
        ((EditText) unknown.findViewById(R.id.txtTaxNumber)).setText("999999999");
        unknown.findViewById(R.id.btnSearch).performClick();
        idleUntil(() -> ((TextView) unknown.findViewById(R.id.txtName)).getText().length() > 0);
        unknown.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
        shadowOf(second).receiveResult(lookup.intent, Activity.RESULT_CANCELED, shadowOf(unknown).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertEquals(ICGActions.GET_CUSTOMER, shadowOf(second).getResultIntent().getAction());
        assertTrue(shadowOf(second).getResultIntent().getStringExtra("ErrorMessage").contains("999999999"));
    }

    /** The search answers the tap at once; the details reach the views on the main thread. */
    @Test
    public void getCustomer_searchReturnsAtOnce_detailsAreShownOnTheMainThread() throws Exception {
        GetCustomerActivity activity = Robolectric.buildActivity(GetCustomerActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.txtName);
        // A copy-on-write list, because the watcher may add from whichever thread sets the text
        // while the test later iterates it.
        List<Thread> setters = new java.util.concurrent.CopyOnWriteArrayList<>();
        name.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(android.text.Editable s) { setters.add(Thread.currentThread()); }
        });
        ((EditText) activity.findViewById(R.id.txtTaxNumber)).setText("800000002");
        activity.findViewById(R.id.btnSearch).performClick();
        // Still empty right after the click, so the search did not fill the views before
        // returning.
        assertEquals("", name.getText().toString());
        idleUntil(() -> name.getText().toString().equals("ΓΕΩΡΓΙΟΥ ΜΑΡΙΑ"));
        // Every change to the name field happened on the main looper's thread.
        for (Thread setter : setters) {
            assertEquals(Looper.getMainLooper().getThread(), setter);
        }
    }

    /** A one-line answer with an empty commerTitle: the title stays empty. */
    @Test
    public void getCustomer_emptyElementInAOneLineAnswer_staysEmpty() throws Exception {
        // The third field is the empty commerTitle. compact switches the service to one-line
        // answers and is reset in finally so later tests get the default format.
        GsisStandIn.register("800000003", "ΑΛΦΑ ΑΕ", "", "ΣΤΑΔΙΟΥ", "5", "10562", "ΑΘΗΝΑ", "Δ' ΑΘΗΝΩΝ", "ΕΜΠΟΡΙΟ");
        GsisStandIn.compact = true;
        try {
            GetCustomerActivity activity = Robolectric.buildActivity(GetCustomerActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.txtTaxNumber)).setText("800000003");
            activity.findViewById(R.id.btnSearch).performClick();
            idleUntil(() -> ((TextView) activity.findViewById(R.id.txtName)).getText().length() > 0);
            assertEquals("ΑΛΦΑ ΑΕ", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
            assertEquals("", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        } finally {
            GsisStandIn.compact = false;
        }
    }

    /**
     * Loads the sale receipt and swaps its header Number and Date for the given ones. For example,
     * document("990001", d) yields a receipt numbered 990001. If the template's header fields
     * differ from the searched text, replace changes nothing.
     */
    private static String document(String number, String date) throws Exception {
        String xml = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(SALE_RECEIPT)), java.nio.charset.StandardCharsets.UTF_8);
        return xml.replace("<HeaderField Key=\"Number\">1024</HeaderField>", "<HeaderField Key=\"Number\">" + number + "</HeaderField>")
                .replace("<HeaderField Key=\"Date\">06-10-2026</HeaderField>", "<HeaderField Key=\"Date\">" + date + "</HeaderField>");
    }

    @Test
    public void setupScreen_savesSettingsThatAFollowingSaleUses_andAnswersOk() throws Exception {
        ProviderStandIn.start();
        ProviderStandIn.paidDocuments = ProviderStandIn.PACKAGE_DOCUMENTS; // no balance warning holds the registration task
        PrinterSink.start();
        EcrActivity ecr = Robolectric.buildActivity(EcrActivity.class, new Intent("icg.actions.fiscalPrinter.SHOW_SETUP_SCREEN")).setup().get();
        ShadowActivity.IntentForResult open = shadowOf(ecr).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), open.intent.getComponent().getClassName());

        // The spinner is set by EcrType.ProviderParochos.ordinal(), which relies on its entries
        // following the enum's order.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        ((Spinner) settings.findViewById(R.id.spnEcrType)).setSelection(EcrType.ProviderParochos.ordinal());
        ((EditText) settings.findViewById(R.id.txtProviderEMail)).setText("setup@screens.example");
        ((EditText) settings.findViewById(R.id.txtProviderPassword)).setText("secret");
        ((EditText) settings.findViewById(R.id.txtProviderApi)).setText("key-setup");
        ((CheckBox) settings.findViewById(R.id.chkCloud2EcrPrintReceipt)).setChecked(true);
        // The printer is added with an empty keyword; the sale below is expected to print on it.
        addPrinter(settings, "Ταμείο", "", "127.0.0.1");
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
        // SettingsActivity's result is delivered as RESULT_CANCELED, yet EcrActivity still answers
        // SHOW_SETUP_SCREEN with RESULT_OK.
        shadowOf(ecr).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(ecr).getResultCode());
        assertEquals("icg.actions.fiscalPrinter.SHOW_SETUP_SCREEN", shadowOf(ecr).getResultIntent().getAction());

        // Signed by the provider the screen names, printed on the printer it added.
        Intent sale = new Intent(ICGActions.SALE).putExtra("Document", document("990001", "06-10-2026"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sale).setup().get();
        idleUntil(main::isFinishing);
        // The ErrorMessage extra is the assertion message, so a refused sale shows its reason.
        assertEquals(shadowOf(main).getResultIntent().getStringExtra("ErrorMessage"), Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(shadowOf(main).getResultIntent().getStringExtra(EcrService.EXTRA_RESULT).contains("990001"));
        // Printing happens after the answer, so the test waits for the printed text to contain the
        // document number.
        idleUntil(() -> PrinterSink.text().contains("990001"));
    }

    /**
     * Customer element inserted after </Shop> in each stored document.
     */
    private static final String CUSTOMER = "<Customer><CustomerField Key=\"FiscalId\">800000001</CustomerField>"
            + "<CustomerField Key=\"PostalCode\">10563</CustomerField><CustomerField Key=\"City\">ΑΘΗΝΑ</CustomerField></Customer>";

    @Test
    public void documents_withoutMark_filteredByDate_sendResendsThemToMyDataOnly() throws Exception {
        openSetupScreen(); // through EcrActivity: MainActivity need not have started the worker
        MyDataStandIn.start();
        // The device type is RBSSignBox on a port with no listener, and myDATA is on with its
        // developer endpoint.
        Settings.setEcrType("RBSSignBox");
        Settings.setEcrIP("127.0.0.1");
        Settings.setEcrPort(9449); // nothing listens: a resend through the device would fail
        Settings.setUseMyData(true);
        Settings.setUseDeveloperMyData(true);
        Settings.setMyDataUser("thalassa");
        Settings.setMyDataApiKey("mydata-key");
        Settings.saveSettings();
        EcrDbService db = new EcrDbService(RuntimeEnvironment.getApplication());
        // Three stored documents: 501 and 502 have no mark, and 503 has one. Each is parsed from
        // its own XML before being added.
        for (String[] stored : new String[][]{{"501", "03-15-2026", null}, {"502", "04-20-2026", null}, {"503", "04-21-2026", "400001234"}}) {
            EcrTransaction t = new EcrTransaction(db);
            t.xmlRequest = document(stored[0], stored[1]).replace("</Shop>", "</Shop>" + CUSTOMER);
            t.document = com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder.getDocumentFromXML(t.xmlRequest);
            t.mark = stored[2];
            db.addEcrTransaction(t, "Τιμολόγιο Πώλησης");
        }

        DocumentsActivity documents = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        ListView list = documents.findViewById(R.id.list);
        // Only the two documents without a mark are listed, so 503 is left out.
        assertEquals(2, list.getAdapter().getCount());

        documents.findViewById(R.id.btnFromDate).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(documents).getNextStartedActivityForResult();
        // The from-date button starts DateTimeActivity with request code 1; its result is passed
        // back unchanged.
        assertEquals(1, pick.requestCode);
        DateTimeActivity picker = Robolectric.buildActivity(DateTimeActivity.class, pick.intent).setup().get();
        ((android.widget.DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2026, Calendar.APRIL, 1);
        picker.findViewById(R.id.btnOk).performClick();
        shadowOf(documents).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picked day appears in txtFromDate as dd/MM/yyyy. Refreshing then drops 501, dated
        // before that day, leaving only 502.
        assertEquals("01/04/2026", ((EditText) documents.findViewById(R.id.txtFromDate)).getText().toString());
        documents.findViewById(R.id.btnRefreshDocuments).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("502", String.valueOf(((EcrTransaction) list.getAdapter().getItem(0)).document.getHeader().number));

        // Sending acts on the filtered list: 502 leaves the store while the device port has no
        // listener, and 501, filtered out, stays.
        documents.findViewById(R.id.btnSendInvoices).performClick();
        idleUntil(() -> db.getAllEcrTransactions().stream().noneMatch(t -> t.number == 502));
        assertTrue(db.getAllEcrTransactions().stream().anyMatch(t -> t.number == 501));
    }

    /** The licence server refuses the registration: no overlay, and the app stays open and running. */
    @Test
    public void registration_refusedByTheLicenceServer_showsNoOverlay_andTheAppRunsOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The registration count is read before registering, so the check below sees that this
        // task reached the licence server.
        int before = RegisterServerStandIn.registrations.size();
        RegisterClientTask task = register(main);
        task.get(20, java.util.concurrent.TimeUnit.SECONDS); // an overlay would hold it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RegisterServerStandIn.registrations.size() > before);
        // No dialog was shown, and MainActivity keeps running.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }

    /** ProviderParochos: after the refused registration the provider's unpaid package shows the balance warning until it is acknowledged. */
    @Test
    public void registration_providerPackageUnpaid_showsTheBalanceWarningUntilAcknowledged() throws Exception {
        // With no paid documents, the provider's package is shown as unpaid. The provider settings
        // are preloaded after MainActivity has started.
        ProviderStandIn.start();
        ProviderStandIn.paidDocuments = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        stubs.StartApp.preload("stubs/settings/providerparochos.properties");
        RegisterClientTask task = register(main);
        List<String> warnings = new java.util.ArrayList<>();
        // The loop runs for up to 800 rounds of 25 ms, about 20 seconds. Each showing dialog's
        // balance text is recorded and then confirmed, since the task does not finish while one is
        // open.
        for (int i = 0; i < 800 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) { // the user acknowledges it
                warnings.add(((TextView) dialog.findViewById(R.id.parochosBalanceTxt)).getText().toString());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(25);
        }
        assertEquals(android.os.AsyncTask.Status.FINISHED, task.getStatus());
        // The collected texts are the failure message, so a different or missing warning is
        // visible.
        assertTrue(warnings.toString(), warnings.contains("Το υπόλοιπό σας βρίσκεται στο 0.0%."));
        assertFalse(main.isFinishing());
    }

    /** Registers again as MainActivity does (the first MainActivity of the process, maybe of another test class, started it once). */
    private static RegisterClientTask register(MainActivity main) {
        // The task takes the device's ANDROID_ID, the shop and POS names from Settings, "4" as the
        // version (matching the GET_VERSION answer), and the fiscal details from Settings.
        // execute() runs it in the background, and the caller waits on it.
        RegisterClientTask task = new RegisterClientTask(android.provider.Settings.Secure.getString(main.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
                Settings.getShopName(), Settings.getPosName(), "4", Settings.getHioposVersion(), Settings.getFiscalId(),
                Settings.getFiscalName(), Settings.getFiscalEmail(), Settings.getCompanyId());
        task.execute();
        return task;
    }
}
