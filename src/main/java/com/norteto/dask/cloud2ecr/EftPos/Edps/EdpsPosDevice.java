package com.norteto.dask.cloud2ecr.EftPos.Edps;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends JSON over one raw TCP socket. Messages have no length prefix or delimiter, so retrieveData
 * judges the end of a reply by read timing.
 */
public class EdpsPosDevice implements IPosDevice {

    private EftPosDeviceSettings settings;

    // TCP client and streams used for communication with the EDPS device
    private Socket tcpClient;
    private OutputStream outputStream;
    private InputStream inputStream;

    private Gson gson = new Gson();

    public EdpsPosDevice(EftPosDeviceSettings settings) {
        this.settings = settings;
    }

    // Initialize the TCP connection and streams for communication with the EDPS device
    private void Initialize() {
        try {
            // Check if the TCP client is already initialized and connected
            if (tcpClient != null && tcpClient.isConnected() && !tcpClient.isClosed() && outputStream != null && inputStream != null) {
                return; // Already initialized
            }

            // If not, create a new TCP client and connect to the EDPS device
            tcpClient = new Socket();
            tcpClient.connect(new InetSocketAddress(settings.DeviceIP, settings.DevicePort));

            // Get the input and output streams for communication
            outputStream = tcpClient.getOutputStream();
            inputStream = tcpClient.getInputStream();

        } catch (IOException e) {
            // Callers get an unchecked RuntimeException. The Greek text says the terminal cannot
            // be reached, followed by the socket error.
            throw new RuntimeException("Αδυναμία επικοινωνίας με το τερματικό: " + e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Pair the EDPS device with the application
    public String pair() {
        // Returns the reply's tid. An empty reply, or one without tid, throws instead of returning
        // null.
        Initialize();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("msgType", "PairingRequest");
        // Same value as providerId in Sale and Refund requests.
        jsonObject.addProperty("isProvider", "019");
        send(gson.toJson(jsonObject));
        String jsonString = retrieveData();
        return JsonParser.parseString(jsonString).getAsJsonObject().get("tid").getAsString();
    }

    // Send data to the EDPS device
    private void send(String data) {
        // Writes raw UTF-8 with no terminator. Write errors are logged, the connection is closed
        // and an unchecked RuntimeException is thrown.
        try {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            AppLogger.error("Error sending data to EDPS device: " + e.getMessage());
            e.printStackTrace();
            closeConnection();
            throw new RuntimeException("Error sending data to EDPS device: " + e.getMessage());
        }
    }

    // Close the TCP connection so that the next call reconnects
    private void closeConnection() {
        try {
            if (tcpClient != null) {
                tcpClient.close();
            }
        } catch (IOException ignored) {
        }
        tcpClient = null;
    }

    // Retrieve data from the EDPS device
    private String retrieveData() {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        // 600 polls of 200 ms allow up to 120 s for the first byte. If nothing arrives, an empty
        // string is returned.
        int timeout = 600;

        try {
            //Wait for incoming data
            while (inputStream.available() == 0 && timeout-- > 0) {
                TimeUnit.MILLISECONDS.sleep(200);
            }

            // Read the incoming data
            do {
                while (inputStream.available() > 0) {
                    bytesRead = inputStream.read(buffer);
                    if (bytesRead > 0) {
                        response.write(buffer, 0, bytesRead);
                    }
                }
                // Wait a little for additional data
                TimeUnit.MILLISECONDS.sleep(100);
            } while (inputStream.available() > 0);

        } catch (Exception e) {
            // On interruption or I/O error, whatever was read so far is returned, possibly empty.
            AppLogger.error("Error retrieving data from EDPS device: " + e.getMessage());
            e.printStackTrace();
        }

        if (response.size() == 0) {
            closeConnection();
        }
        return new String(response.toByteArray(), StandardCharsets.UTF_8);
    }

    // Map EDPS error codes to human-readable messages
    private String getErrorMessageFromResponseCode(String responseCode) {
        // A null code throws NullPointerException from the string switch. Code 91 falls to the
        // default text, although Sale and Refund treat it as approved.
        return switch (responseCode) {
            case "00" -> "Transaction approved";
            case "05" -> "GENERIC ERROR";
            case "57" -> "TXN NOT PERMITTED";
            case "58" -> "TXN VALIDATION FAILED";
            case "59" -> "TXN SIGNED AMOUNT ERROR";
            case "60" -> "TXN SIGNATURE EXISTS";
            case "61" -> "TXN ECRREFNO INVALID";
            case "62" -> "TXN SYNC REQUIRED";
            case "63" -> "PAIRING REQUIRED";
            case "64" -> "TXN TIP EXCEEDS AMOUNT";
            case "76" -> "TXN NOT FOUND";
            case "P1" -> "PRINTER FAILURE";
            case "C1" -> "CARD NOT ENTERED";
            case "C2" -> "CARD DECLINED";
            case "C3" -> "CARD EXPIRED";
            case "C4" -> "TXN ABORTED";
            case "Z1" -> "HOST CONNECT FAILED";
            case "Z2" -> "HOST CONNECT TIMEOUT";
            case "Z3" -> "HOST REPLY TIMEOUT";
            case "Z7" -> "ICC REJECTED ARPC";
            case "Z9" -> "BATCH EMPTY";
            case "BZ" -> "TERMINAL BUSY";
            case "ZE" -> "HOST COMM FAILED";
            default -> "Unknown error: " + responseCode;
        };
    }

    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        // Always null, not an empty list. The same holds for the two methods below.
        return null;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String transactionId) throws Exception {
        return null;
    }

    // Get available terminals
    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }

    // Process a sale transaction
    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {
        Initialize();
        EDPSSAleRequest tcpRequest = new EDPSSAleRequest();
        // Commas, dots and minus signs are removed to get minor units: "12,50" → 1250, "1.234,56"
        // → 123456, "-5,00" → 500. Any other character, or a value above 2147483647, makes
        // parseInt throw NumberFormatException.
        tcpRequest.amount = Integer.parseInt(request.Amount.replace(",", "").replace(".", "").replace("-", ""));
        tcpRequest.msgType = "TransactionRequest";
        tcpRequest.ecrRefNo = request.HioposTransactionId;
        tcpRequest.txnType = String.valueOf(TxnType.Sale.getValue());

        // set tip amount if applicable, otherwise set to 0
        if (request.TipAmount != null &&
                !request.TipAmount.isEmpty() &&
                !request.TipAmount.equals("000")) {
            // Null, empty and "000" all mean no tip. Any other value is stripped the same way as
            // Amount.
            tcpRequest.tipAmount = Integer.parseInt(request.TipAmount.replace(",", "").replace(".", "").replace("-", ""));
        } else {
            tcpRequest.tipAmount = 0;
        }

        tcpRequest.installments = "00";
        tcpRequest.cashier = "CASHIER";

        // If the settings specify to print a receipt, set lpr to "T" (true) to have the EFT device print a receipt at the end of the transaction.
        // Otherwise, set lpr to "F" (false) to not print a receipt.
        if (settings.PrintReceipt) {
            tcpRequest.lpr = "T";
        } else {
            tcpRequest.lpr = "F";
        }

        // Same value as isProvider in pair().
        tcpRequest.providerId = "019";
        tcpRequest.input = request.ProviderClearText;
        tcpRequest.signature = request.ProviderSignature;

        // Convert the request to JSON and send it to the EDPS device
        String jsonToSend = gson.toJson(tcpRequest);
        send(jsonToSend);

        // Retrieve the response from the EDPS device
        String responseJson = retrieveData();


        // retrieveData never returns null, so empty means a timeout or read error. It is raised as
        // a checked IOException.
        if (responseJson == null || responseJson.isEmpty()) {
            throw new IOException("No response received from the EDPS device.");
        }

        try {
            // A reply without txn, or a txn without rc, throws NullPointerException here and ends
            // up in the fallback below.
            EDPSSaleResponse response = gson.fromJson(responseJson, EDPSSaleResponse.class);

            // Both rc "00" and "91" count as approved.
            PosTransactionResponse result = new PosTransactionResponse();

            // Check if the transaction was approved or declined
            if (response.txn.rc.equals("00") || response.txn.rc.equals("91")) {
                result.IsApproved = true;

                result.TransactionData = response.txn.batchNo;
                result.TransactionId = response.ecrRefNo;
                result.AuthCode = response.txn.authId;
                result.CardType = response.txn.cardType;
                result.CardNumber = response.txn.cardNo;
                result.BatchNumber = response.txn.batchNo;
                result.TerminalId = response.tid;
                // The reply's ts is not copied, so Date is always empty.
                result.Date = "";

                // Amounts arrive in minor units: a finalAmount of 1250 becomes 12.5, formatted by
                // el-GR currency rules with a comma decimal separator.
                Locale locale = new Locale("el", "GR");
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

                result.Amount = currencyFormatter.format(response.txn.finalAmount / 100.0);

                result.TipAmount = currencyFormatter.format(response.txn.tipAmount / 100.0);

                // The prefix "tr1;" is followed by the device transactionId. A missing id gives
                // "tr1;null".
                result.AadeTransactionId = "tr1" + ';' + response.txn.transactionId;
            } else {
                result.IsApproved = false;
                var errorMessage = getErrorMessageFromResponseCode(response.txn.rc);
                result.Message = "Edps Pos Device Error: " + errorMessage;
            }

            return result;
        } catch (Exception e) {
            // Try to parse as JSON and extract rc if json parsing to EDPSSaleResponse fails
            try {
                // Fallback for replies that don't fit EDPSSaleResponse: read a top-level rc with
                // org.json.
                JSONObject jsonObject = new JSONObject(responseJson);
                if (jsonObject.has("rc")) {
                    String rc = jsonObject.getString("rc");
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.IsApproved = false;
                    result.Message = "Edps Pos Device Error: " + getErrorMessageFromResponseCode(rc);

                    return result;
                } else {
                    // Without rc, the raw reply text becomes the message.
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.IsApproved = false;
                    result.Message = "Edps Pos Device Error: " + responseJson;

                    return result;
                }
            } catch (Exception jsonException) {
                // If that also fails, return the parsing error
                return new PosTransactionResponse() {{
                    // Reached when the reply is not valid JSON, for example when it is cut off
                    // mid-object. Double-brace init makes an anonymous subclass of
                    // PosTransactionResponse.
                    IsApproved = false;
                    Message = "Edps Pos Device Error: " + jsonException.getMessage();
                }};
            }
        }


    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {
        Initialize();
        EDPSSAleRequest tcpRequest = new EDPSSAleRequest();
        // Same flow as Sale except for txnType. The minus sign is stripped, so the amount sent is
        // never negative and only the type marks a refund.
        tcpRequest.amount = Integer.parseInt(request.Amount.replace(",", "").replace(".", "").replace("-", ""));
        tcpRequest.msgType = "TransactionRequest";
        tcpRequest.ecrRefNo = request.HioposTransactionId;
        tcpRequest.txnType = String.valueOf(TxnType.Refund.getValue());

        // set tip amount if applicable, otherwise set to 0
        if (request.TipAmount != null &&
                !request.TipAmount.isEmpty() &&
                !request.TipAmount.equals("000")) {
            tcpRequest.tipAmount = Integer.parseInt(request.TipAmount.replace(",", "").replace(".", "").replace("-", ""));
        } else {
            tcpRequest.tipAmount = 0;
        }

        tcpRequest.installments = "00";

        tcpRequest.cashier = "CASHIER";

        // If the settings specify to print a receipt, set lpr to "T" (true) to have the EFT device print a receipt at the end of the transaction.
        // Otherwise, set lpr to "F" (false) to not print a receipt.
        if (settings.PrintReceipt) {
            tcpRequest.lpr = "T";
        } else {
            tcpRequest.lpr = "F";
        }

        tcpRequest.providerId = "019";
        tcpRequest.input = request.ProviderClearText;
        tcpRequest.signature = request.ProviderSignature;

        // Convert the request to JSON and send it to the EDPS device
        String jsonToSend = gson.toJson(tcpRequest);
        send(jsonToSend);

        // Retrieve the response from the EDPS device
        String responseJson = retrieveData();


        if (responseJson == null || responseJson.isEmpty()) {
            throw new IOException("No response received from the EDPS device.");
        }

        try {
            EDPSSaleResponse response = gson.fromJson(responseJson, EDPSSaleResponse.class);
            PosTransactionResponse result = new PosTransactionResponse();

            // Check if the transaction was approved or declined
            if (response.txn.rc.equals("00") || response.txn.rc.equals("91")) {
                result.IsApproved = true;

                result.TransactionData = response.txn.batchNo;
                result.TransactionId = response.ecrRefNo;
                result.AuthCode = response.txn.authId;
                result.CardType = response.txn.cardType;
                result.CardNumber = response.txn.cardNo;
                result.BatchNumber = response.txn.batchNo;
                result.TerminalId = response.tid;
                result.Date = "";

                Locale locale = new Locale("el", "GR");
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

                result.Amount = currencyFormatter.format(response.txn.finalAmount / 100.0);

                result.TipAmount = currencyFormatter.format(response.txn.tipAmount / 100.0);

                result.AadeTransactionId = "tr1" + ';' + response.txn.transactionId;
            } else {
                result.IsApproved = false;
                var errorMessage = getErrorMessageFromResponseCode(response.txn.rc);
                result.Message = "Edps Pos Device Error: " + errorMessage;
            }

            return result;
        } catch (Exception e) {
            // Try to parse as JSON and extract rc if json parsing to EDPSSaleResponse fails
            try {
                JSONObject jsonObject = new JSONObject(responseJson);
                if (jsonObject.has("rc")) {
                    String rc = jsonObject.getString("rc");
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.IsApproved = false;
                    result.Message = "Edps Pos Device Error: " + getErrorMessageFromResponseCode(rc);

                    return result;
                } else {
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.IsApproved = false;
                    result.Message = "Edps Pos Device Error: " + responseJson;

                    return result;
                }
            } catch (Exception jsonException) {
                // If that also fails, return the parsing error
                return new PosTransactionResponse() {{
                    IsApproved = false;
                    Message = "Edps Pos Device Error: " + jsonException.getMessage();
                }};
            }
        }
    }
}
