package com.norteto.dask.cloud2ecr.Ecr;

import static com.norteto.dask.cloud2ecr.Ecr.ProviderJobsTest.call;
import static com.norteto.dask.cloud2ecr.Ecr.ProviderJobsTest.printed;
import static org.junit.Assert.assertArrayEquals;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.Locale;

import stubs.DitronStandIn;
import stubs.EcrRbsStandIn;
import stubs.NovitusStandIn;
import stubs.PrinterSink;
import stubs.RbsSignBoxStandIn;
import stubs.SambaShare;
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

    /** Ditron: the sale is keyed in frames the register checks and acknowledges (the frame once lacked its checksum byte). */
    @Test
    public void saleIsKeyedIntoTheDitronRegister() throws Exception {
        device("DitronEcrProtocol", DitronStandIn.PORT);
        DitronStandIn.start();
        int before = DitronStandIn.frames.size();
        ShadowActivity pos = call(sale());
        assertEquals(pos.getResultIntent().getStringExtra("ErrorMessage"), Activity.RESULT_OK, pos.getResultCode());
        assertTrue(pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT).contains("<Field Key=\"Number\">1024</Field>"));
        List<byte[]> keys = DitronStandIn.frames.subList(before, DitronStandIn.frames.size());
        assertEquals(5, keys.size());
        assertArrayEquals(new byte[]{0x00, 0x01, 0x0e}, keys.get(0)); // CLEAR 1 KEY
        assertTrue(new String(keys.get(1), "windows-1253").contains("Χωριάτικη σαλάτ"));
        assertArrayEquals(new byte[]{0x06, 0x0d, 0x02, 0x0a, 76}, keys.get(3)); // 6.20 on department 2
        assertArrayEquals(new byte[]{0x01, 0x02, 0x0d, 0x04, 0x0a, 0x31}, keys.get(4)); // 12.40 cash
    }

    /** RBSFile writes the sale to the share as the register's records. */
    @Test
    public void saleIsWrittenToTheRbsFileShare() throws Exception {
        String text = rbsFile(sale());
        assertTrue(text, text.startsWith("HL/") && text.endsWith("\nSL/Χωριάτικη σαλάτα//2.000/6.20/2/13.00\nCR/1/12.40/Μετρητά\n"));
    }

    /** A line discount is written as a D% record with two decimals, as the other records are. */
    @Test
    public void lineDiscountIsWrittenToTheRbsFileShareWithTwoDecimals() throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/documents/sale_receipt.xml").toPath()), StandardCharsets.UTF_8)
                .replace("<LineTaxes>", "<LineField Key=\"DiscountPercentage\">10.0000</LineField><LineTaxes>");
        String text = rbsFile(new Intent(ICGActions.SALE).putExtra("Document", xml));
        assertTrue(text, text.contains("\nSL/Χωριάτικη σαλάτα//2.000/6.20/2/13.00\nD%/10.00\n"));
    }

    /** Runs the sale on RBSFile and returns the file it wrote to the share. */
    private static String rbsFile(Intent sale) throws Exception {
        Settings.setEcrType("RBSFile");
        Settings.setRbsFileOutputFolder("127.0.0.1/fiscal");
        Settings.setRbsFileUsername("root");
        Settings.setRbsFilePassword("standin");
        Settings.saveSettings();
        SambaShare.start();
        Set<String> old = Set.of(SambaShare.folder.list());
        assertEquals(Activity.RESULT_OK, call(sale).getResultCode());
        File[] written = SambaShare.folder.listFiles((d, name) -> name.endsWith("1024.txt") && !old.contains(name));
        assertEquals(Arrays.toString(written), 1, written.length);
        return new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
    }

    /** A Z report that the RBS 101 device never answers is reported as failed, not as a closed day. */
    @Test
    public void zReportWithoutAnswerFromTheSigningDeviceFails() throws Exception {
        for (String type : new String[]{"Rbs101FMS", "RBSSignBox"}) {
            device(type, 1);
            assertEquals(type, Activity.RESULT_CANCELED, call(new Intent(ICGActions.Z_REPORT)).getResultCode());
        }
    }

    /** A type A signing device that answers after the first 200 ms still signs the sale. */
    @Test
    public void slowSigningDeviceStillSignsTheSale() throws Exception {
        device("RBSSignBox", RbsSignBoxStandIn.PORT);
        RbsSignBoxStandIn.start();
        RbsSignBoxStandIn.delayNext = 500;
        assertEquals(Activity.RESULT_OK, call(sale()).getResultCode());
    }

    /** The restaurant register closes the table the sale names, with its payment mean, and is sent no lines. */
    @Test
    public void tableSaleClosesTheTableOnTheRestaurantRegister() throws Exception {
        device("EcrRbsRestaurant", EcrRbsStandIn.PORT);
        EcrRbsStandIn.start();
        int before = EcrRbsStandIn.commands.size();
        assertEquals(Activity.RESULT_OK, call(saleWith("<HeaderField Key=\"TableNumber\">7</HeaderField>")).getResultCode());
        await(() -> EcrRbsStandIn.commands.size() >= before + 2); // the closing command is not answered
        assertEquals(List.of("&/1/7//0////////////", "&/3/7//0/1///////////"), EcrRbsStandIn.commands.subList(before, EcrRbsStandIn.commands.size()));
    }

    /** Payments of one kind are added up in the register's close record: cash 5.00 and 7.40 close 12.40 in cash. */
    @Test
    public void novitusCloseRecordCarriesAllPaymentsOfAKind() throws Exception {
        device("NovitusRestaurant", NovitusStandIn.PORT);
        NovitusStandIn.start();
        assertEquals(Activity.RESULT_OK, call(saleReplacing("<PaymentMeanField Key=\"Amount\">12.4000</PaymentMeanField>",
                "<PaymentMeanField Key=\"Amount\">5.0000</PaymentMeanField></PaymentMean><PaymentMean><PaymentMeanField Key=\"PaymentMeanId\">1</PaymentMeanField>"
                + "<PaymentMeanField Key=\"Description\">Μετρητά</PaymentMeanField><PaymentMeanField Key=\"Amount\">7.4000</PaymentMeanField>")).getResultCode());
        assertEquals("D*4" + "0000001240" + "0000001240" + "0000000000" + "0000000000" + "00000000000000000000",
                NovitusStandIn.commands.get(NovitusStandIn.commands.size() - 1));
    }

    /** A return worth more than the sales of its tax is refused before a receipt is opened on the register. */
    @Test
    public void novitusRefusedReturnOpensNoReceipt() throws Exception {
        device("Novitus", NovitusStandIn.PORT);
        NovitusStandIn.start();
        int before = NovitusStandIn.commands.size();
        ShadowActivity pos = call(saleReplacing("</Lines>", "<Line><LineField Key=\"LineNumber\">2</LineField><LineField Key=\"Name\">Χωριάτικη σαλάτα</LineField>"
                + "<LineField Key=\"Units\">-3.0000</LineField><LineField Key=\"Price\">6.2000</LineField><LineField Key=\"NetAmount\">-18.6000</LineField>"
                + "<LineTaxes><LineTax><LineTaxField Key=\"TaxId\">2</LineTaxField><LineTaxField Key=\"Percentage\">13.0000</LineTaxField></LineTax></LineTaxes></Line></Lines>"));
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        assertEquals(List.of(), NovitusStandIn.commands.subList(before, NovitusStandIn.commands.size()));
    }

    /** Order tickets the restaurant register or the XML bridge's share cannot be reached for are answered as failed. */
    @Test
    public void orderTicketsNotSentToTheRestaurantRegisterFail() throws Exception {
        device("NovitusRestaurant", 9299); // nothing listens there
        assertEquals(Activity.RESULT_CANCELED, call(document(ICGActions.PRINT_ORDER_TICKETS, "order_tickets.xml")).getResultCode());
        Settings.setPrintOrderTicket(true);
        Settings.setRbsFileOutputFolder("127.0.0.1/missing"); // no such share
        device("XmlBridge", 0);
        assertEquals(Activity.RESULT_CANCELED, call(document(ICGActions.PRINT_ORDER_TICKETS, "order_tickets.xml")).getResultCode());
    }

    /** No device and no receipt: a sale that closes order tickets prints their bill. */
    @Test
    public void saleOfOrderTicketsWithoutDevicePrintsTheBill() throws Exception {
        device("NoDeviceNoPrint", 0);
        int jobs = PrinterSink.jobs.size();
        ShadowActivity pos = call(saleWith("<HeaderField Key=\"ServiceTypeId\">1</HeaderField>"
                + "<AdditionalFields><AdditionalField Key=\"7500000\">b7c8d9e0-f1a2-4b3c-9d4e-5f60718293a4</AdditionalField></AdditionalFields>"));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertTrue(pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT).contains("<Field Key=\"Number\">1024</Field>"));
        await(() -> PrinterSink.jobs.size() > jobs);
        String bill = new String(PrinterSink.jobs.get(jobs), "ISO-8859-7");
        assertTrue(bill, bill.contains("ΛΟΓΑΡΙΑΣΜΟΣ") && bill.contains("Χωριάτικη σαλάτα") && bill.contains("12.40"));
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

    /** The example sale receipt with header fields added, inline as the POS app may send it. */
    private static Intent saleWith(String headerFields) throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/documents/sale_receipt.xml").toPath()), StandardCharsets.UTF_8);
        return new Intent(ICGActions.SALE).putExtra("Document", xml.replace("</Header>", headerFields + "</Header>"));
    }

    /** The example sale receipt with one piece of its text replaced, inline as the POS app may send it. */
    private static Intent saleReplacing(String text, String with) throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/documents/sale_receipt.xml").toPath()), StandardCharsets.UTF_8);
        return new Intent(ICGActions.SALE).putExtra("Document", xml.replace(text, with));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
