/*
 * Drives MainActivity the two ways a POS app reaches it. The first is to start it with an action
 * intent and read the result it sets when it finishes. The second is to write "action|xml" to port
 * 5589 on the local host and read back the reply. Before each test, the default shared preferences
 * are wired into MainActivity.Preferences and Settings.editor, with NoDevice as the device and
 * order-ticket printing on. call() builds the activity and pumps the main looper until it
 * finishes. Socket tests first start MainActivity with INITIALIZE before they connect.
 */
package com.norteto.dask.cloud2ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The POS app's calls to MainActivity (intent and socket 5589), with the example documents of stubs/documents. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noDevice() {
        // Preferences must be assigned before the editor is taken from them, so the settings saved
        // below land in the same store MainActivity reads. saveSettings() comes last, so every
        // test starts from these values even if an earlier test changed them.
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Settings.editor = MainActivity.Preferences.edit();
        Settings.setEcrType("NoDevice");
        Settings.setPrintOrderTicket(true);
        Settings.saveSettings();
    }

    @Test
    public void saleAnswersSaleResult() throws Exception {
        // document() passes only the file's absolute path as the DocumentPath extra, so
        // MainActivity reads the file itself.
        ShadowActivity pos = call(document(ICGActions.SALE, "sale_receipt.xml"));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertResult(pos, "<SaleResult>", "<Field Key=\"Serie\">ΑΛΠ</Field>", "<Field Key=\"Number\">1024</Field>");
    }

    @Test
    public void voidSaleAnswersVoidSaleResult() throws Exception {
        ShadowActivity pos = call(document(ICGActions.VOID_SALE, "void_receipt.xml"));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertResult(pos, "<VoidSaleResult>", "<Field Key=\"Serie\">ΠΣΛ</Field>", "<Field Key=\"Number\">57</Field>");
    }

    @Test
    public void orderTicketsAnswerTheFirstTicket() throws Exception {
        ShadowActivity pos = call(document(ICGActions.PRINT_ORDER_TICKETS, "order_tickets.xml"));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertResult(pos, "<OrderTicket>", "<Field Key=\"Number\">31</Field>",
                "<Field Key=\"OrderTicketId\">b7c8d9e0-f1a2-4b3c-9d4e-5f60718293a4</Field>");
    }

    @Test
    public void behaviorComesFromTheDriverAndSettings() throws Exception {
        // getBooleanExtra defaults to false here, so a true value proves MainActivity put each
        // extra into its answer.
        ShadowActivity pos = call(new Intent(ICGActions.GET_BEHAVIOR));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertTrue(pos.getResultIntent().getBooleanExtra("canPrintOrderTickets", false));
        assertTrue(pos.getResultIntent().getBooleanExtra("canReadCustomerData", false));
    }

    @Test
    public void acknowledgedActionsAnswerOkWithTheirAction() throws Exception {
        ShadowActivity pos = call(new Intent(ICGActions.INITIALIZE));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertEquals(ICGActions.INITIALIZE, pos.getResultIntent().getAction());
    }

    @Test
    public void socketSaleAnswersResultXml() throws Exception {
        // The request is the action, a pipe, then the whole document text, with no length prefix
        // or terminator.
        call(new Intent(ICGActions.INITIALIZE));
        String reply = socket(ICGActions.SALE + "|" + read("sale_receipt.xml"));
        assertTrue(reply, reply.contains("<SaleResult>") && reply.contains("<Field Key=\"Number\">1024</Field>"));
    }

    /** Over the socket GET_BEHAVIOR is answered at once, from the driver and settings, as Behavior XML. */
    @Test
    public void socketBehaviorComesFromTheDriverAsXml() throws Exception {
        call(new Intent(ICGActions.INITIALIZE));
        // Nothing follows the pipe; the answer is built without a document, and its values are
        // written True/False rather than true/false.
        String reply = socket(ICGActions.GET_BEHAVIOR + "|");
        assertTrue(reply, reply.contains("<Behavior><Values>") && reply.contains("<Value Key=\"canPrintOrderTickets\">True</Value>")
                && reply.contains("<Value Key=\"canPrintSale\">False</Value>"));
    }

    /** The document's transaction type, not the action, picks the driver call; its failure is the answer. */
    @Test
    public void transactionTypeChoosesTheDriverCallAndItsFailureIsAnswered() throws Exception {
        // Only this test switches the device type; the @Before method restores NoDevice for the
        // next one.
        Settings.setEcrType("XmlBridge");
        Settings.saveSettings();
        // XmlBridge refuses VoidSale: a SALE carrying a void receipt must reach VoidSale.
        ShadowActivity pos = call(document(ICGActions.SALE, "void_receipt.xml"));
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        assertEquals("Δεν μπορεί να πραγματοποιηθεί απόδειξη επιστροφής σε ταμειακή", pos.getResultIntent().getStringExtra("ErrorMessage"));
    }

    @Test
    public void unreadableDocumentIsAnsweredWithError() throws Exception {
        // A truncated document passed inline as the Document extra rather than by path, so parsing
        // fails.
        Intent broken = new Intent(ICGActions.SALE).putExtra("Document", "<Sale><Header>");
        ShadowActivity pos = call(broken);
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        String error = pos.getResultIntent().getStringExtra("ErrorMessage");
        assertNotNull(error);
        // The socket caller gets the same reason in the form Ecr.Client reads.
        assertEquals("ErrorMessage|" + error, socket(ICGActions.SALE + "|<Sale><Header>"));

        // SUBTOTAL carries neither Document nor DocumentPath, which yields the fixed "Xml document
        // is empty" message instead of a parse error.
        pos = call(new Intent(ICGActions.SUBTOTAL));
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        assertEquals("Xml document is empty", pos.getResultIntent().getStringExtra("ErrorMessage"));
    }

    /** A card payment whose document does not read is answered with the reason, as a sale is. */
    @Test
    public void unreadableCardPaymentDocumentIsAnsweredWithItsReason() throws Exception {
        // The reference reason comes from a SALE with the same broken XML, so the test checks that
        // both paths report the identical message without hard-coding it.
        String reason = call(new Intent(ICGActions.SALE).putExtra("Document", "<Sale><Header>")).getResultIntent().getStringExtra("ErrorMessage");
        ShadowActivity pos = call(new Intent(ICGActions.EFT_TRANSACTION).putExtra("Document", "<Sale><Header>"));
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        assertEquals(reason, pos.getResultIntent().getStringExtra("ErrorMessage"));
    }

    private static Intent document(String action, String file) {
        return new Intent(action).putExtra("DocumentPath", new File("stubs/documents", file).getAbsolutePath());
    }

    /**
     * Returns the file as UTF-8 text for socket requests, which carry the document inline.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/documents", file).toPath()), StandardCharsets.UTF_8);
    }

    private static void assertResult(ShadowActivity pos, String... parts) {
        // Every part must appear as a substring of the EXTRA_RESULT XML; the whole XML is the
        // failure message, so a miss shows what came back.
        String xml = pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT);
        for (String part : parts) {
            assertTrue(xml, xml.contains(part));
        }
    }

    /** Starts MainActivity as the POS app does and runs the main thread until it answers. */
    private static ShadowActivity call(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The loop then idles the
        // main looper every 20 ms for at most 20 seconds, so results posted back from other
        // threads can run and finish the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After the deadline the assertion names the action that got no answer.
        assertTrue("no answer to " + intent.getAction(), activity.isFinishing());
        return shadowOf(activity);
    }

    /** Sends action|xml to the app's server on 5589 and returns what comes back. */
    private static String socket(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 5589)) {
            socket.getOutputStream().write(request.getBytes());
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + 20000;
            // The loop waits until the first bytes arrive. After that it keeps reading while more
            // bytes are available, sleeping 200 ms after each chunk to let the rest arrive, and
            // stops at the first pause that leaves nothing available, or at 20 seconds. For
            // example, a reply arriving in two chunks less than 200 ms apart is joined into one.
            while (System.currentTimeMillis() < end && (reply.size() == 0 || in.available() > 0)) {
                if (in.available() > 0) {
                    reply.write(in.readNBytes(in.available()));
                    Thread.sleep(200);
                } else {
                    // While nothing has arrived, the main looper is idled as in call(), so work
                    // the server hands to the main thread can complete.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
            return reply.toString();
        }
    }
}
