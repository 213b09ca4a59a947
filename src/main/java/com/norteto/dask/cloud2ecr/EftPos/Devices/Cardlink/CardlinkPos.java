/*
 * Drives a card terminal over a TCP socket for sales and refunds. Sale and Refund each call
 * Connect, which opens a new socket to the configured IP and port and waits for the first
 * length-prefixed message; that message is kept as the connection response. The request is then
 * built from the transaction's provider text and amounts and sent as one string. The reply is read
 * with receiveMessage, parsed into SaleResponce and copied into a PosTransactionResponse. The
 * socket, its streams and the connection response are instance fields shared by these calls, and
 * each transaction's finally block closes the socket.
 */
package com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink;

import android.util.Log;

import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CardlinkPos implements IPosDevice {

    private EftPosDeviceSettings posDeviceSettings;
    private InputStream _inputStream;
    private OutputStream _outputStream;
    private Socket _socket;
    /**
     * Set by Connect from the first message that is not a keepalive; Sale and Refund put its
     * SessionID into the request.
     */
    private CardlinkConnectionResponce _connectionResponce;
    /**
     * Public, and left holding the last parsed reply after Sale or Refund returns; each
     * transaction replaces it.
     */
    public CardlinkSaleResponce SaleResponce = null;
    /**
     * Only stores the settings; no network traffic happens until Connect.
     */
    public CardlinkPos(EftPosDeviceSettings posDeviceSettings) throws Exception {
        this.posDeviceSettings = posDeviceSettings;
    }
    /**
     * Writes the whole string with the platform default charset and adds no length prefix or
     * terminator, so any framing must already be in the caller's string.
     */
    private void SendMessage(String message) throws Exception {
        _outputStream.write(message.getBytes());
    }
    /**
     * Polls the stream and returns the first chunk that is not a keepalive, or an empty string if
     * nothing arrives in time.
     */
    private String ReceiveMessage() throws Exception {
        String message = "";

        // About three minutes of one-second polls; a keepalive resets the counter, so the wait
        // starts over.
        for (int retry = 0; retry <= 180; retry++) {
            if (_inputStream.available() > 0) { // Υπάρχουν δεδομένα στο stream

                // Takes only what has arrived so far, up to the socket's receive buffer size; no
                // length prefix is checked here.
                byte[] dataBuffer = new byte[_socket.getReceiveBufferSize()];
                int totalBytes = _inputStream.read(dataBuffer);

                byte[] actualData = new byte[totalBytes];
                System.arraycopy(dataBuffer, 0, actualData, 0, totalBytes);

                message = new String(actualData);
                Log.e("e", message);

                // Chunks that begin with either prefix count as keepalives: they are discarded and
                // the retry count is reset.
                if (message.startsWith("0027") || message.startsWith("0018")) {
                    message = "";
                    retry = 0;
                }

                if (message != "") {

                    break;
                }
            }
            Thread.sleep(1000); // Αναμονή 1 δευτερολέπτου πριν τον επόμενο έλεγχο
        }

        return message;
    }



    /**
     * Reads framed messages until one that is not a keepalive arrives or i milliseconds pass. Each
     * frame is four ASCII decimal digits giving the body length, then that many bytes, and only
     * the body is returned; "0005hello" gives msgLen 5 and returns "hello". When the deadline
     * passes it throws SocketTimeoutException, which is how Connect, Sale and Refund stop waiting.
     */
    private String receiveMessage(int i) throws IOException {
        // A finite socket timeout makes each blocking read return within 5 s, so the deadline
        // loop gets to re-check the clock. An existing non-zero timeout is left as it is.
        if (_socket.getSoTimeout() == 0) { _socket.setSoTimeout(5000); }

        // DataInputStream adds no buffer of its own, so no bytes are held back in this wrapper
        // between calls.
        DataInputStream dis = new DataInputStream(_inputStream);
        long endTime = System.currentTimeMillis() + i; // ms

        while (System.currentTimeMillis() < endTime) {
            try {
                // Διάβασε τα 4 bytes του μήκους
                byte[] lenBytes = new byte[4];
                readFullyUntil(dis, lenBytes, endTime);

                String lenStr = new String(lenBytes, StandardCharsets.US_ASCII);
                // Four bytes that are not all digits are dropped, and the next four bytes are read
                // as a new prefix; the dropped bytes are not put back.
                if (!lenStr.matches("\\d{4}")) continue;

                int msgLen = Integer.parseInt(lenStr);
                // keepalive = μόνο μήκος χωρίς σώμα:
                if (msgLen <= 0) continue;

                // Διάβασε ΑΚΡΙΒΩΣ msgLen bytes (χωρίς +4)
                byte[] payload = new byte[msgLen];
                readFullyUntil(dis, payload, endTime);
                String message = new String(payload);

                Log.d("Cardlink", "RX (" + msgLen + "): " + message);

                // Αγνόησε ΟΛΑ τα keepalive (ακόμα κι αν έχουν σώμα "|810|01|")
                if (msgLen > 2 && !isKeepAlive(message)) {
                    return message;
                }
                // keepalive -> απλώς ξαναδιάβασε
            } catch (SocketTimeoutException ignore) {
                // συνέχισε να διαβάζεις μέχρι το deadline
            }
        }

        throw new SocketTimeoutException("Timed out waiting for full Cardlink message");
    }

    /**
     * Fills buf completely and keeps the offset across socket timeouts, so a slow frame is not
     * lost. It rethrows a timeout only at or past endTime. End of stream raises EOFException,
     * which receiveMessage does not catch.
     */
    private void readFullyUntil(InputStream in, byte[] buf, long endTime) throws IOException {
        int off = 0;
        while (off < buf.length) {
            try {
                int n = in.read(buf, off, buf.length - off);
                if (n == -1) throw new EOFException();
                off += n;
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() >= endTime) throw e;
            }
        }
    }


    /**
     * Looks at the body, without its length prefix, for either prefix at the start or the
     * "|810|01|" marker anywhere in it.
     */
    private boolean isKeepAlive(String m) {
        return m.startsWith("0027") || m.startsWith("0018") || m.contains("|810|01|");
    }

    /**
     * Unlike receiveMessage, this treats the four-digit prefix as the length of the whole frame,
     * prefix included, and returns prefix plus body. For example, "0010" makes it wait for 6 more
     * bytes. It polls available() every 50 ms for up to 180 s and returns null instead of throwing
     * when time runs out.
     */
    private String receiveCardlinkMessage() throws Exception {
        long startWait = System.currentTimeMillis();

        while (System.currentTimeMillis() - startWait < 180_000) {
            if (_inputStream.available() < 4) {
                sleepShort();
                continue;
            }

            // Read 4-byte length
            byte[] lenBytes = readExactly(_inputStream, 4);
            String lenHex = new String(lenBytes, StandardCharsets.US_ASCII);

            int messageLength;
            try {
                messageLength = Integer.parseInt(lenHex);
            } catch (NumberFormatException ex) {
                // An unparsable prefix is logged, and its four bytes are gone from the stream.
                System.err.println("Λάθος μήκος μηνύματος: " + lenHex);
                continue;
            }

            // Wait for the rest
            long waitStart = System.currentTimeMillis();
            // The wait for the body is capped at 10 s per frame, separate from the overall 180 s
            // limit.
            while (_inputStream.available() < messageLength - 4 && System.currentTimeMillis() - waitStart < 10_000) {
                sleepShort();
            }

            if (_inputStream.available() >= messageLength - 4) {
                byte[] bodyBytes = readExactly(_inputStream, messageLength - 4);
                String full = lenHex + new String(bodyBytes, StandardCharsets.US_ASCII);

                // Ignore keepalive
                if (full.startsWith("0027") || full.startsWith("0018") || full.contains("|810|01|030")) {
                    continue;
                }

                return full;
            }

            sleepShort();
        }

        return null;
    }
    /**
     * Blocks until len bytes have been read. Unlike readFullyUntil it has no deadline, and end of
     * stream becomes a plain Exception.
     */
    private byte[] readExactly(InputStream in, int len) throws Exception {
        byte[] data = new byte[len];
        int offset = 0;
        while (offset < len) {
            int read = in.read(data, offset, len - offset);
            if (read == -1) throw new Exception("Unexpected end of stream");
            offset += read;
        }
        return data;
    }

    /**
     * Restores the interrupt flag instead of clearing it, so the thread stays marked as
     * interrupted for its caller.
     */
    private void sleepShort() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Replaces any existing socket, then blocks for up to 180 s for the terminal's first message,
     * which becomes the connection response. A timeout or stream error propagates as an exception.
     * Sale and Refund call Connect before their try block, so such a failure reaches their callers
     * as an exception rather than as a result object.
     */
    public boolean Connect() throws Exception {
        if (_socket != null) { _socket.close(); }
        _socket = new Socket(this.posDeviceSettings.DeviceIP, this.posDeviceSettings.DevicePort);
        _inputStream = _socket.getInputStream();
        _outputStream = _socket.getOutputStream();

            _connectionResponce = new CardlinkConnectionResponce(receiveMessage(180_000));
            // MessageType is overwritten after parsing, so the "810" checks in Sale and Refund see
            // this value whatever the parser set.
            _connectionResponce.MessageType = "810";

        AppLogger.debug("Cardlink Connection Responce: " + _connectionResponce.toString());
        // Returns true for any socket built by the constructor above, even if the peer has closed
        // it since.
        return _socket.isConnected();
    }

    /**
     * Requires an earlier Connect; otherwise the stream fields are null.
     */
    public void Disconnect() throws Exception {
        _outputStream.close();
        _inputStream.close();
        _socket.close();
    }

    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest posTransaction) throws Exception {
        PosTransactionResponse result = new PosTransactionResponse();
        result.IsApproved = false;

        if (!Connect() || _connectionResponce.MessageType == null || !_connectionResponce.MessageType.equals("810")) {
            return result;
        }

        try {
            CardlinkProviderData cardlinkProviderData = new CardlinkProviderData();
            // Fields 0, 2, 3, 4, 5 and 6 of the split text are used, and field 1 is skipped. Fewer
            // than seven fields, or non-integer values in fields 3 to 6, throw into the catch
            // below, which returns an unapproved result with the exception message.
            String[] parts = posTransaction.ProviderClearText.split(";");

            cardlinkProviderData.SignatureTimestamp = parts[2];
            cardlinkProviderData.ProviderId = "19";
            cardlinkProviderData.Uid = parts[0];
            cardlinkProviderData.VatAmount = Integer.valueOf(parts[3]);
            cardlinkProviderData.TotalAmount = Integer.valueOf(parts[5]);
            cardlinkProviderData.Signature = posTransaction.ProviderSignature;
            cardlinkProviderData.NetAmount = Integer.valueOf(parts[4]);
            cardlinkProviderData.Mark = posTransaction.Mark;
            cardlinkProviderData.PayableAmount = Integer.valueOf(parts[6]);

            // Amount arrives in minor units with no separator, and a dot goes before the last two
            // digits: "1250" becomes "12.50" and "05" becomes ".05". A string shorter than two
            // characters throws and ends in the catch.
            String formattedAmount = posTransaction.Amount.substring(0, posTransaction.Amount.length() - 2)
                    + "."
                    + posTransaction.Amount.substring(posTransaction.Amount.length() - 2);

            String formattedTip = posTransaction.TipAmount.substring(0, posTransaction.TipAmount.length() - 2)
                    + "."
                    + posTransaction.TipAmount.substring(posTransaction.TipAmount.length() - 2);

            // Sale passes "00" here, where Refund passes the original TransactionData and "02";
            // the session ID comes from the connection response.
            CardlinkSaleRequest saleRequest = new CardlinkSaleRequest(
                    _connectionResponce.SessionID,
                    formattedAmount,
                    cardlinkProviderData,
                    posTransaction.NetAmount,
                    posTransaction.VatAmount,
                    posTransaction.TotalAmount,
                    posTransaction.TerminalId,
                    "00",
                    formattedTip);

            String saleRequestMessage = saleRequest.toString();
            AppLogger.debug("Cardlink Sale Request: " + saleRequestMessage);

            SendMessage(saleRequestMessage);
            // Allows 200 s for the reply; a timeout ends in the catch with the timeout's message.
            String responseMessage = receiveMessage(200_000);

            AppLogger.debug("Cardlink Sale Response: " + responseMessage);

            SaleResponce = new CardlinkSaleResponce(responseMessage);

            // Only "00" approves. Any other code is turned into text by getErrorMessageFromCode,
            // and no card data is copied.
            if (SaleResponce.ResponceCode.equals("00")) {
                result.IsApproved = true;
                result.TransactionData = SaleResponce.ReferenceNumber;
                result.AadeTransactionId = SaleResponce.AadeTransactionID;

                // An ID without a tr1 or tr2 prefix gets "tr2;" in front, so "ABC" becomes
                // "tr2;ABC".
                if (!result.AadeTransactionId.startsWith("tr1") && !result.AadeTransactionId.startsWith("tr2")) {
                    result.AadeTransactionId = "tr2;" + result.AadeTransactionId;
                }

                // Removes both dots and commas to give minor units, so "12.50" or "12,50" becomes
                // "1250".
                result.Amount = SaleResponce.Amount.replace(".", "").replace(",", "");
                if (SaleResponce.TipAmount != null && !SaleResponce.TipAmount.isEmpty()) {
                    result.TipAmount = SaleResponce.TipAmount.replace(".", "").replace(",", "");
                }
                result.BatchNumber = SaleResponce.BatchNumber;
                result.TerminalId = SaleResponce.Tid;
                result.Rrn = SaleResponce.Rrn;
                result.CardNumber = SaleResponce.CardNumber;
                result.CardType = SaleResponce.CardType;
                result.AuthCode = SaleResponce.AuthorizationCode;
                result.Exp = SaleResponce.ExpiryDate;
                result.MerchantId = SaleResponce.Mid;
                result.ResponceCodeMessage = SaleResponce.ResponceCodeMessage;
                // The date comes from this device's clock when the reply is processed, not from
                // the terminal's reply.
                result.TransactionDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
                result.Aid = SaleResponce.Rrn;
                result.TC = SaleResponce.TransactionID;
            } else {
                result.IsApproved = false;
                result.Message = "Απάντηση από POS: \n" + getErrorMessageFromCode(SaleResponce.ResponceCode);
            }

            AppLogger.debug("Cardlink Sale Response", result);

        } catch (Exception ex) {
            // Sale reports failures in Message; Refund uses ResponceCodeMessage instead.
            result.Message = ex.getMessage();

            AppLogger.error("Cardlink Sale Error", ex);

            result.IsApproved = false;
        } finally {
            // Runs after every path through the try, so each sale opens and closes its own
            // connection, and the next Connect opens a new one.
            _socket.close();
        }

        return result;
    }

    /**
     * Follows the same flow as Sale: connect, build the request from the provider text, send, wait
     * 200 s, parse. The request and parsing mode differ, and all reply fields are filled before
     * approval is decided.
     */
    @Override
    public PosTransactionResponse Refund(PosTransactionRequest posTransaction) throws Exception {
        PosTransactionResponse result = new PosTransactionResponse();
        result.IsApproved = false;

        if (!Connect() || _connectionResponce.MessageType == null || !_connectionResponce.MessageType.equals("810")) {
            return result;
        }

        try {
            CardlinkProviderData cardlinkProviderData = new CardlinkProviderData();
            String[] splitData = posTransaction.ProviderClearText.split(";");

            cardlinkProviderData.SignatureTimestamp = splitData[2];
            cardlinkProviderData.ProviderId = "19";
            cardlinkProviderData.Uid = splitData[0];
            cardlinkProviderData.VatAmount = Integer.valueOf(splitData[3]);
            cardlinkProviderData.TotalAmount = Integer.valueOf(splitData[5]);
            cardlinkProviderData.Signature = posTransaction.ProviderSignature;
            cardlinkProviderData.NetAmount = Integer.valueOf(splitData[4]);
            cardlinkProviderData.Mark = posTransaction.Mark;
            cardlinkProviderData.PayableAmount = Integer.valueOf(splitData[6]);

            String amount = posTransaction.Amount.substring(0, posTransaction.Amount.length() - 2) + "." +
                    posTransaction.Amount.substring(posTransaction.Amount.length() - 2);
            String tipAmount = posTransaction.TipAmount.substring(0, posTransaction.TipAmount.length() - 2) + "." +
                    posTransaction.TipAmount.substring(posTransaction.TipAmount.length() - 2);

            // This constructor also takes the original TransactionData, and "02" in place of
            // Sale's "00".
            CardlinkSaleRequest saleRequest = new CardlinkSaleRequest(
                    _connectionResponce.SessionID,
                    amount,
                    cardlinkProviderData,
                    posTransaction.NetAmount,
                    posTransaction.VatAmount,
                    posTransaction.TotalAmount,
                    posTransaction.TerminalId,
                    posTransaction.TransactionData,
                    "02",
                    tipAmount);

            String saleRequestMessage = saleRequest.toString();
            SendMessage(saleRequestMessage);
            String responseMessage = receiveMessage(200_000);

            // The true argument selects the parser's refund mode. Every field is copied before the
            // approval check, so a declined refund still returns the parsed card data. The tip
            // amount is sent but not copied back.
            SaleResponce = new CardlinkSaleResponce(responseMessage, true);
            result.TransactionData = SaleResponce.ReferenceNumber;
            result.AadeTransactionId = SaleResponce.AadeTransactionID;
            if (!result.AadeTransactionId.startsWith("tr1") && !result.AadeTransactionId.startsWith("tr2")) {
                result.AadeTransactionId = "tr2;" + result.AadeTransactionId;
            }
            result.Amount = SaleResponce.Amount.replace(".", "").replace(",", "");
            result.BatchNumber = SaleResponce.BatchNumber;
            result.TerminalId = SaleResponce.Tid;
            result.Rrn = SaleResponce.Rrn;
            result.CardNumber = SaleResponce.CardNumber;
            result.CardType = SaleResponce.CardType;
            result.AuthCode = SaleResponce.AuthorizationCode;
            result.Exp = SaleResponce.ExpiryDate;
            result.MerchantId = SaleResponce.Mid;
            result.ResponceCodeMessage = SaleResponce.ResponceCodeMessage;
            result.TransactionDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
            result.Aid = SaleResponce.Rrn;
            result.TC = SaleResponce.TransactionID;

            if (SaleResponce.ResponceCode.equals("00")) {
                result.IsApproved = true;
            } else {
                result.IsApproved = false;
            }

        } catch (Exception ex) {
            result.ResponceCodeMessage = ex.getMessage();
            Log.e("e", ex.getMessage());
            result.IsApproved = false;
        } finally {
            _socket.close();
        }

        return result;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String providerTerminalId) throws Exception {
        return null;
    }


    /**
     * Maps the terminal's response code to the text shown to the user. "51" and "DC" share one
     * text, and any unlisted code is returned after a generic prefix. A null code makes the switch
     * throw NullPointerException.
     */
    private String getErrorMessageFromCode(String errorCode) {
        switch (errorCode) {
            case "CL":
                return "Η σύνδεση χάθηκε"; // Connection Lost
            case "IC":
                return "Μη έγκυρο νόμισμα"; // Incorrect Currency
            case "CE":
                return "Σφάλμα επικοινωνίας (Άλλο)"; // Communication Error (Other)
            case "51":
                return "Η συναλλαγή απορρίφθηκε";
            case "DC":
                return "Η συναλλαγή απορρίφθηκε"; // Declined Transaction
            case "LC":
                return "Απώλεια παρόχου Cardlink (Σφάλμα επικοινωνίας)"; // Lack of Cardlink connection
            case "TO":
                return "Λήξη χρόνου (Σφάλμα επικοινωνίας)"; // Timeout Error
            case "WC":
                return "Λάθος κάρτα (Χρησιμοποιείται άκυρη κάρτα για ακύρωση)"; // Wrong Card
            case "UC":
                return "Ο χρήστης ακύρωσε τη συναλλαγή"; // User Cancelled
            case "RC":
                return "Παρουσιάστηκε σφάλμα κατά την ανάγνωση της κάρτας chip ή η κάρτα αφαιρέθηκε πριν από την εκτέλεση ολόκληρου του ελέγχου chip." ; // Card Removed
            case "CC":
                return "Η συναλλαγή ακυρώθηκε απο τον ταμία"; // Cancelled by Cashier
            case "XC":
                return "Η συναλλαγή εγκρίνεται, ωστόσο εμφανίζεται σφάλμα EMV στη 2η Γενιά AC, δημιουργείται αυτόματη αντιστροφή (EMV)"; // Reversal cause EMV error
            case "ND":
                return "Η συναλλαγή δεν παραδόθηκε στο τερματικό"; // No Delivery
            case "WP":
                return "Λάθος παράμετρος"; // Wrong Parameter
            case "SE":
                return "Σφάλμα σύνταξης στο αίτημα";
            case "IE":
                return "Εσωτερικό σφάλμα POS"; // Error Internal
            case "ID":
                return "Μη έγκυρα δεδομένα συναλλαγής"; // Invalid Data
            case "UD":
                return "Μη υποστηριζόμενη κάρτα"; // Unsupported Card
            case "EC":
                return "Ληγμένη Κάρτα";
            case "VT":
                return "Η συναλλαγή έχει ήδη ακυρωθεί"; // Voided Transaction
            case "NT":
                return "Δεν βρέθηκε συναλλαγή στο ημερολόγιο για την παροχή κωδικού λεπτομερειών συναλλαγής";
            case "EA":
                return "Άγνωστος κωδικός εξουσιοδότησης";
            case "UN":
                return "Σφάλμα – Λάθος συναλλαγή";
            case "NA":
                return "Host Not Available"; // NA Host not Available
            case "IS":
                return "Invalid Sequence Number"; // IS Invalid Sequence Number
            case "IB":
                return "Invalid Batch Number"; // IB Invalid Batch Number
            case "IN":
                return "Μη έγκυρη εντολή";
            case "IM":
                return "nvalid MAC received from host";
            case "JF":
                return "Ημερολόγιο Πλήρες – Πρέπει να πραγματοποιηθεί κλείσιμο πακέτου.";
            default:
                return "Άγνωστο σφάλμα: " + errorCode;
        }
    }

    /**
     * Turns null into an empty string and returns any other value unchanged.
     */
    private String ensureValidString(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * No terminal list is given for this device, and null is returned, as in GetPreloaded and
     * GetPreloadedTransaction; callers must handle null.
     */
    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }


}
