package com.norteto.dask.cloud2ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;
import com.norteto.dask.cloud2ecr.MyData.InvoiceDocParser;
import com.norteto.dask.cloud2ecr.MyData.InvoiceSummaryType;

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
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.FiscalArchiveStandIn;
import stubs.HotelizerStandIn;
import stubs.MyDataStandIn;
import stubs.RbsSignBoxStandIn;
import stubs.StiqStandIn;

/** What a sale hands on (Hotelizer, Stiq, myDATA, fiscal archive) and the hotel actions, as the POS app calls them. */
@RunWith(RobolectricTestRunner.class)
public class HotelJobsTest {

    @Before
    public void noDevice() throws Exception {
        // Preferences has to be assigned before Settings.editor, because the editor is taken from
        // it, and every Settings setter below writes through that editor.
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Settings.editor = MainActivity.Preferences.edit();
        // Sales run with ECR type "NoDevice"; only myDataFailureOnASigningDeviceIsListed switches
        // it, to "RBSSignBoxB".
        Settings.setEcrType("NoDevice");
        Settings.setHotelizerUsername("pos@thalassa.example");
        Settings.setHotelizerPassword("hotelizer-pass");
        Settings.saveSettings();
        HotelizerStandIn.start();
        StiqStandIn.start();
        MyDataStandIn.start();
        FiscalArchiveStandIn.start();
    }

    @Test
    public void saleIsChargedToHotelizerAndTheOrderIdAnswered() throws Exception {
        Settings.setConnectWithHotelizer(true);
        Settings.saveSettings();
        // call returns only once the activity is finishing, so the result code and result Intent
        // have already been set here.
        ShadowActivity pos = call(sale(ICGActions.SALE, invoice()));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        // The last entry in CHARGES is the charge this sale made, even if earlier charges are
        // still listed; its order_id is what the answer must repeat.
        long orderId = HotelizerStandIn.CHARGES.get(HotelizerStandIn.CHARGES.size() - 1).get("order_id").getAsLong();
        // Each part is matched as a substring of the result XML, not parsed, so the attribute
        // quoting and spacing must match exactly.
        assertResult(pos, "<CustomDocHeaderField Key=\"1000\">True</CustomDocHeaderField>",
                "<CustomDocHeaderField Key=\"1001\">" + orderId + "</CustomDocHeaderField>");
    }

    /** A charge Hotelizer refuses (a 6 % line has no service) is answered as not committed, with the reason. */
    @Test
    public void hotelizerRefusalReachesTheAnswer() throws Exception {
        Settings.setConnectWithHotelizer(true);
        Settings.saveSettings();
        // String.replace changes every 13.0000 tax percentage to 6.0000, and the expected error
        // names the line 'Δείπνο' as the one with no service.
        String xml = invoice().replace("<LineTaxField Key=\"Percentage\">13.0000", "<LineTaxField Key=\"Percentage\">6.0000");
        ShadowActivity pos = call(sale(ICGActions.SALE, xml));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertResult(pos, "<CustomDocHeaderField Key=\"IsCommited\">false</CustomDocHeaderField>",
                "<CustomDocHeaderField Key=\"CommitError\">product 'Δείπνο': unknown service_id 0</CustomDocHeaderField>");
    }

    @Test
    public void sendDocumentChargesTheDocumentItCarries() throws Exception {
        // No ConnectWith setting is turned on in this test; the HOTEL_SEND_DOCUMENT action alone
        // leads to a committed answer, and that answer carries the same action.
        ShadowActivity pos = call(sale(ICGActions.HOTEL_SEND_DOCUMENT, invoice()));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertEquals(ICGActions.HOTEL_SEND_DOCUMENT, pos.getResultIntent().getAction());
        assertResult(pos, "<CustomDocHeaderField Key=\"IsCommited\">true</CustomDocHeaderField>");
    }

    @Test
    public void configOpensTheSetupScreenAndAnswersWhenItCloses() throws Exception {
        // setup() runs create, start and resume, and during those steps MainActivity starts
        // SettingsActivity for a result.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(ICGActions.SHOW_HOTEL_SETUP_SCREEN)).setup().get();
        ShadowActivity pos = shadowOf(activity);
        Intent setup = pos.getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), setup.getComponent().getClassName());
        // The setup screen is answered as cancelled, yet the check below still expects RESULT_OK
        // with the original action.
        pos.receiveResult(setup, Activity.RESULT_CANCELED, null);
        // Idling the main looper runs the queued result handling, so that MainActivity sets its
        // own result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertEquals(ICGActions.SHOW_HOTEL_SETUP_SCREEN, pos.getResultIntent().getAction());
    }

    @Test
    public void saleIsSentToStiqAndItsSaleIdAnswered() throws Exception {
        Settings.setConnectWithStiq(true);
        Settings.saveSettings();
        ShadowActivity pos = call(sale(ICGActions.SALE, invoice()));
        // The SaleId in the answer must equal the key that comes last in TRANSACTIONS' iteration
        // order.
        UUID saleId = (UUID) StiqStandIn.TRANSACTIONS.keySet().toArray()[StiqStandIn.TRANSACTIONS.size() - 1];
        assertResult(pos, "<CustomDocHeaderField Key=\"SaleId\">" + saleId + "</CustomDocHeaderField>",
                "<CustomDocHeaderField Key=\"IsCommited\">true</CustomDocHeaderField>");
    }

    /** Stiq answering an error without a body (a gateway while it is down): the sale is answered with that error. */
    @Test
    public void saleStiqCannotTakeIsAnsweredWithItsError() throws Exception {
        Settings.setConnectWithStiq(true);
        Settings.saveSettings();
        // The flag is static on StiqStandIn, so it would stay set for later tests unless the
        // finally block clears it.
        StiqStandIn.unavailable = true;
        try {
            assertResult(call(sale(ICGActions.SALE, invoice())), "<CustomDocHeaderField Key=\"IsCommited\">false</CustomDocHeaderField>",
                    "<CustomDocHeaderField Key=\"CommitError\">503 Service Unavailable</CustomDocHeaderField>");
        } finally {
            StiqStandIn.unavailable = false;
        }
    }

    /**
     * An invoice myDATA does not take (here: no user) is stored with the error; the documents
     * screen lists it and its Send transmits it, which stores the mark and takes it off the list.
     */
    @Test
    public void myDataFailureIsStoredAndResentFromTheDocumentsScreen() throws Exception {
        // No MyData user is set here, so sending fails with "Connection problem" while the sale
        // itself is still answered RESULT_OK.
        Settings.setUseMyData(true);
        Settings.setUseDeveloperMyData(true);
        Settings.setMyDataApiKey("mydata-key");
        Settings.saveSettings();
        assertEquals(Activity.RESULT_OK, call(sale(ICGActions.SALE, invoice())).getResultCode());

        // A fresh DocumentsActivity shows the stored failed transaction; exactly one row is
        // expected, carrying the error text.
        DocumentsActivity documents = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        ListView list = documents.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Connection problem", ((EcrTransaction) list.getAdapter().getItem(0)).error);

        Settings.setMyDataUser("thalassa");
        Settings.saveSettings();
        // The count is taken before the resend, so the final check proves exactly one more invoice
        // reached the development book.
        int kept = MyDataStandIn.book(MyDataStandIn.DEVELOPMENT).invoices.size();
        documents.findViewById(R.id.btnSendInvoices).performClick();
        // A separate EcrDbService on the same context reads the stored transactions; waitFor keeps
        // pumping the looper until the resend has removed them all.
        EcrDbService db = new EcrDbService(documents);
        waitFor(() -> db.getAllEcrTransactions().isEmpty());
        assertEquals(kept + 1, MyDataStandIn.book(MyDataStandIn.DEVELOPMENT).invoices.size());
    }

    /** The totals myDATA is sent are whole cents: lines of 1.10 and 2.20 add up to 3.3, not 3.3000000000000003. */
    @Test
    public void myDataTotalsAreAddedUpInCents() throws Exception {
        // The line amounts become 1.10 and 2.20, and the header NetAmount becomes 6.90 so the
        // document stays consistent. In doubles 1.1 + 2.2 gives 3.3000000000000003, while in cents
        // 110 + 220 = 330 gives 3.3.
        Document d = XMLBuilder.getDocumentFromXML(invoice().replace(">10.0000<", ">1.1000<").replace(">11.2000<", ">2.2000<")
                .replace("\"NetAmount\">24.8000<", "\"NetAmount\">6.9000<"));
        // The summary of the first invoice of the first invoice doc built from the parsed document
        // is the one checked.
        InvoiceSummaryType summary = InvoiceDocParser.CreateInvoiceDocs(d, d.getHeader().InvoiceType).get(0).getInvoice().get(0).getInvoiceSummary();
        // String.valueOf shows the exact stored value, so a double sum would fail this comparison
        // with its trailing digits.
        assertEquals("3.3", String.valueOf(summary.getTotalNetValue()));
        assertEquals("3.3", String.valueOf(summary.getIncomeClassification().get(0).getAmount()));
    }

    /** On a signing device too, an invoice myDATA refused is listed on the documents screen. */
    @Test
    public void myDataFailureOnASigningDeviceIsListed() throws Exception {
        RbsSignBoxStandIn.start();
        Settings.setEcrType("RBSSignBoxB");
        Settings.setEcrIP("127.0.0.1");
        Settings.setEcrPort(RbsSignBoxStandIn.PORT);
        Settings.setUseMyData(true);
        Settings.setUseDeveloperMyData(true);
        Settings.saveSettings();
        assertEquals(Activity.RESULT_OK, call(sale(ICGActions.SALE, invoice())).getResultCode());

        ListView list = Robolectric.buildActivity(DocumentsActivity.class).setup().get().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Connection problem", ((EcrTransaction) list.getAdapter().getItem(0)).error);
    }

    /** Every sale is archived under the company, and none while CompanyId is empty. */
    @Test
    public void saleIsArchivedOnlyWithACompanyId() throws Exception {
        // The first sale runs with no CompanyId. The one-second sleep gives any archiving it might
        // trigger time to land before CompanyId is set.
        String first = UUID.randomUUID().toString();
        call(sale(ICGActions.SALE, invoice(first)));
        Thread.sleep(1000);

        Settings.setCompanyId("c-1");
        Settings.saveSettings();
        String second = UUID.randomUUID().toString();
        call(sale(ICGActions.SALE, invoice(second)));
        // Records are keyed "companyId/saleId", so the second sale is looked up as "c-1/" followed
        // by its id.
        waitFor(() -> FiscalArchiveStandIn.RECORDS.containsKey("c-1/" + second));
        assertEquals("Sale", FiscalArchiveStandIn.RECORDS.get("c-1/" + second).get("documentType").getAsString());
        // No record key may end with the first sale's id, whichever company prefix it has.
        assertFalse(FiscalArchiveStandIn.RECORDS.keySet().stream().anyMatch(key -> key.endsWith(first)));
    }

    /** The example invoice under a new sale id (Hotelizer and the archive key on it). */
    static String invoice() throws Exception {
        return invoice(UUID.randomUUID().toString());
    }

    /**
     * The file is read relative to the working directory, and every occurrence of the fixed sale
     * id in it is replaced.
     */
    static String invoice(String saleId) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/documents/sale_invoice_hotel.xml").toPath()), StandardCharsets.UTF_8)
                .replace("7c1d9e24-3a5b-4f60-8d17-2e9b0a4c6f35", saleId);
    }

    /**
     * MainActivity reads the sale XML from the "Document" extra of the Intent carrying the action.
     */
    private static Intent sale(String action, String xml) {
        return new Intent(action).putExtra("Document", xml);
    }

    /**
     * A missing EXTRA_RESULT fails first. Any part not found fails with the whole result XML as
     * the message.
     */
    private static void assertResult(ShadowActivity pos, String... parts) {
        String xml = pos.getResultIntent().getStringExtra(EcrService.EXTRA_RESULT);
        assertNotNull(xml);
        for (String part : parts) {
            assertTrue(xml, xml.contains(part));
        }
    }

    /** Starts MainActivity as the POS app does and runs the main thread until it answers. */
    private static ShadowActivity call(Intent intent) throws InterruptedException {
        // setup() delivers the Intent through create, start and resume, just as a launch from the
        // POS app would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Finishing is the sign that MainActivity has answered; work done off the main thread is
        // reached by waitFor's looper pumping.
        waitFor(activity::isFinishing);
        return shadowOf(activity);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper and sleeping 20 ms each round. The
     * condition is checked once more after the loop, so a timeout fails with "timed out", and a
     * condition already true returns without pumping.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
