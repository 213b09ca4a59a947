/*
 * Stand-in for the payment apps the app starts by intent (the host side plays them in tests and in
 * the start command): Worldline (request code 110), Epay SoftPOS (210), NBG/Mellon SoftPOS (310),
 * EDPS (410) and Viva (VIEW vivapayclient://pay/v1?...). Each answer is built from what the app
 * sent (amount, tip, uid, signature): answer(...) gives the result Intent for startActivityForResult,
 * vivaCallback(...) the mycallbackscheme://result link Viva opens. The amount
 * WebEcrStandIn.DECLINED_AMOUNT cents is declined.
 */
package stubs;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class PaymentAppsStandIn {
    private static final AtomicLong sequence = new AtomicLong(600000);

    private PaymentAppsStandIn() {
    }

    /** The result data the app started with this request code answers with. */
    public static Intent answer(Intent started, int requestCode) {
        // Every amount except WebEcrStandIn.DECLINED_AMOUNT cents is approved, with no card read.
        // The card number, card type and most merchant and terminal ids are the same in every
        // answer, unlike a real payment app, which reports the card actually presented.
        long n = sequence.incrementAndGet();
        Intent result = new Intent();
        switch (requestCode) {
            case 110: {
                int amount = cents(started.getStringExtra("Amount"));
                boolean approved = amount != WebEcrStandIn.DECLINED_AMOUNT;
                result.putExtra("Result", approved ? "APPROVED" : "DECLINED");
                result.putExtra("Amount", String.valueOf(amount));
                result.putExtra("TipAmount", started.getStringExtra("TipAmount"));
                result.putExtra("AuthCode", approved ? String.format("%06d", n % 1000000) : "");
                result.putExtra("Rrn", String.format("%012d", n));
                result.putExtra("TransactionId", "WL" + n);
                result.putExtra("AadeTransactionId", "tr1;" + started.getStringExtra("Tid") + ";" + n + ";" + amount);
                result.putExtra("Tid", started.getStringExtra("Tid"));
                result.putExtra("CardNumber", "411111******1111");
                result.putExtra("CardType", "VISA");
                result.putExtra("TransactionDate", now());
                result.putExtra("Token", "wl-" + started.getStringExtra("Username") + "-" + n);
                if (!approved) {
                    result.putExtra("ErrorMessage", "Η συναλλαγή απορρίφθηκε");
                }
                break;
            }
            case 210: {
                JsonObject configuration = JsonParser.parseString(
                        started.getStringExtra("gr.epayworldwide.softpos.CONFIGURATION")).getAsJsonObject();
                JsonObject request = JsonParser.parseString(configuration.get("payload").getAsString()).getAsJsonObject();
                JsonObject data = request.getAsJsonObject("data");
                JsonObject extras = JsonParser.parseString(data.get("extras").getAsString()).getAsJsonObject();
                int amount = cents(data.get("amount").getAsString());
                boolean approved = amount != WebEcrStandIn.DECLINED_AMOUNT;
                JsonObject transaction = new JsonObject();
                transaction.addProperty("operation", request.get("operation").getAsString());
                transaction.addProperty("status", approved ? 1 : 2);
                transaction.addProperty("action_code", approved ? 0 : 51);
                transaction.addProperty("message", approved ? "APPROVED" : "DECLINED");
                transaction.addProperty("amount", amount / 100.0);
                transaction.addProperty("tip_amount", data.has("tip") && !data.get("tip").isJsonNull()
                        ? Double.parseDouble(data.get("tip").getAsString()) : 0);
                transaction.addProperty("card_type", "VISA");
                transaction.addProperty("card", "411111******1111");
                transaction.addProperty("currency", "EUR");
                transaction.addProperty("auth_code", approved ? String.format("%06d", n % 1000000) : "");
                transaction.addProperty("stan", String.valueOf(n));
                transaction.addProperty("retrieval_reference_number", String.format("%012d", n));
                transaction.addProperty("tid", extras.get("tid").getAsString());
                transaction.addProperty("transaction_key", "EP" + n);
                transaction.addProperty("add_date", now());
                transaction.addProperty("aadeTransactionId", "tr1;" + extras.get("tid").getAsString() + ";" + n + ";" + amount);
                JsonObject body = new JsonObject();
                body.add("transaction", transaction);
                body.addProperty("mid", "EPAYMID");
                body.addProperty("tid", extras.get("tid").getAsString());
                JsonObject payload = new JsonObject();
                payload.addProperty("resultCode", approved ? 0 : 1);
                payload.add("responseBody", body);
                JsonObject root = new JsonObject();
                root.addProperty("payload", payload.toString());
                root.addProperty("signature", extras.get("signature").getAsString());
                result.putExtra("gr.epayworldwide.softpos.RESULT", root.toString());
                break;
            }
            case 310: {
                String request = started.getStringExtra("Uri");
                Uri uri = Uri.parse(request);
                String amount = uri.getQueryParameter("Amount");
                boolean approved = Math.round(Double.parseDouble(amount) * 100) != WebEcrStandIn.DECLINED_AMOUNT;
                String response = "nbgpaytxn://response?Result=" + (approved ? "1" : "2") + "&error=0"
                        + "&Amount=" + amount + "&TipAmount=" + uri.getQueryParameter("TipAmount")
                        + "&TransactionId=NBG" + n + "&uid=" + uri.getQueryParameter("uid");
                result.putExtra("ResponseUri", response);
                result.putExtra("Uri", request);
                break;
            }
            case 410: {
                JsonObject request = JsonParser.parseString(started.getStringExtra("gr.edps.nbgtom.REQUEST")).getAsJsonObject();
                JsonObject requestData = request.getAsJsonObject("data");
                // a refund names only the original transaction: its amount is the signed one (field 3)
                boolean refund = requestData.get("transaction").isJsonNull();
                int amount = refund ? cents(requestData.getAsJsonObject("aade").getAsJsonObject("provider").get("input").getAsString().split(";")[3])
                        : requestData.getAsJsonObject("transaction").get("amount").getAsInt();
                int tip = refund ? 0 : requestData.getAsJsonObject("transaction").get("tip").getAsInt();
                boolean approved = amount != WebEcrStandIn.DECLINED_AMOUNT;
                JsonObject txData = new JsonObject();
                txData.addProperty("type", request.get("operation").getAsString());
                txData.addProperty("amount", amount);
                txData.addProperty("tip", tip);
                txData.addProperty("totalAmount", amount + tip);
                txData.addProperty("batchNo", 1);
                txData.addProperty("sequenceNo", n);
                txData.addProperty("referenceNo", String.format("%012d", n));
                txData.addProperty("authorizationCode", String.format("%06d", n % 1000000));
                txData.addProperty("acquirerSignature", "EDPS;" + n + ";" + amount);
                JsonObject card = new JsonObject();
                card.addProperty("type", "VISA");
                card.addProperty("captureType", "CONTACTLESS");
                card.addProperty("cardNumber", "411111******1111");
                JsonObject merchant = new JsonObject();
                merchant.addProperty("mid", "EDPSMID");
                merchant.addProperty("tid", "EDPSTID");
                merchant.addProperty("merchantName", "STAND-IN");
                JsonObject data = new JsonObject();
                data.addProperty("transactionId", "ED" + n);
                data.add("transactionData", txData);
                data.add("merchantData", merchant);
                data.add("cardData", card);
                data.addProperty("createdTime", System.currentTimeMillis());
                JsonObject response = new JsonObject();
                response.addProperty("result", approved ? "0" : "1");
                response.addProperty("operation", request.get("operation").getAsString());
                response.addProperty("version", 1);
                response.add("data", data);
                result.putExtra("gr.edps.nbgtom.RESPONSE", response.toString());
                break;
            }
            default:
                throw new IllegalArgumentException("no payment app answers request code " + requestCode);
        }
        return result;
    }

    /** The callback link the Viva app opens after the payment started with this VIEW intent. */
    public static Uri vivaCallback(Intent started) {
        Uri request = started.getData();
        long n = sequence.incrementAndGet();
        // a cancel names only the original reference: its amount is the signed one (field 3)
        String amount = request.getQueryParameter("amount") != null ? request.getQueryParameter("amount")
                : String.valueOf(cents(request.getQueryParameter("aadeProviderSignatureData").split(";")[3]));
        String tip = request.getQueryParameter("tipAmount");
        boolean approved = Integer.parseInt(amount) != WebEcrStandIn.DECLINED_AMOUNT;
        StringBuilder link = new StringBuilder(request.getQueryParameter("callback"))
                .append("?action=").append(request.getQueryParameter("action"))
                .append("&status=").append(approved ? "success" : "fail");
        if (approved) {
            link.append("&amount=").append(amount);
            if (tip != null) {
                link.append("&tipAmount=").append(tip);
            }
            link.append("&transactionId=").append("VW").append(n)
                    .append("&referenceNumber=").append(n)
                    .append("&rrn=").append(String.format("%012d", n))
                    .append("&tid=").append("VIVA").append(n % 1000)
                    .append("&authorisationCode=").append(String.format("%06d", n % 1000000))
                    .append("&verificationMethod=NONE&accountNumber=411111******1111&cardType=VISA")
                    .append("&transactionDate=").append(encode(now()))
                    .append("&paymentMethod=CONTACTLESS&aid=A0000000031010&installments=0")
                    .append("&orderCode=").append(9000000000L + n)
                    .append("&shortOrderCode=").append(n)
                    .append("&merchantApproved=true&transactionTypeId=5&message=APPROVED")
                    .append("&aadeTransactionId=").append(String.format("%03d%012d%d", n % 1000, n, Integer.parseInt(amount)));
        } else {
            link.append("&message=").append(encode("Η συναλλαγή απορρίφθηκε"));
        }
        return Uri.parse(link.toString());
    }

    /** Cents of an amount sent either as cents ("1250") or with decimals ("12.50"). */
    private static int cents(String amount) {
        return amount.contains(".") || amount.contains(",")
                ? (int) Math.round(Double.parseDouble(amount.replace(',', '.')) * 100) : Integer.parseInt(amount);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
