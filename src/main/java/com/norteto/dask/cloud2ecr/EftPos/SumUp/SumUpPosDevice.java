/*
 * Talks to a cloud card-reader service over HTTPS with JSON bodies built and parsed through Gson.
 * Every request goes through call, which turns a 404 into null and any other error status into an
 * exception. bindReader only returns the paired reader, so the caller must store it in
 * settings.sumUpReader before Sale can run. Sale pushes a checkout to that reader and polls for
 * its transaction until it is no longer PENDING, then maps the result with toResponse. Refund
 * reuses the TransactionData that toResponse stored, which is the provider's transaction id.
 */
package com.norteto.dask.cloud2ecr.EftPos.SumUp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Cloud card reader. The ApiKey is the bearer key of the merchant account and the
 * AuthenticationCode the pairing code shown by the reader. A checkout is pushed to the bound
 * reader and its transaction is then polled by the client transaction id. Amounts are in cents.
 */
public class SumUpPosDevice implements IPosDevice {

    /**
     * Paths are appended with no leading slash, so this base must keep its trailing slash.
     */
    public static final String BASE_URL = "https://sumup.example/v0.1/";

    private EftPosDeviceSettings settings;
    private final Gson gson = new Gson();

    public SumUpPosDevice(EftPosDeviceSettings settings) {
        this.settings = settings;
    }

    /** Pairs the reader showing the settings' AuthenticationCode; null when none answers. */
    public SumUpReader bindReader() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("pairing_code", settings.AuthenticationCode);
        body.addProperty("name", settings.TerminalID);
        String raw = call("POST", "readers", body.toString());
        // A null reply here means the service answered 404, so no reader matched the pairing code.
        return raw == null ? null : gson.fromJson(raw, SumUpReader.class);
    }

    /** Unpairs the bound reader, if any. */
    public void removeReader() throws Exception {
        if (settings.sumUpReader == null)
            return;
        // A 404 also returns normally, so a reader already gone on the service side is still
        // cleared below; any other error throws first and leaves the setting in place.
        call("DELETE", "readers/" + settings.sumUpReader.id, null);
        settings.sumUpReader = null;
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {
        if (settings.sumUpReader == null)
            throw new Exception("Δεν έχει συνδεθεί τερματικό SumUp");

        JsonObject amount = new JsonObject();
        // Amount must be an integer string in minor units, e.g. "1250" is 12.50 EUR with
        // minor_unit 2; a string like "12.50" makes parseInt throw.
        amount.addProperty("value", Integer.parseInt(request.Amount));
        amount.addProperty("currency", "EUR");
        amount.addProperty("minor_unit", 2);
        SumUpAffiliate affiliate = new SumUpAffiliate();
        affiliate.foreign_transaction_id = request.DocumentUid;
        JsonObject body = new JsonObject();
        body.add("total_amount", amount);
        body.add("affiliate", gson.toJsonTree(affiliate));
        // The tip is sent only when present, and in the same minor units as the amount.
        if (request.TipAmount != null && !request.TipAmount.isEmpty())
            body.addProperty("tip_amount", Integer.parseInt(request.TipAmount));

        String raw = call("POST", "readers/" + settings.sumUpReader.id + "/checkout", body.toString());
        JsonObject checkout = gson.fromJson(raw, JsonObject.class);
        // The client_transaction_id from the checkout reply is the only key used to find the
        // transaction afterwards.
        SumUpData data = gson.fromJson(checkout.get("data"), SumUpData.class);

        // The reader finishes the checkout on its own; its transaction leaves PENDING when done.
        JsonObject transaction = null;
        // At most 180 polls with a one-second sleep between them, so the wait is at least about
        // three minutes plus request time before giving up.
        for (int i = 0; i < 180; i++) {
            String found = call("GET", "transactions?client_transaction_id="
                    + URLEncoder.encode(data.client_transaction_id, "UTF-8"), null);
            // A 404 means the transaction does not exist yet, so polling continues instead of
            // failing.
            transaction = found == null ? null : gson.fromJson(found, JsonObject.class);
            if (transaction != null && !"PENDING".equals(transaction.get("status").getAsString()))
                break;
            Thread.sleep(1000);
        }
        // After the loop, a transaction never found and one still PENDING are reported as separate
        // errors.
        if (transaction == null)
            throw new Exception("SumUp transaction not found");
        if ("PENDING".equals(transaction.get("status").getAsString()))
            throw new Exception("SumUp transaction still pending: " + transaction.get("id").getAsString());
        return toResponse(transaction, request);
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("amount", Integer.parseInt(request.Amount));
        // TransactionData is expected to hold the id that toResponse stored for the original sale.
        String raw = call("POST", "refund/" + request.TransactionData, body.toString());
        return toResponse(gson.fromJson(raw, JsonObject.class), request);
    }

    private PosTransactionResponse toResponse(JsonObject transaction, PosTransactionRequest request) {
        PosTransactionResponse response = new PosTransactionResponse();
        // Only the exact status SUCCESSFUL counts as approved; any other status, e.g. FAILED, is
        // not approved and sets Message below.
        response.IsApproved = "SUCCESSFUL".equals(transaction.get("status").getAsString());
        response.MerchantApproved = response.IsApproved;
        response.TransactionId = transaction.get("id").getAsString();
        response.ReferenceNumber = transaction.get("transaction_code").getAsString();
        // The id is copied into TransactionData so that a later Refund can address this
        // transaction.
        response.TransactionData = response.TransactionId;
        response.Amount = String.valueOf(transaction.get("amount").getAsInt());
        response.TipAmount = request.TipAmount;
        response.ProviderSignature = request.ProviderSignature;
        // The bound reader's device identifier is preferred, and settings.TerminalID is the
        // fallback when no reader is bound.
        response.TerminalId = settings.sumUpReader != null ? settings.sumUpReader.device.identifier : settings.TerminalID;
        if (transaction.has("card")) {
            SumUpCard card = gson.fromJson(transaction.get("card"), SumUpCard.class);
            // Only the last four digits are kept, e.g. "1234" becomes "****1234".
            response.CardNumber = "****" + card.last_4_digits;
            response.CardType = card.type;
        }
        if (transaction.has("events") && transaction.getAsJsonArray("events").size() > 0) {
            // Only the first event is read, and its timestamp fills both date fields.
            SumUpEvent event = gson.fromJson(transaction.getAsJsonArray("events").get(0), SumUpEvent.class);
            response.TransactionDate = event.timestamp;
            response.Date = event.timestamp;
        }
        if (!response.IsApproved)
            response.Message = "Η συναλλαγή απορρίφθηκε: " + transaction.get("status").getAsString();
        AppLogger.info("SumUp response", response);
        return response;
    }

    /** Returns the reply body, null for 404, and throws with the body on other errors. */
    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        c.setRequestMethod(method);
        // Connecting may take 15 seconds and each read 45 seconds before the call throws.
        c.setConnectTimeout(15000);
        c.setReadTimeout(45000);
        c.setRequestProperty("Authorization", "Bearer " + settings.ApiKey);
        c.setRequestProperty("Content-Type", "application/json");
        // GET and DELETE pass a null body, so no output stream is opened for them.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Status below 300 reads the normal stream and anything else the error stream, which
            // may be null and then leaves the body empty.
            InputStream is = code < 300 ? c.getInputStream() : c.getErrorStream();
            if (is != null) {
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = is.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                } finally {
                    is.close();
                }
            }
        } finally {
            c.disconnect();
        }
        String raw = out.toString("UTF-8");
        // The body is read before the status is checked, so the error path below can include it,
        // e.g. a 401 throws "SumUp: " followed by the reply.
        if (code == 404)
            return null;
        if (code >= 300)
            throw new Exception("SumUp: " + raw);
        return raw;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String id) throws Exception {
        return null;
    }

    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }
}
