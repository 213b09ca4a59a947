package com.norteto.dask.cloud2ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norteto.dask.cloud2ecr.Ecr.HioposDocumentReader;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.PosDeviceType;
import com.norteto.dask.cloud2ecr.EftPos.VivaApp2App.URLResponseActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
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
import java.util.ArrayList;
import java.util.List;

import stubs.CardlinkStandIn;
import stubs.EdpsStandIn;
import stubs.InssStandIn;
import stubs.PaymentAppsStandIn;
import stubs.ProviderStandIn;
import stubs.StartApp;
import stubs.SumUpStandIn;
import stubs.VivaCloudStandIn;
import stubs.VivaLocalStandIn;
import stubs.WebEcrStandIn;

/** Card payments as the POS app asks for them (Cloud2EFT / ICG actions to MainActivity), on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EftTransactionTest {
    /** The last activity the app started (the payment app), as call() saw it. */
    private static Intent lastStarted;
    /** An ICG payment of 12.40 with a 2.00 tip on terminal T1. */
    private static final String ICG_REQUEST = "{\"totalValue\":12.4,\"netValue\":10.97,\"vatAmount\":1.43,\"amount\":\"1240\",\"tipAmount\":\"200\","
            + "\"number\":\"77\",\"serie\":\"A\",\"CompanyBranch\":\"0\",\"InvoiceType\":\"11.1\",\"issuerVatNumber\":\"999999999\","
            + "\"urlParocho\":\"https://myaccount.epsilonnet.gr\",\"userParocho\":\"pos@thalassa.example\","
            + "\"passwordParocho\":\"provider-pass\",\"apiKeyParocho\":\"subscription-key-1\",\"externalSystemId\":\"ICG-77\","
            + "\"FormasPagoGrecia\":[{\"TerminalId\":\"T1\",\"CodFormaPago\":\"2\",\"NspCode\":\"5\"}]}";

    @Before
    public void providerSignsThePayments() throws Exception {
        MainActivity.Preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Settings.editor = MainActivity.Preferences.edit();
        Settings.setEcrType("Provider");
        Settings.setProviderEMail("pos@thalassa.example");
        Settings.setProviderPassword("provider-pass");
        Settings.setProviderApi("subscription-key-1");
        Settings.saveSettings();
        ProviderStandIn.start();
        WebEcrStandIn.start();
        CardlinkStandIn.start();
        EdpsStandIn.start();
        lastStarted = null;
    }

    @Test
    public void cardlinkSaleIsAcceptedAndStored() throws Exception {
        terminal(PosDeviceType.Cardlink, "127.0.0.1", CardlinkStandIn.PORT);
        ShadowActivity pos = call(payment("eft_sale.xml", "1240"));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        Intent result = pos.getResultIntent();
        assertEquals("SALE", result.getStringExtra("TransactionType"));
        assertEquals("ACCEPTED", result.getStringExtra("TransactionResult"));
        assertEquals("1240", result.getStringExtra("Amount"));
        assertNotNull(result.getStringExtra("CustomerReceipt"));
        assertEquals(result.getStringExtra("TransactionData"), Settings.getLastPosTransactionResponse().TransactionData);
        assertTrue(CardlinkStandIn.requests.get(CardlinkStandIn.requests.size() - 1).endsWith(Settings.getLastProviderSignature() + "|"));
    }

    @Test
    public void cardlinkSaleWithANoughtTipIsSentWithoutTheTipFields() throws Exception {
        terminal(PosDeviceType.Cardlink, "127.0.0.1", CardlinkStandIn.PORT);
        Intent intent = payment("eft_sale.xml", "1240");
        intent.putExtra("TipAmount", "0000");
        assertEquals(Activity.RESULT_OK, call(intent).getResultCode());
        String sent = CardlinkStandIn.requests.get(CardlinkStandIn.requests.size() - 1);
        assertEquals("0000", sent.split("\\|")[6]);
        assertFalse(sent.contains("TL0005BA011"));
    }

    @Test
    public void webEcrSaleIsPolledAndADeclineFails() throws Exception {
        terminal(PosDeviceType.MellonWebEcr, "", 0);
        ShadowActivity approved = call(payment("eft_sale.xml", "1240"));
        assertEquals(Activity.RESULT_OK, approved.getResultCode());
        assertEquals("ACCEPTED", approved.getResultIntent().getStringExtra("TransactionResult"));
        assertEquals(0, WebEcrStandIn.requests.get(WebEcrStandIn.requests.size() - 1).get("Timeout").getAsInt());

        ShadowActivity declined = call(payment(document("eft_sale.xml").replace("12.4000", "6.6600"), "666"));
        assertEquals(Activity.RESULT_CANCELED, declined.getResultCode());
        assertEquals("FAILED", declined.getResultIntent().getStringExtra("TransactionResult"));
        assertEquals("Η συναλλαγή απορρίφθηκε από το σύστημα εξουσιοδότησης", declined.getResultIntent().getStringExtra("ErrorMessage"));
    }

    @Test
    public void voidReceiptIsRefunded() throws Exception {
        terminal(PosDeviceType.NbgWebEcr, "", 0);
        ShadowActivity pos = call(payment("eft_refund.xml", null));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertEquals("REFUND", pos.getResultIntent().getStringExtra("TransactionType"));
        assertEquals("ACCEPTED", pos.getResultIntent().getStringExtra("TransactionResult"));
        assertEquals(1, WebEcrStandIn.requests.get(WebEcrStandIn.requests.size() - 1).get("TxnType").getAsInt());
    }

    @Test
    public void paymentAppAnswerIsParsedAndAFailureAnswerFails() throws Exception {
        terminal(PosDeviceType.EpayApp2App, "", 0);
        ShadowActivity approved = call(payment("eft_sale.xml", "1240"));
        assertEquals(Activity.RESULT_OK, approved.getResultCode());
        assertEquals("ACCEPTED", approved.getResultIntent().getStringExtra("TransactionResult"));

        Intent intent = payment("eft_sale.xml", "1240");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity pos = shadowOf(activity);
        ShadowActivity.IntentForResult started = null;
        long end = System.currentTimeMillis() + 60_000;
        while (started == null && System.currentTimeMillis() < end) {
            pump();
            started = pos.getNextStartedActivityForResult();
        }
        assertNotNull("the payment app was not started", started);
        assertEquals("gr.epayworldwide.softpos.SOFTPOS", started.intent.getAction());
        pos.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        pump();
        assertEquals(Activity.RESULT_CANCELED, pos.getResultCode());
        assertEquals("FAILED", pos.getResultIntent().getStringExtra("TransactionResult"));
    }

    @Test
    public void vivaCallbackLinkFinishesThePayment() throws Exception {
        terminal(PosDeviceType.VivaApp2App, "", 0);
        ShadowActivity pos = call(payment("eft_sale.xml", "1240"));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertEquals("ACCEPTED", pos.getResultIntent().getStringExtra("TransactionResult"));
        assertEquals("1240", pos.getResultIntent().getStringExtra("Amount"));
        String receipt = pos.getResultIntent().getStringExtra("CustomerReceipt");
        assertTrue(receipt, receipt.contains("ΑΞΙΑ ΧΡΕΩΣΗΣ: " + String.format("%.2f €", 12.4)));
    }

    @Test
    public void icgTransactionAnswersInIcgExtras() throws Exception {
        terminal(PosDeviceType.EDPS, "127.0.0.1", EdpsStandIn.PORT);
        ShadowActivity pos = call(icg(ICG_REQUEST));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        Intent result = pos.getResultIntent();
        assertEquals(ICGActions.EFT_ICG_TRANSACTION, result.getAction());
        assertEquals("ACCEPTED", result.getStringExtra("TransactionResult"));
        JSONObject data = new JSONObject(result.getStringExtra("TransactionData"));
        assertEquals(Settings.getLastProviderSignature(), data.getString("signatureProvider"));
        assertEquals(result.getStringExtra("IdTransaction"), data.getString("transactionId"));
        assertEquals(2, data.getInt("tipAmount"));
        assertEquals("", MainActivity.ICGAction);
    }

    @Test
    public void vivaIcgTipKeepsItsCents() throws Exception {
        terminal(PosDeviceType.VivaApp2App, "", 0);
        ShadowActivity pos = call(icg(ICG_REQUEST.replace("\"tipAmount\":\"200\"", "\"tipAmount\":\"250\"")));
        assertEquals("ACCEPTED", pos.getResultIntent().getStringExtra("TransactionResult"));
        assertEquals(2.5, new JSONObject(pos.getResultIntent().getStringExtra("TransactionData")).getDouble("tipAmount"), 0.001);
    }

    @Test
    public void vivaLocalSaleGoesToTheTerminal() throws Exception {
        acceptedSale("vivalocal");
        JsonObject sent = last(VivaLocalStandIn.requests, "/pos/v1/sale");
        assertEquals(1240, sent.get("amount").getAsInt());
        assertEquals(Settings.getLastProviderSignature(), sent.get("aadeProviderSignature").getAsString());
    }

    @Test
    public void vivaLocalRefundCarriesTheProviderId() throws Exception {
        StartApp.preload("stubs/settings/eft-vivalocal.properties");
        ShadowActivity pos = call(payment("eft_refund.xml", null));
        assertEquals("ACCEPTED", pos.getResultIntent().getStringExtra("TransactionResult"));
        assertEquals("119", last(VivaLocalStandIn.requests, "/pos/v1/refund").get("aadeProviderId").getAsString());
    }

    @Test
    public void vivaMiddleWareSalesOpenACloudSession_theIsvOneCarriesTheIsvDetails() throws Exception {
        for (String type : new String[] {"vivamiddleware", "vivaisvmiddleware"}) {
            Intent result = acceptedSale(type);
            JsonObject sent = last(VivaCloudStandIn.requests, "/transactions:sale");
            assertEquals(1240, sent.get("amount").getAsInt());
            assertEquals(type, type.equals("vivaisvmiddleware"), sent.has("isvDetails"));
            assertEquals(sent.get("sessionId").getAsString(), result.getStringExtra("TransactionData"));
        }
    }

    @Test
    public void vivaMiddleWareRefundsCarryTheProviderIdOfTheSales() throws Exception {
        for (String type : new String[] {"vivamiddleware", "vivaisvmiddleware"}) {
            StartApp.preload("stubs/settings/eft-" + type + ".properties");
            ShadowActivity pos = call(payment("eft_refund.xml", null));
            assertEquals("ACCEPTED", pos.getResultIntent().getStringExtra("TransactionResult"));
            assertEquals(type, "119", last(VivaCloudStandIn.requests, "/transactions:refund").get("aadeProviderId").getAsString());
        }
    }

    @Test
    public void epayWebEcrSaleIsSentUnderATimestampReference() throws Exception {
        Intent result = acceptedSale("epaywebecr");
        JsonObject sent = WebEcrStandIn.requests.get(WebEcrStandIn.requests.size() - 1);
        assertEquals(1240, sent.get("Amount").getAsInt());
        assertTrue(sent.get("CustomerReference").getAsString().matches("\\d{14}"));
        assertEquals(Settings.getLastProviderSignature(), sent.getAsJsonObject("ProviderData").get("Signature").getAsString());
        assertEquals("1", result.getStringExtra("BatchNumber"));
    }

    @Test
    public void nexiAndroidWebEcrSaleIsSentUnderTheDocumentsId() throws Exception {
        Intent result = acceptedSale("nexiandroidwebecr");
        JsonObject sent = WebEcrStandIn.requests.get(WebEcrStandIn.requests.size() - 1);
        assertEquals(1240, sent.get("Amount").getAsInt());
        assertEquals("5d6e7f80-1a2b-4c3d-8e4f-a1b2c3d4e5f6", sent.get("CustomerReference").getAsString());
        assertEquals(Settings.getLastProviderSignature(), sent.getAsJsonObject("ProviderData").get("Signature").getAsString());
        assertEquals("1", result.getStringExtra("BatchNumber"));
    }

    @Test
    public void worldlineSaleIsHandedToItsApp() throws Exception {
        Intent result = acceptedSale("worldline");
        assertEquals("worldline.example.PERFORM_TRANSACTION", lastStarted.getAction());
        assertEquals("SALE", lastStarted.getStringExtra("TransactionType"));
        assertEquals("1240", lastStarted.getStringExtra("Amount"));
        assertEquals("wl-token-1", lastStarted.getStringExtra("Token"));
        assertTrue(result.getStringExtra("TransactionData").startsWith("WL"));
    }

    @Test
    public void nbgApp2AppSaleIsHandedToItsApp() throws Exception {
        Intent result = acceptedSale("nbgapp2app");
        assertEquals("com.mellongroup.softpos.PERFORM_TRANSACTION", lastStarted.getAction());
        Uri sent = Uri.parse(lastStarted.getStringExtra("Uri"));
        assertEquals("12.40", sent.getQueryParameter("Amount"));
        assertEquals("0", sent.getQueryParameter("TxnType"));
        assertEquals(Settings.getLastProviderSignature(),
                JsonParser.parseString(sent.getQueryParameter("ProviderData")).getAsJsonObject().get("signature").getAsString());
        assertTrue(result.getStringExtra("TransactionData").startsWith("NBG"));
    }

    @Test
    public void nbgApp2AppTipIsSentInEurosLikeTheAmount() throws Exception {
        StartApp.preload("stubs/settings/eft-nbgapp2app.properties");
        Intent intent = payment("eft_sale.xml", "1240");
        intent.putExtra("TipAmount", "200");
        assertEquals(Activity.RESULT_OK, call(intent).getResultCode());
        assertEquals("2.00", Uri.parse(lastStarted.getStringExtra("Uri")).getQueryParameter("TipAmount"));
    }

    @Test
    public void edpsApp2AppSaleIsHandedToItsApp() throws Exception {
        Intent result = acceptedSale("edpsapp2app");
        assertEquals("gr.edps.nbgtom.NBGTOM", lastStarted.getAction());
        JsonObject data = JsonParser.parseString(lastStarted.getStringExtra("gr.edps.nbgtom.REQUEST")).getAsJsonObject().getAsJsonObject("data");
        assertEquals(1240, data.getAsJsonObject("transaction").get("amount").getAsInt());
        assertEquals(Settings.getLastProviderSignature(), data.getAsJsonObject("aade").getAsJsonObject("provider").get("signature").getAsString());
        assertTrue(result.getStringExtra("TransactionData").startsWith("ED"));
    }

    @Test
    public void sumUpSaleIsCheckedOutOnThePairedReader() throws Exception {
        Intent result = acceptedSale("sumup");
        JsonObject sent = last(SumUpStandIn.requests, "/readers/rdr_PAIR1/checkout");
        assertEquals(1240, sent.getAsJsonObject("total_amount").get("value").getAsInt());
        assertNotNull(result.getStringExtra("TransactionData"));
    }

    @Test
    public void inssSaleIsRefundedByItsSequenceNumber() throws Exception {
        Intent sale = acceptedSale("inss");
        JsonObject sent = InssStandIn.requests.get(InssStandIn.requests.size() - 1);
        assertEquals("1240", sent.get("Amount").getAsString());
        assertEquals(Settings.getLastProviderSignature(), sent.get("Signature").getAsString());

        Intent refund = payment("eft_refund.xml", null);
        refund.putExtra("TransactionData", sale.getStringExtra("TransactionData"));
        ShadowActivity pos = call(refund);
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertEquals("REFUND", pos.getResultIntent().getStringExtra("TransactionType"));
        assertEquals("ACCEPTED", pos.getResultIntent().getStringExtra("TransactionResult"));
        sent = InssStandIn.requests.get(InssStandIn.requests.size() - 1);
        assertEquals(5, sent.get("TransType").getAsInt());
        assertEquals(sale.getStringExtra("TransactionData"), sent.get("OrigSequenceNumber").getAsString());
    }

    @Test
    public void setupScreenIsAnsweredWhenItCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(ICGActions.EFT_SHOW_SETUP_SCREEN)).setup().get();
        ShadowActivity pos = shadowOf(activity);
        ShadowActivity.IntentForResult started = pos.getNextStartedActivityForResult();
        assertEquals(EftSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        pos.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        pump();
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        assertEquals(ICGActions.EFT_SHOW_SETUP_SCREEN, pos.getResultIntent().getAction());
    }

    private static void terminal(PosDeviceType type, String ip, int port) {
        EftPosDeviceSettings device = new EftPosDeviceSettings();
        device.DeviceType = type;
        device.TerminalID = "T1";
        device.DeviceIP = ip;
        device.DevicePort = port;
        device.AuthenticationCode = "AC1";
        device.WebEcrTerminalInternalID = "17";
        device.IsDefault = true;
        List<EftPosDeviceSettings> devices = new ArrayList<>();
        devices.add(device);
        Settings.setEftPosDevicesSettings(devices);
        Settings.saveSettings();
    }

    /** A SALE of eft_sale.xml (12.40) on the terminal of stubs/settings/eft-<type>.properties, accepted: its answer. */
    private static Intent acceptedSale(String type) throws Exception {
        StartApp.preload("stubs/settings/eft-" + type + ".properties");
        ShadowActivity pos = call(payment("eft_sale.xml", "1240"));
        assertEquals(Activity.RESULT_OK, pos.getResultCode());
        Intent result = pos.getResultIntent();
        assertEquals("SALE", result.getStringExtra("TransactionType"));
        assertEquals("ACCEPTED", result.getStringExtra("TransactionResult"));
        assertEquals("1240", result.getStringExtra("Amount")); // in cents, whatever the terminal is sent
        return result;
    }

    /** The body of the last request a stand-in kept as "path body", which must be on this path. */
    private static JsonObject last(List<String> requests, String path) {
        String request = requests.get(requests.size() - 1);
        assertTrue(request, request.startsWith(path + " "));
        return JsonParser.parseString(request.substring(path.length() + 1)).getAsJsonObject();
    }

    private static Intent payment(String documentOrFile, String amount) throws Exception {
        Intent intent = new Intent(ICGActions.EFT_TRANSACTION);
        intent.putExtra(HioposDocumentReader.EXTRA_EFT_DOCUMENT_XML, documentOrFile.endsWith(".xml") ? document(documentOrFile) : documentOrFile);
        if (amount != null) {
            intent.putExtra("Amount", amount);
            intent.putExtra("TipAmount", "000");
        }
        return intent;
    }

    private static Intent icg(String request) {
        Intent intent = new Intent(ICGActions.EFT_ICG_TRANSACTION);
        intent.putExtra(HioposDocumentReader.EXTRA_EFT_DOCUMENT_XML, request);
        return intent;
    }

    private static String document(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/documents/" + name).toPath()), StandardCharsets.UTF_8);
    }

    /** Sends the intent to MainActivity, plays the payment app it starts, and waits for the answer. */
    private static ShadowActivity call(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity pos = shadowOf(activity);
        long end = System.currentTimeMillis() + 60_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            pump();
            ShadowActivity.IntentForResult forResult = pos.getNextStartedActivityForResult();
            Intent started = forResult != null ? forResult.intent : pos.getNextStartedActivity();
            lastStarted = started != null ? started : lastStarted;
            if (forResult != null && forResult.requestCode >= 0) {
                pos.receiveResult(started, Activity.RESULT_OK, PaymentAppsStandIn.answer(started, forResult.requestCode));
            } else if (started != null && "vivapayclient".equals(started.getScheme())) {
                Robolectric.buildActivity(URLResponseActivity.class, new Intent(Intent.ACTION_VIEW, PaymentAppsStandIn.vivaCallback(started))).setup();
            }
        }
        assertTrue("no answer", activity.isFinishing());
        return pos;
    }

    private static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
