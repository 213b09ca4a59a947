/*
 * Drives a fiscal signing device over a raw TCP socket, sending slash-separated text commands
 * encoded as cp1253 and parsing slash-separated replies whose first field is a status code. The
 * sale, void and order-slip flows each follow the same path: open the connection, send a "{/"
 * header with the shop and customer tax ids, series, number and per-rate amounts, stream the
 * cleaned document text in "@/" chunks of at most 500 characters, close with "}", and build
 * SignResult and QrResult from fields of the closing reply. A header reply of "14" triggers a Z
 * report and a resend of the header, and a chunk or close reply not starting with "00" is turned
 * into ErrorMessage through GetErrorMessage. The socket, its streams and the completed and
 * connected flags are instance state shared by every call, including the worker threads started by
 * GetSerialNumber and GetZReport.
 */
package com.norteto.dask.cloud2ecr.Ecr.Signbox;

import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import com.norteto.dask.cloud2ecr.Ecr.Ecr;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Customer;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentTax;
import com.norteto.dask.cloud2ecr.ICG.entities.Shop;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

public class Rbs101B extends Ecr {
    /**
     * Written by the worker thread in GetSerialNumber and read after join, so it holds the serial
     * number from the latest call, or null.
     */
    public String ReceivedMessage;
    /**
     * TCP port of the device, taken from the constructor's portRate argument.
     */
    private int _port;
    /**
     * Starts unconnected; OpenConnection swaps in a fresh Socket between failed attempts, so each
     * retry connects a new instance.
     */
    private Socket _socket = new Socket();
    /**
     * Host of the device, taken from the constructor's portName argument.
     */
    private String _ipAddress;
    /**
     * Set by OpenConnection from the connected socket; SendCommand writes here, so OpenConnection
     * has to run before any command.
     */
    private OutputStream _outStream;
    /**
     * Set together with _outStream; SendCommand polls it for replies.
     */
    private InputStream _inStream;
    /**
     * Outcome of the latest operation, returned by the sale methods and by GetZReport, whose
     * worker thread writes it before join returns.
     */
    private boolean completed;
    /**
     * Set true by a successful connect and false after the third failed attempt; MakeSale reads it
     * to choose the out-of-order fallback.
     */
    private boolean connected;

    /**
     * The base-class port settings are reused as network settings: a call such as ("host", 9100,
     * false, false) connects to host on port 9100.
     */
    public Rbs101B(String portName, int portRate, boolean outOfOrder, boolean outOfOrderInCaseOfError) {
        super(portName, portRate, outOfOrder, outOfOrderInCaseOfError);
        _ipAddress = portName;
        _port = portRate;
    }

    /**
     * Makes up to three attempts and never throws. If the socket is already connected, or
     * OutOfOrder is set, the first pass breaks without doing anything, so repeated calls reuse the
     * open socket. Each connect waits at most 5000 ms; after a failure other than the third it
     * sleeps 50 ms and builds a new Socket, and after the third it clears completed and connected
     * and sets ErrorMessage for the caller to report.
     */
    @Override
    public void OpenConnection() {
        for (int i = 1; i <= 3; i++) {
            try {
                if (!(_socket.isConnected()) && !(OutOfOrder)) {
                    InetSocketAddress socketAddress = new InetSocketAddress(_ipAddress,  _port);
                    _socket.connect(socketAddress, 5000);
                    // Streams are taken only after connect succeeds, so a failed attempt leaves
                    // any previous stream references in place.
                    _outStream = _socket.getOutputStream();
                    _inStream = _socket.getInputStream();
                    connected = true;
                }
                // Reached after a successful connect or when nothing needed doing, and ends the
                // retry loop.
                break;
            } catch (Exception ex) {
                // On the last attempt the failure is recorded rather than retried; callers detect
                // it through connected or through a null reply.
                if (i == 3) {
                    ex.printStackTrace();
                    completed = false;
                    connected = false;
                    ErrorMessage = "Πρόβλημα επικοινωνίας με τον φορολογικό μηχανισμό!";
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A socket whose connect failed is not reused; the next attempt works on this
                    // fresh instance.
                    _socket = new Socket();
                }
            }
        }
    }


    /**
     * Sends one command and returns the first reply chunk, or null. It writes the cp1253 bytes,
     * waits 100 ms, then polls available() up to 50 times at 100 ms intervals, giving the device
     * about 5.1 seconds to start answering. Any exception, including a null stream before the
     * first connect, is caught and yields null, which the header step of each flow treats as a
     * communication failure.
     */
    private String SendCommand(String data){
        byte[] byteData;
        byteData = data.getBytes(Charset.forName("cp1253"));
        String receivedMessage = null;
        try {
            _outStream.write(byteData, 0, byteData.length);
            int tries = 50;
            Thread.sleep(100);
            while (tries != 0) {
                // Only bytes already buffered are read, so the reply is whatever has arrived at
                // the first non-empty poll.
                if (_inStream.available() > 0) {
                    int bytesAvailable = _inStream.available();
                    byte[] buffer = new byte[bytesAvailable];
                    _inStream.read(buffer, 0, bytesAvailable);
                    // Decoded with the platform default charset.
                    receivedMessage = new String(buffer, 0, bytesAvailable);
                    // Zeroing tries ends the loop after this single read.
                    tries = 0;
                } else {
                    tries--;
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return receivedMessage;
    }

    /**
     * The exchange runs on a separate thread because Android forbids network I/O on the main
     * thread. join() still blocks the caller, and it makes ReceivedMessage as written by the
     * worker visible here. The serial number is the fourth "/" field of the reply to "a/". If
     * there is no reply, null is returned.
     */
    public String GetSerialNumber() throws Exception {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                OpenConnection();
                String message = SendCommand("a/");
                if (message == null) {
                    ReceivedMessage = null;
                    return;
                }
                // For a reply such as "a/b/c/d/e", index 3 is "d"; with fewer than four fields the
                // index throws inside the worker, which ends it and leaves ReceivedMessage
                // unchanged for the caller.
                String[] splitted = message.split("/");
                ReceivedMessage = splitted[3];
            }
        });
        thread.start();
        thread.join();
        return ReceivedMessage;
    }

    /**
     * Blocks the calling thread until a debugger attaches, logging and sleeping one second per
     * check; it does not return otherwise.
     */
    private void waitForDebuger() {
        while (!Debug.isDebuggerConnected()) {
            try {
                Log.d("get ver", "Waiting for debugger");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Signs a sale as document type 173. The document is designed before the try, so
     * DesignDocument errors reach the caller uncaught, while everything after is caught and
     * reported as false with the exception message. In out-of-order mode, or when the connection
     * failed and OutOfOrderInCaseOfError is set, it returns true with the out-of-order text from
     * Settings as SignResult and an empty QrResult. Otherwise it runs the header, chunked body and
     * close steps, then sends "$/0".
     */
    @Override
    public boolean MakeSale(Document parentDocument, int discount, int factor,
                            int factorDif, String fbl, String printer) throws InterruptedException, IOException {
        DocumentDesigner designer = new DocumentDesigner();
        String doc = designer.DesignDocument(parentDocument);
        String rawDoc = designer.CleanDocumentString;
        String payload = "";
        try {
            // Cleared here so that a successful sale does not carry an earlier call's message.
            ErrorMessage = "";
            if (OutOfOrder) {
                SignResult = Settings.getOutOfOrderMessage();
                QrResult = "";
                completed = true;
                return true;
            }
            OpenConnection();
            // Without OutOfOrderInCaseOfError a failed connection falls through to the header
            // step, where a null reply ends the sale as a communication error.
            if (!connected && OutOfOrderInCaseOfError) {
                SignResult = Settings.getOutOfOrderMessage();
                QrResult = "";
                ErrorMessage = "Connection error.";
                completed = true;
                return true;
            }
            String orderMessages = new String();
            DocumentHeader header = parentDocument.getHeader();
            Shop shop = header.getShop();
            Customer customer = header.getCustomer();
            List<DocumentTax> taxes = parentDocument.getTaxes();
            // Sum tax bases and amounts per VAT rate
            double six = 0, thirteen = 0, twentyFour = 0, thirtySix = 0, zero = 0;
            double sixVat = 0, thirteenVat = 0, twentyFourVat = 0, thirtySixVat = 0;
            // Only rates 0, 6, 13, 24 and 36 are counted; any other percentage is skipped, and
            // rate 0 adds its base but no VAT. With 24% base 10.00 and amount 2.40 plus 6% base
            // 5.00 and amount 0.30, twentyFour is 10.0, twentyFourVat 2.4, six 5.0 and sixVat 0.3.
            for (DocumentTax t : taxes) {
                if (t.percentage == 6) {
                    six += t.taxBase.doubleValue();
                    sixVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 13) {
                    thirteen += t.taxBase.doubleValue();
                    thirteenVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 24) {
                    twentyFour += t.taxBase.doubleValue();
                    twentyFourVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 36) {
                    thirtySix += t.taxBase.doubleValue();
                    thirtySixVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 0) {
                    zero += t.taxBase.doubleValue();
                }


            }
            // Gross total of every counted base and VAT amount; the example above gives 10.0 + 5.0
            // + 2.4 + 0.3 = 17.70.
            double total = six + thirteen + twentyFour + thirtySix + zero + sixVat + thirteenVat + twentyFourVat + thirtySixVat;
            String customerVatNumber = customer.fiscalId;
            // A missing customer tax id becomes an empty field, so the "/" field positions of the
            // payload stay the same.
            if (customerVatNumber == null) {
                customerVatNumber = "";
            }
            // Field order: shop id, customer id, an empty field, 173, series, number, bases at 6,
            // 13, 24, 36 and 0 percent, VAT at 6, 13, 24 and 36 percent, total, then 0.
            // String.format follows the default locale, which may use a comma, hence the replace:
            // the example becomes ".../5.00/0.00/10.00/0.00/0.00/0.30/0.00/2.40/0.00/17.70/0".
            payload = shop.fiscalId + "/" + customerVatNumber + "//173/" +
                    header.serie + "/" + header.number + "/" +
                    (String.format("%.2f", six)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirteen)).replace(",", ".") + "/" +
                    (String.format("%.2f", twentyFour)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirtySix)).replace(",", ".") + "/" +
                    (String.format("%.2f", zero)).replace(",", ".") + "/" +
                    (String.format("%.2f", sixVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirteenVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", twentyFourVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirtySixVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", total)).replace(",", ".") + "/" + "0";

            //Send Start Parastatiko
            String startParastatiko = SendCommand("{/" + payload);
            // Null means the send failed or nothing arrived within SendCommand's polling window.
            if (startParastatiko == null) {
                completed = false;
                ErrorMessage = "Πρόβλημα επικοινωνίας με τον φορολογικό";
                return completed;
            }
            if ((startParastatiko.split("/")[0]).equals("14")) // ZREPORT NEEDED
            {
                // GetZReport runs on its own thread over the same socket and waits for it, so the
                // header resend below starts only after the report reply.
                GetZReport();
                SendCommand("{/" + payload);
            }
            // A body of up to 500 characters, empty included, goes in one "@/" command; longer
            // text goes in 500-character slices. For 1234 characters the loop sends [0,500),
            // [500,1000) and then the 234-character remainder through substring(lastCut).
            if (rawDoc.length() <= 500) {
                String printString = SendCommand("@/" + rawDoc);
                // A null reply makes split throw, and the catch below turns that into a failed
                // sale.
                String[] printResult = printString.split("/");
                // Any status other than "00" aborts before "}", so the device never receives the
                // close for this document.
                if (!(printResult[0].equals("00"))) {
                    completed = false;
                    ErrorMessage = GetErrorMessage(printResult[0]);
                    return completed;
                }
            } else {
                String temp;
                int size = rawDoc.length();
                int lastCut = 0;
                while (size != 0) {
                    if (size > 500) {
                        temp = rawDoc.substring(lastCut, lastCut + 500);
                        lastCut += 500;
                        size = size - 500;
                    } else {
                        temp = rawDoc.substring(lastCut);
                        // The loop ends because size is 0; lastCut is not read again.
                        lastCut = 0;
                        size = 0;
                    }
                    String printString = SendCommand("@/" + temp);
                    String[] printResult = printString.split("/");
                    if (!(printResult[0].equals("00"))) {
                        completed = false;
                        ErrorMessage = GetErrorMessage(printResult[0]);
                        return completed;
                    }
                }
            }
            // The reply to the close command carries the fields that make up the signature and the
            // QR data.
            String finalParastatiko = SendCommand("}");
            String[] finalParastatikoResult = finalParastatiko.split("/");
            if (!(finalParastatikoResult[0].equals("00"))) {
                completed = false;
                ErrorMessage = GetErrorMessage(finalParastatikoResult[0]);
                return completed;
            }
            finalParastatikoResult = finalParastatiko.split("/");
            StringBuilder sb = new StringBuilder();
            // SignResult joins with spaces: field 7, the sixth and seventh ";" subfields of field
            // 8 (the seventh padded to 8 digits), field 5 without its first two characters
            // followed directly by field 6, and field 9. A reply with fewer fields throws and is
            // reported as failure.
            sb.append(finalParastatikoResult[7] + " ");
            String[] splitted = finalParastatikoResult[8].split(";");
            sb.append(splitted[5] + " ");
            sb.append(PadZeros(splitted[6]) + " ");
            sb.append(finalParastatikoResult[5].substring(2) + finalParastatikoResult[6] + " ");
            sb.append(finalParastatikoResult[9]);
            // "$*40" takes the first 40 characters of the sign text and "$*37" the rest from index
            // 41, dropping the character at index 40; a sign text shorter than 41 characters
            // throws here, so the sale fails after the device has already closed the document.
            String printableDocument = doc.replace("<SP1>", "").replace("$*40", sb.toString().substring(0, 40)).replace("$*37", sb.toString().substring(41));
            SignResult = sb.toString();
            // The reply to "$/0" is not inspected.
            SendCommand("$/0");
            // CloseConnection has an empty body, so the socket stays open for the next operation.
            CloseConnection();

            // fbl prefix, then field 9, the padded seventh subfield and the 23rd and 21st ";"
            // subfields of field 8; missing subfields throw before completed is set.
            QrResult = fbl + finalParastatikoResult[9] + PadZeros(splitted[6]) + splitted[22] + splitted[20];
            completed = true;
        } catch (Exception ex) {
            completed = false; // Exception catched
            ErrorMessage = ex.getMessage();
        }
        return completed;
    }


    /**
     * Signs a void as document type 175 with the same header, body and close steps as MakeSale,
     * with these differences: it sends "^" first, pauses 100 ms before each later command, uses a
     * fixed out-of-order text, has no OutOfOrderInCaseOfError fallback and does not clear
     * ErrorMessage at the start, so a successful void can keep an earlier message.
     */
    @Override
    public boolean VoidSale(Document parentDocument, int discount, int factor,
                            int factorDif, String fbl, String printer) throws InterruptedException, IOException {
        DocumentDesigner designer = new DocumentDesigner();
        String doc = designer.DesignVoidDocument(parentDocument);
        String rawString = designer.CleanDocumentString;
        String payload = "";
        try {
            if (OutOfOrder) {
                SignResult = "ΧΩΡΙΣ ΣΗΜΑΝΣΗ ΛΟΓΩ ΒΛΑΒΗΣ.";
                QrResult = "";
                completed = true;
                return true;
            }
            // A failed connect is not checked here; it surfaces as a null reply to the header.
            OpenConnection();
            String orderMessages = new String();
            DocumentHeader header = parentDocument.getHeader();
            Shop shop = header.getShop();
            Customer customer = header.getCustomer();
            List<DocumentTax> taxes = parentDocument.getTaxes();
            // Sum tax bases and amounts per VAT rate
            double six = 0, thirteen = 0, twentyFour = 0, thirtySix = 0, zero = 0;
            double sixVat = 0, thirteenVat = 0, twentyFourVat = 0, thirtySixVat = 0;
            // Same per-rate summing as MakeSale: unlisted rates are skipped and rate 0 adds only
            // its base.
            for (DocumentTax t : taxes) {
                if (t.percentage == 6) {
                    six += t.taxBase.doubleValue();
                    sixVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 13) {
                    thirteen += t.taxBase.doubleValue();
                    thirteenVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 24) {
                    twentyFour += t.taxBase.doubleValue();
                    twentyFourVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 36) {
                    thirtySix += t.taxBase.doubleValue();
                    thirtySixVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 0) {
                    zero += t.taxBase.doubleValue();
                }


            }
            double total = six + thirteen + twentyFour + thirtySix + zero + sixVat + thirteenVat + twentyFourVat + thirtySixVat;
            String customerVatNumber = customer.fiscalId;
            if (customerVatNumber == null) {
                customerVatNumber = "";
            }
            // Same field layout as the sale payload, with 175 in the fourth field.
            payload = shop.fiscalId + "/" + customerVatNumber + "//175/" +
                    header.serie + "/" + header.number + "/" +
                    (String.format("%.2f", six)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirteen)).replace(",", ".") + "/" +
                    (String.format("%.2f", twentyFour)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirtySix)).replace(",", ".") + "/" +
                    (String.format("%.2f", zero)).replace(",", ".") + "/" +
                    (String.format("%.2f", sixVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirteenVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", twentyFourVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", thirtySixVat)).replace(",", ".") + "/" +
                    (String.format("%.2f", total)).replace(",", ".") + "/" + "0";

            // Its reply is ignored; the pause after it separates it from the header.
            SendCommand("^");
            //Send Start Parastatiko
            Thread.sleep(100);
            String startParastatiko = SendCommand("{/" + payload);
            if (startParastatiko == null) {
                completed = false;
                ErrorMessage = "Πρόβλημα με τον φορολογικό μηχανισμό!";
                return completed;
            }
            if ((startParastatiko.split("/")[0]).equals("14")) // ZREPORT NEEDED
            {
                // The header resend waits for GetZReport's thread to finish and for a further 100
                // ms.
                GetZReport();
                Thread.sleep(100);
                SendCommand("{/" + payload);
            }
            // Chunking matches MakeSale: one command up to 500 characters, otherwise 500-character
            // slices plus the remainder, each needing a "00" reply.
            if (rawString.length() <= 500) {
                Thread.sleep(100);
                String string0 = SendCommand("@/" + rawString);
                String[] result0 = string0.split("/");
                if (!(result0[0].equals("00"))) {
                    completed = false;
                    ErrorMessage = GetErrorMessage(result0[0]);
                    return completed;
                }
            } else {
                String temp1;
                int oldSize1 = rawString.length();
                int lastCut1 = 0;
                while (oldSize1 != 0) {
                    if (oldSize1 > 500) {
                        temp1 = rawString.substring(lastCut1, lastCut1 + 500);
                        lastCut1 += 500;
                        oldSize1 = oldSize1 - 500;
                    } else {
                        temp1 = rawString.substring(lastCut1);
                        lastCut1 = 0;
                        oldSize1 = 0;
                    }
                    // The 100 ms pause comes before each chunk, so a body of 1234 characters
                    // spends 300 ms on pauses in this loop alone.
                    Thread.sleep(100);
                    String string1 = SendCommand("@/" + temp1);
                    String[] result1 = string1.split("/");
                    if (!(result1[0].equals("00"))) {
                        completed = false;
                        ErrorMessage = GetErrorMessage(result1[0]);
                        return completed;
                    }

                }
            }

            Thread.sleep(100);
            // A null reply makes the split below throw, and the catch reports the void as failed.
            String finalParastatiko = SendCommand("}");
            String[] finalParastatikoResult = finalParastatiko.split("/");

            if (!(finalParastatikoResult[0].equals("00"))) {
                completed = false;
                ErrorMessage = GetErrorMessage(finalParastatikoResult[0]);
                return completed;
            }
            finalParastatikoResult = finalParastatiko.split("/");
            StringBuilder sb = new StringBuilder();
            sb.append(finalParastatikoResult[7] + " ");
            String[] splitted = finalParastatikoResult[8].split(";");
            sb.append(splitted[5] + " ");
            sb.append(PadZeros(splitted[6]) + " ");
            sb.append(finalParastatikoResult[5].substring(2) + finalParastatikoResult[6] + " ");
            sb.append(finalParastatikoResult[9]);
            // Built the same way as in MakeSale and equally needs a sign text of at least 41
            // characters.
            String printableDocument = doc.replace("<SP1>", "").replace("$*40", sb.toString().substring(0, 40)).replace("$*37", sb.toString().substring(41));
            SignResult = sb.toString();
            Thread.sleep(100);
            SendCommand("$/0");
            CloseConnection();

            // Same QR string layout as MakeSale.
            QrResult = fbl + finalParastatikoResult[9] + PadZeros(splitted[6]) + splitted[22] + splitted[20];
            completed = true;

        } catch (Exception ex) {
            completed = false; // Exception catched
            ErrorMessage = ex.getMessage();
        }
        return completed;
    }


    /**
     * Signs an order slip as document type 188 and is the only flow that prints: after "$/0" it
     * sends the designed document and a QR code of the same data as QrResult to the printer on
     * port 9100. The header carries "0.00" in every amount field regardless of the document's
     * taxes. Like VoidSale it sends "^" first, has no OutOfOrderInCaseOfError fallback and keeps
     * any earlier ErrorMessage, but it has no pauses between commands.
     */
    @Override
    public boolean MakeDeltioParagelias(Document parentDocument, int discount, int factor,
                                        int factorDif, String fbl, String printer) throws InterruptedException, IOException {
        DocumentDesigner designer = new DocumentDesigner();

        String doc = designer.DesignDeltioParageliasDocument(parentDocument);
        String rawDoc = designer.CleanDocumentString;
        String payload = "";
        try {
            if (OutOfOrder) {
                SignResult = "ΧΩΡΙΣ ΣΗΜΑΝΣΗ ΛΟΓΩ ΒΛΑΒΗΣ.";
                QrResult = "";
                completed = true;
                return true;
            }
            OpenConnection();
            String orderMessages = new String();
            DocumentHeader header = parentDocument.getHeader();
            Shop shop = header.getShop();
            Customer customer = header.getCustomer();
            List<DocumentTax> taxes = parentDocument.getTaxes();
            // Sum tax bases and amounts per VAT rate
            double six = 0, thirteen = 0, twentyFour = 0, thirtySix = 0, zero = 0;
            double sixVat = 0, thirteenVat = 0, twentyFourVat = 0, thirtySixVat = 0;
            for (DocumentTax t : taxes) {
                if (t.percentage == 6) {
                    six += t.taxBase.doubleValue();
                    sixVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 13) {
                    thirteen += t.taxBase.doubleValue();
                    thirteenVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 24) {
                    twentyFour += t.taxBase.doubleValue();
                    twentyFourVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 36) {
                    thirtySix += t.taxBase.doubleValue();
                    thirtySixVat += t.taxAmount.doubleValue();
                } else if (t.percentage == 0) {
                    zero += t.taxBase.doubleValue();
                }


            }
            String customerVatNumber = customer.fiscalId;
            if (customerVatNumber == null) {
                customerVatNumber = "";
            }
            // For series A, number 15 and no customer id this gives "shopId///188/A/15/" followed
            // by ten "0.00" fields and a final "0".
            payload = shop.fiscalId + "/" + customerVatNumber + "//188/" +
                    header.serie + "/" + header.number + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0.00" + "/" +
                    "0";
            SendCommand("^");
            //Send Start Parastatiko
            String startParastatiko = SendCommand("{/" + payload);
            if (startParastatiko == null) {
                completed = false;
                ErrorMessage = "Πρόβλημα με τον φορολογικό μηχανισμό!";
                return completed;
            }
            // The header resend waits for GetZReport's thread to finish.
            if ((startParastatiko.split("/")[0]).equals("14")) // ZREPORT NEEDED
            {
                GetZReport();
                SendCommand("{/" + payload);
            }
            // Same chunking rule as the other flows: slices of 500 characters and a "00" reply
            // required for each.
            if (rawDoc.length() <= 500) {
                String string0 = SendCommand("@/" + rawDoc);
                String[] result0 = string0.split("/");
                if (!(result0[0].equals("00"))) {
                    completed = false;
                    ErrorMessage = GetErrorMessage(result0[0]);
                    return completed;
                }
            } else {
                String temp1;
                int oldSize1 = rawDoc.length();
                int lastCut1 = 0;
                while (oldSize1 != 0) {
                    if (oldSize1 > 500) {
                        temp1 = rawDoc.substring(lastCut1, lastCut1 + 500);
                        lastCut1 += 500;
                        oldSize1 = oldSize1 - 500;
                    } else {
                        temp1 = rawDoc.substring(lastCut1);
                        lastCut1 = 0;
                        oldSize1 = 0;
                    }
                    String string1 = SendCommand("@/" + temp1);
                    String[] result1 = string1.split("/");
                    if (!(result1[0].equals("00"))) {
                        completed = false;
                        ErrorMessage = GetErrorMessage(result1[0]);
                        return completed;
                    }

                }
            }
            // A null reply makes the split below throw, and the catch reports failure.
            String finalParastatiko = SendCommand("}");
            String[] finalParastatikoResult = finalParastatiko.split("/");
            if (!(finalParastatikoResult[0].equals("00"))) {
                completed = false;
                ErrorMessage = GetErrorMessage(finalParastatikoResult[0]);
                return completed;
            }
            finalParastatikoResult = finalParastatiko.split("/");
            StringBuilder sb = new StringBuilder();
            sb.append(finalParastatikoResult[7] + " ");
            String[] splitted = finalParastatikoResult[8].split(";");
            sb.append(splitted[5] + " ");
            sb.append(PadZeros(splitted[6]) + " ");
            sb.append(finalParastatikoResult[5].substring(2) + finalParastatikoResult[6] + " ");
            sb.append(finalParastatikoResult[9]);
            // The placeholders are filled as in MakeSale; the result is printed below.
            String printableDocument = doc.replace("<SP1>", "").replace("$*40", sb.toString().substring(0, 40)).replace("$*37", sb.toString().substring(41));
            SignResult = sb.toString();
            SendCommand("$/0");
            CloseConnection();

            // Printing runs after the device has closed the document, so a printer exception
            // returns false for a document that is already signed.
            PosPrinter posPrinter = new PosPrinter();
            posPrinter.PrintString(printableDocument, printer, 9100);
            posPrinter.PrintQrCode(fbl + finalParastatikoResult[9] + PadZeros(splitted[6]) + splitted[22] + splitted[20], printer, 9100);
            // The same string printed as the QR code above.
            QrResult = fbl + finalParastatikoResult[9] + PadZeros(splitted[6]) + splitted[22] + splitted[20];
            completed = true;

        } catch (Exception ex) {
            completed = false; // Exception catched
            ErrorMessage = ex.getMessage();
        }

        return completed;
    }

    /**
     * Left-pads with zeros to eight characters: "1234" becomes "00001234", and strings of eight or
     * more characters come back unchanged. A null argument throws.
     */
    private String PadZeros(String num) {
        StringBuilder sb = new StringBuilder();
        if (num.length() >= 8) {
            return num;
        } else {
            for (int i = 0; i < 8 - num.length(); i++) {
                sb.append("0");
            }
            sb.append(num);
        }
        return sb.toString();
    }

    /**
     * store_len_1 and store_len_2 split the data length into low and high bytes, 300 giving 44 and
     * 1. The single length byte at index 7 is cast from the byte count, so counts above 255 wrap,
     * 300 giving 44.
     */
    private String print_sii_Qr_code(String data, int size) {

        int store_len_1 = data.length() % 256;
        int store_len_2 = data.length() / 256;

        byte[] quality_command = new byte[]{(byte) 0x12, (byte) 0x3b, (byte) size};
        byte[] sti = data.getBytes();
        byte[] store_command = new byte[9 + sti.length];
        store_command[0] = (byte) 0x1D;
        store_command[1] = (byte) 0x70;
        store_command[2] = (byte) 0x01;
        store_command[3] = (byte) 0x02;
        store_command[4] = (byte) 0x4C;
        store_command[5] = (byte) 0x00;
        store_command[6] = (byte) 0x4D;
        store_command[7] = (byte) sti.length;
        store_command[8] = (byte) 0x00;
        System.arraycopy(sti, 0, store_command, 9, sti.length);

        return (((char) 0x1B) + "a1" + quality_command + store_command + ((char) 0x1B) + "a0");
    }

    /**
     * store_len is the data length plus 3, split into low and high bytes: 297 characters give 300,
     * stored as 44 and 1.
     */
    private String print_qr_code(String data, int size) {
        int store_len = data.length() + 3;
        byte store_len_1 = (byte) (store_len % 256);
        byte store_len_2 = (byte) (store_len / 256);
        byte[] model_command = new byte[]{(byte) 0x1D, (byte) 0x28, (byte) 0x6B,
                (byte) 0x04, (byte) 0x00, (byte) 0x31, (byte) 0x41, (byte) 0x32, (byte) 0x00};
        byte[] size_command = new byte[]{(byte) 0x1D, (byte) 0x28, (byte) 0x6B,
                (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x43, (byte) size};
        byte[] error_correction_command = new byte[]{(byte) 0x1D, (byte) 0x28, (byte) 0x6B,
                (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x45, (byte) 0x31};
        byte[] store_command = new byte[]{(byte) 0x1D, (byte) 0x28, (byte) 0x6B,
                store_len_1, store_len_2, (byte) 0x31, (byte) 0x50, (byte) 0x30};
        byte[] print_command = new byte[]{(byte) 0x1D, (byte) 0x28, (byte) 0x6B,
                (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x51, (byte) 0x30};
        return (((char) 0x1B) + "a1" + model_command + size_command + error_correction_command +
                store_command + data + print_command + ((char) 0x1B) + "a0");
    }

    /**
     * Maps the first field of a device reply to a Greek message. Codes are matched as exact
     * strings, so "0a" in lowercase and the success code "00" both fall to the default
     * unknown-error text; callers pass a status only after it failed the "00" check.
     */
    private String GetErrorMessage(String errorId) {
        String errorMsg = "Άγνωστο σφάλμα";
        switch (errorId) {
            case "01":
                errorMsg = "Λάθος πλήθος πεδίων";
                break;
            case "02":
                errorMsg = "Πεδίο πολύ μεγάλο";
                break;
            case "03":
                errorMsg = "Πεδίο πολύ μικρό";
                break;
            case "04":
                errorMsg = "Λάθος μέγεθος πεδίου";
                break;
            case "05":
                errorMsg = "Λάθος εύρος πεδίων";
                break;
            case "06":
                errorMsg = "Λάθος τύπος αιτήματος";
                break;
            case "09":
                errorMsg = "Λάθος τύπος εκτύπωσης";
                break;
            case "0A":
                errorMsg = "Δεν είναι δυνατή η εκτέλεση με ανοιχτή ημέρα";
                break;
            case "0B":
                errorMsg = "Ο προγραμματισμός της ώρας απαιτεί επέμβαση τεχνικού";
                break;
            case "0C":
                errorMsg = "Μη έγκυρη ημερομηνία ή ώρα";
                break;
            case "0D":
                errorMsg = "Δεν υπαρχουν στοιχεία κατά την διάρκεια της περιόδου";
                break;
            case "0E":
                errorMsg = "Η συσκευή είναι απασχολημένη σε άλλη εργασία";
                break;
            case "0F":
                errorMsg = "Δεν επιτρέπονται πλέον εγγραφές κεφαλίδας";
                break;
            case "10":
                errorMsg = "Δεν είναι δυνατή η εκτέλεση με ανοιχτό το μπλοκ";
                break;
            case "11":
                errorMsg = "Το μπλοκ δεν είναι ανοιχτό";
                break;
            case "12":
                errorMsg = "Λάθος ροή δεδομένων";
                break;
            case "13":
                errorMsg = "Λάθος πεδία υπογραφής";
                break;
            case "14":
                errorMsg = "Ζ Χρονικό όριο κλεισίματος";
                break;
            case "15":
                errorMsg = "Το κλείσιμο Ζ δεν βρέθηκε";
                break;
            case "16":
                errorMsg = "Λάθος καταγραφή κλεισίματος Ζ";
                break;
            case "17":
                errorMsg = "Η περιήγηση χρήστη βρίσκεται σε εξέληξη";
                break;
            case "18":
                errorMsg = "Πλήρωση ορίου ημερήσιων υπογραφών";
                break;
            case "19":
                errorMsg = "Τέλος χαρτιού! Τοποθετήστε χαρτί και πατήστε ακύρωση!";
                break;
            case "1A":
                errorMsg = "Ο εκτυπωτής βρίσκεται εκτός σύνδεσης";
                break;
            case "1B":
                errorMsg = "Η φορολογική μνήμη βρίσκεται εκτός σύνδεσης";
                break;
            case "1C":
                errorMsg = "Πρόβλημα με τον φορολογικό μηχανισμό";
                break;
            case "1D":
                errorMsg = "Η φορολογική μνήμη είναι πλήρης";
                break;
            case "1E":
                errorMsg = "Δεν υποβλήθηκαν δεδομένα για υπογραφή";
                break;
            case "1F":
                errorMsg = "Η υπογραφή δεν υπάρχει";
                break;
            case "20":
                errorMsg = "Εντοπίστηκε σφάλμα μπαταρίας";
                break;
            case "21":
                errorMsg = "Η ανάκτηση βρίσκεται σε εξέλιξη";
                break;
            case "22":
                errorMsg = "Ανάκτηση μόνο μετά την επαναφορά του CMOS";
                break;
            case "23":
                errorMsg = "Χρειάζεται προγραμματισμό η ώρα";
                break;
            case "24":
                errorMsg = "Ζ Προειδοποίηση ημερομηνίας κλεισίματος";
                break;
            case "25":
                errorMsg = "Λάθος χαρακτήρας στη ροή δεδομένων";
                break;
            default:
                errorMsg = "Άγνωστο σφάλμα";
        }
        return errorMsg;
    }

    /**
     * Returns null without contacting the device.
     */
    @Override
    public PaymentResponse GetSignatureToken(Document document, String description, String input, String output) throws InterruptedException, IOException {
        return null;
    }

    /**
     * Releases nothing, since the socket is never closed by this class.
     */
    @Override
    public void Destroy() {

    }

    /**
     * Reports success without contacting the device.
     */
    @Override
    public boolean TransferWholeTable(Document document, int fromTable, int fromRoom, int toTable, String fromWaiter, String toWaiter) throws InterruptedException, IOException {
        return true;
    }

    /**
     * Returns null without contacting the device, so callers must handle a null list.
     */
    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    /**
     * Runs on a worker thread for the same main-thread reason and joins it. The result is true
     * only when the reply to "x/2/0" starts with "00", and false in out-of-order mode. Calling
     * it inside a sale leaves the socket open, since CloseConnection does nothing.
     */
    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Out-of-order mode returns false without touching the device and leaves
                    // ErrorMessage unchanged.
                    if (OutOfOrder) {
                        completed = false;
                    } else {
                        OpenConnection();

                        String message = SendCommand("x/2/0");

                        CloseConnection();
                        // Null means no reply arrived within SendCommand's polling window.
                        if (message == null) {
                            completed = false;
                            ErrorMessage = "Πρόβλημα επικοινωνίας με τον φορολογικό μηχανισμό!";
                        } else {
                            // For a reply such as "00/..." the status is "00" and the report
                            // counts as done.
                            String zStatus = message.split("/")[0];
                            completed = zStatus.equals("00");
                            if (!completed)
                                ErrorMessage = GetErrorMessage(zStatus);
                        }
                    }
                } catch (Exception ex) {
                    completed = false; // Exception catched
                    ErrorMessage = ex.getMessage();
                }
            }
        });
        thread.start();
        thread.join();
        return completed;
    }

    /**
     * Returns false without contacting the device.
     */
    @Override
    public boolean GetXReport() throws InterruptedException, IOException { //ΔΕΝ ΥΠΑΡΧΕΙ
        return false;
    }

    /**
     * Returns false without contacting the device.
     */
    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException { //ΔΕΝ ΥΠΑΡΧΕΙ
        return false;
    }

    /**
     * Returns false without contacting the device.
     */
    @Override
    public boolean MakeSubtotal(Document parentDocument, int factor, int factorDif, int parasDelivs) throws InterruptedException, IOException { //ΔΕΝ ΥΠΑΡΧΕΙ
        return false;
    }

    /**
     * Capability map for the host app: the X report, Z report and order-ticket flags echo the
     * arguments, customer-data reading is always true and every other key is false. The keys match
     * the Intent overload below, so a change to one set needs the same change to the other.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean xReport, Boolean zReport, Boolean orderTickets) {
        HashMap<String, Object> returnHash = new HashMap<>();
        returnHash.put("canPrintSale", false);
        returnHash.put("canPrintCopy", false);
        returnHash.put("canOpenCashDrawer", false);
        returnHash.put("canDoSubTotal", false);
        returnHash.put("canPrintsSubTotal", false);
        returnHash.put("canPrintXReport", xReport);
        returnHash.put("canPrintZReport", zReport);
        returnHash.put("canRegisterCashIn", false);
        returnHash.put("canRegisterCashOut", false);
        returnHash.put("canRegisterUserLogIn", false);
        returnHash.put("canRegisterUserLogOut", false);
        returnHash.put("canPrintOrderTickets", orderTickets);
        returnHash.put("canReadCustomerData", true);
        return returnHash;
    }

    /**
     * Writes the same keys and values as the map overload into the given Intent's extras.
     */
    @Override
    public void GetBehavior(Boolean xReport, Boolean zReport, Boolean orderTickets, Intent intent) {
        intent.putExtra("canPrintSale", false);
        intent.putExtra("canPrintCopy", false);
        intent.putExtra("canOpenCashDrawer", false);
        intent.putExtra("canDoSubTotal", false);
        intent.putExtra("canPrintsSubTotal", false);
        intent.putExtra("canPrintXReport", xReport);
        intent.putExtra("canPrintZReport", zReport);
        intent.putExtra("canRegisterCashIn", false);
        intent.putExtra("canRegisterCashOut", false);
        intent.putExtra("canRegisterUserLogIn", false);
        intent.putExtra("canRegisterUserLogOut", false);
        intent.putExtra("canPrintOrderTickets", orderTickets);
        intent.putExtra("canReadCustomerData", true);
    }

    /**
     * Empty, so the socket and its streams stay open between operations and OpenConnection reuses
     * them while the socket reports itself connected.
     */
    @Override
    public void CloseConnection() {

    }

}
