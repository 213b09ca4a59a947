package com.norteto.dask.cloud2ecr.Ecr;

import static com.norteto.dask.cloud2ecr.Ecr.ProviderJobsTest.call;
import static com.norteto.dask.cloud2ecr.Ecr.ProviderJobsTest.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.norteto.dask.cloud2ecr.EcrService;
import com.norteto.dask.cloud2ecr.ICGActions;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Locale;

import stubs.EcrRbsStandIn;
import stubs.NovitusStandIn;
import stubs.PrinterSink;
import stubs.RbsSignBoxStandIn;
import stubs.WindowsSignboxStandIn;

/** The POS app's jobs on fiscal devices (TCP, SMB) and the rules their drivers rest on. */
@RunWith(RobolectricTestRunner.class)
public class FiscalDevicesTest {
    private static final String OUT_OF_ORDER = "ΕΚΤΟΣ ΛΕΙΤΟΥΡΓΙΑΣ ΦΗΜ";

    @Before
    public void settings() throws Exception {
        PrinterSink.start();
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Settings.editor = MainActivity.Preferences.edit();
        Settings.setEcrIP("127.0.0.1");
        Settings.setPrinterIP("127.0.0.1");
        Settings.setBillPrinterIp("127.0.0.1");
        Settings.setQrServer("https://www1.aade.gr/tameiakes/myweb/q1.php?SIG=");
        Settings.setOutOfOrderMessage(OUT_OF_ORDER);
        Settings.setPrintBillOnTableClose(true);
    }

    /** Type A signing device: the receipt goes to the printer with the device's signature in place of $*40/$*37. */
    @Test
    public void saleIsSignedByTheDeviceAndPrinted() throws Exception {
        device("RBSSignBox", RbsSignBoxStandIn.PORT);
        RbsSignBoxStandIn.start();
        assertEquals(Activity.RESULT_OK, call(sale()).getResultCode());
        String signed = RbsSignBoxStandIn.signed.get(RbsSignBoxStandIn.signed.size() - 1);
        String signature = signed.substring(signed.lastIndexOf('\n') + 1);
        assertTrue(printed(signature) && printed("Χωριάτικη σαλάτα"));
        assertFalse(PrinterSink.text().contains("$*40"));
    }

    /** On a Greek-locale device the type A header still carries its amounts with a decimal point. */
    @Test
    public void signingDeviceHeaderAmountsIgnoreTheLocale() throws Exception {
        device("RBSSignBox", RbsSignBoxStandIn.PORT);
        RbsSignBoxStandIn.start();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("el-GR"));
        try {
            assertEquals(Activity.RESULT_OK, call(sale()).getResultCode());
        } finally {
            Locale.setDefault(locale);
        }
        String signed = RbsSignBoxStandIn.signed.get(RbsSignBoxStandIn.signed.size() - 1);
        assertTrue(signed, signed.startsWith("999999999///173/ΑΛΠ/1024/0.00/10.97/0.00/0.00/0.00/0.00/1.43/0.00/0.00/12.40/0\n"));
    }

    /** Type B signing device signs through the Samba share: the signature comes from out.res. */
    @Test
    public void saleThroughTheWindowsDriverShareIsSigned() throws Exception {
        Settings.setEcrType("WindowsDriverB");
        Settings.setRbsFileOutputFolder("127.0.0.1/fiscal/");
        Settings.setRbsFileUsername("root");
        Settings.setRbsFilePassword("standin");
        Settings.saveSettings();
        WindowsSignboxStandIn.start();
        ShadowActivity pos = call(sale());
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertTrue(WindowsSignboxStandIn.signed.get(WindowsSignboxStandIn.signed.size() - 1).startsWith("999999999///173/ΑΛΠ/1024/"));
        String[] answer = WindowsSignboxStandIn.answers.get(WindowsSignboxStandIn.answers.size() - 1).split("-");
        String result = pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT);
        assertTrue(result, result.contains("<Field Key=\"ControlCode\">" + answer[0] + "</Field>")
                && result.contains("<Field Key=\"BlockToPrint\">" + answer[2] + "</Field>"));
    }

    @Test
    public void subtotalPrintsTheBill() throws Exception {
        device("NovitusRestaurant", NovitusStandIn.PORT);
        NovitusStandIn.start();
        int jobs = PrinterSink.jobs.size();
        assertEquals(Activity.RESULT_OK, call(document(ICGActions.SUBTOTAL, "sale_receipt.xml")).getResultCode());
        assertTrue(printed("ΔΕΝ ΑΠΟΤΕΛΕΙ ΦΟΡΟΛΟΓΙΚΟ ΣΤΟΙΧΕΙΟ"));
        String bill = new String(PrinterSink.jobs.get(jobs), "ISO-8859-7");
        assertTrue(bill, bill.contains("ΛΟΓΑΡΙΑΣΜΟΣ") && bill.contains("Χωριάτικη σαλάτα") && bill.contains("12.40"));
    }

    @Test
    public void xReportReachesTheRegister() throws Exception {
        device("EcrRbs", EcrRbsStandIn.PORT);
        EcrRbsStandIn.start();
        assertEquals(Activity.RESULT_OK, call(new Intent(ICGActions.X_REPORT)).getResultCode());
        assertEquals("x/1/0/0/0/", EcrRbsStandIn.commands.get(EcrRbsStandIn.commands.size() - 1));
    }

    /** A status the device answers becomes the ErrorMessage of a cancelled result. */
    @Test
    public void deviceErrorCodeBecomesErrorMessage() throws Exception {
        device("RBSSignBoxB", RbsSignBoxStandIn.PORT);
        RbsSignBoxStandIn.start();
        RbsSignBoxStandIn.failNext = "19";
        ShadowActivity pos = call(sale());
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        assertEquals("Τέλος χαρτιού! Τοποθετήστε χαρτί και πατήστε ακύρωση!", pos.getResultIntent().getStringExtra("ErrorMessage"));

        device("Novitus", NovitusStandIn.PORT);
        NovitusStandIn.start();
        NovitusStandIn.failNext = 0x14;
        pos = call(sale());
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        assertEquals("Sales locked", pos.getResultIntent().getStringExtra("ErrorMessage"));
    }

    /** Out of order: the sale is issued with the out-of-order text, without the device or when it cannot be reached. */
    @Test
    public void outOfOrderSignboxIssuesTheSaleWithItsMessage() throws Exception {
        RbsSignBoxStandIn.start();
        int commands = RbsSignBoxStandIn.commands.size();
        device("RBSSignBoxB", RbsSignBoxStandIn.PORT);
        Settings.setSignboxOutOfOrder(true);
        Settings.saveSettings();
        assertSignedWith(OUT_OF_ORDER, call(sale()));
        assertEquals(commands, RbsSignBoxStandIn.commands.size());

        for (String type : new String[]{"RBSSignBoxB", "Rbs101FMS"}) {
            device(type, 9299); // nothing listens there
            Settings.setSignboxOutOfOrder(false);
            Settings.setOutOfOrderInCaseOfError(true);
            Settings.saveSettings();
            assertSignedWith(OUT_OF_ORDER, call(sale()));
        }
    }

    private static void assertSignedWith(String text, ShadowActivity pos) {
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        String result = pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT);
        assertTrue(result, result.contains("<Field Key=\"ControlCode\">" + text + "</Field>"));
    }

    private static void device(String type, int port) {
        Settings.setEcrType(type);
        Settings.setEcrPort(port);
        Settings.saveSettings();
    }

    private static Intent sale() {
        return document(ICGActions.SALE, "sale_receipt.xml");
    }

    private static Intent document(String action, String file) {
        return new Intent(action).putExtra("DocumentPath", new File("stubs/documents", file).getAbsolutePath());
    }
}
