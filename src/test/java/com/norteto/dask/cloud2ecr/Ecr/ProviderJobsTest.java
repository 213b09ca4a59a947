package com.norteto.dask.cloud2ecr.Ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norteto.dask.cloud2ecr.EcrService;
import com.norteto.dask.cloud2ecr.ICGActions;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.PrinterSink;
import stubs.ProviderStandIn;
import stubs.SbzStandIn;

/** The POS app's jobs on the e-invoicing provider (EcrType Provider), against stubs.ProviderStandIn; a sale on SBZProvider (stubs.SbzStandIn). */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest {
    private static final AtomicInteger numbers = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 10);

    @Before
    public void provider() throws Exception {
        ProviderStandIn.start();
        PrinterSink.start();
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Settings.editor = MainActivity.Preferences.edit();
        Settings.setEcrType("Provider");
        Settings.setProviderEMail("pos@thalassa.example");
        Settings.setProviderPassword("provider-pass");
        Settings.setProviderApi("subscription-key-1");
        Settings.setUseParochosDev(true);
        Settings.setCloud2EcrPrintReceipt(true);
        Settings.setPrinters(new com.google.gson.Gson().fromJson(
                "[{\"name\":\"Receipt\",\"keyword\":\"\",\"address\":\"127.0.0.1\",\"type\":\"NETWORK\",\"paperWidth\":80,\"isDefault\":true}]",
                new com.google.gson.reflect.TypeToken<java.util.List<Printer>>() {}.getType()));
        Settings.saveSettings();
    }

    @Test
    public void saleIsSignedByTheProviderAndPrinted() throws Exception {
        String id = UUID.randomUUID().toString();
        ShadowActivity pos = call(document(ICGActions.SALE, "sale_receipt.xml", id, numbers.incrementAndGet(), 0));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        ProviderStandIn.Doc signed = ProviderStandIn.documents.get(id);
        String result = pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT);
        assertTrue(result, result.contains("<Field Key=\"ControlCode\">" + signed.mark + " - " + signed.uid + " - " + signed.authenticationCode + "</Field>"));
        assertTrue(result, result.contains("#QR" + signed.qrCode.replace("&", "&amp;")));
        assertTrue(printed("Μ.ΑΡ.Κ.:" + signed.mark));
    }

    @Test
    public void voidSaleIsSigned() throws Exception {
        String id = UUID.randomUUID().toString();
        ShadowActivity pos = call(document(ICGActions.VOID_SALE, "void_receipt.xml", id, numbers.incrementAndGet(), 0));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        ProviderStandIn.Doc signed = ProviderStandIn.documents.get(id);
        assertTrue(signed.mark > 0);
        assertTrue(pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT).contains(signed.uid));
    }

    /** Order tickets open the table; Z reconciles what is left open and closes it. */
    @Test
    public void orderTicketsOpenTheTableAndZReportClosesIt() throws Exception {
        int table = numbers.incrementAndGet();
        ShadowActivity pos = call(orderTickets(table));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        ProviderStandIn.Table open = ProviderStandIn.tables.get("Σάλα - " + table);
        assertNotNull(open);
        assertEquals("8.6", open.details.get(0).invoiceType);

        assertEquals(Activity.RESULT_OK, call(new Intent(ICGActions.Z_REPORT)).getResultCode());
        assertFalse(ProviderStandIn.tables.containsKey("Σάλα - " + table));
    }

    @Test
    public void changeTableMovesTheOpenTable() throws Exception {
        int from = numbers.incrementAndGet(), to = numbers.incrementAndGet();
        assertEquals(Activity.RESULT_OK, call(orderTickets(from)).getResultCode());
        ProviderStandIn.Table open = ProviderStandIn.tables.get("Σάλα - " + from);
        Intent change = document(ICGActions.CHANGE_TABLE, "change_table_new.xml", UUID.randomUUID().toString(), numbers.incrementAndGet(), to);
        change.putExtra("CurrentDocument", read("change_table_current.xml", UUID.randomUUID().toString(), numbers.incrementAndGet(), from));
        assertEquals(Activity.RESULT_OK, call(change).getResultCode());
        assertFalse(ProviderStandIn.tables.containsKey("Σάλα - " + from));
        assertEquals(open, ProviderStandIn.tables.get("Σάλα - " + to));
    }

    /** The provider refuses a number below one it signed (sent late): the sale is sent again with a delayed-transmission code. */
    @Test
    public void lateDocumentIsResentWithItsDelayedCode() throws Exception {
        int number = numbers.addAndGet(2);
        assertEquals(Activity.RESULT_OK, call(document(ICGActions.SALE, "sale_receipt.xml", UUID.randomUUID().toString(), number, 0)).getResultCode());
        String late = UUID.randomUUID().toString();
        ShadowActivity pos = call(document(ICGActions.SALE, "sale_receipt.xml", late, number - 1, 0));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        ProviderStandIn.Doc signed = ProviderStandIn.documents.get(late);
        assertTrue(signed.mark > 0);
        assertEquals(late, signed.request.getAsJsonObject("source").getAsJsonObject("invoice").get("delayedProcessCode").getAsString());
    }

    /** SBZ signs the sale it is sent; its mark, uid and auth code come back as the signature and its QR as the block to print. */
    @Test
    public void sbzSaleIsSignedByItsProvider() throws Exception {
        SbzStandIn.start();
        Settings.setEcrType("SBZProvider");
        Settings.saveSettings();
        int number = numbers.incrementAndGet();
        ShadowActivity pos = call(document(ICGActions.SALE, "sale_receipt.xml", UUID.randomUUID().toString(), number, 0));
        assertEquals(pos.getResultIntent().getStringExtra("ErrorMessage"), Activity.RESULT_OK, pos.getResultCode());
        String uid = SbzStandIn.invoices.entrySet().stream()
                .filter(e -> e.getValue().getAsJsonObject("invoiceHeader").get("aa").getAsString().equals(String.valueOf(number)))
                .findFirst().get().getKey();
        String result = pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT);
        assertTrue(result, result.matches("(?s).*<Field Key=\"ControlCode\">\\d+ - " + uid + " - \\w{32}</Field>.*"));
        assertTrue(result, result.contains("#QRhttps://sbz.example/qr?uid=" + uid + "&amp;mark="));
    }

    private static Intent orderTickets(int table) throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/documents/provider/order_tickets.xml").toPath()), StandardCharsets.UTF_8)
                .replace("5e6f7a8b-9c0d-4e1f-a2b3-c4d5e6f70819", UUID.randomUUID().toString())
                .replace("b7c8d9e0-f1a2-4b3c-9d4e-5f60718293a4", UUID.randomUUID().toString())
                .replace("c8d9e0f1-a2b3-4c4d-8e5f-60718293a4b5", UUID.randomUUID().toString())
                .replace("Key=\"Number\">31<", "Key=\"Number\">" + numbers.incrementAndGet() + "<")
                .replace("Key=\"Number\">32<", "Key=\"Number\">" + numbers.incrementAndGet() + "<")
                .replace("Key=\"TableNumber\">4<", "Key=\"TableNumber\">" + table + "<")
                .replace("06-10-2026", today());
        return new Intent(ICGActions.PRINT_ORDER_TICKETS).putExtra("Document", xml);
    }

    /** An example document of stubs/documents/provider dated today, with its own id, number and (if not 0) table. */
    private static Intent document(String action, String file, String id, int number, int table) throws Exception {
        return new Intent(action).putExtra("Document", read(file, id, number, table));
    }

    private static String read(String file, String id, int number, int table) throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/documents/provider", file).toPath()), StandardCharsets.UTF_8)
                .replaceFirst("Key=\"SaleId\">[^<]*<", "Key=\"SaleId\">" + id + "<")
                .replaceFirst("Key=\"Number\">[^<]*<", "Key=\"Number\">" + number + "<")
                .replace("06-10-2026", today());
        return table == 0 ? xml : xml.replaceFirst("Key=\"TableNumber\">[^<]*<", "Key=\"TableNumber\">" + table + "<");
    }

    private static String today() {
        return new SimpleDateFormat("MM-dd-yyyy").format(new Date());
    }

    /** Waits for the printer sink to have received the text (it keeps a job once the app closes it). */
    static boolean printed(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!PrinterSink.text().contains(text) && System.currentTimeMillis() < end) Thread.sleep(50);
        return PrinterSink.text().contains(text);
    }

    /** Starts MainActivity as the POS app does and runs the main thread until it answers. */
    static ShadowActivity call(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer to " + intent.getAction(), activity.isFinishing());
        return shadowOf(activity);
    }
}
