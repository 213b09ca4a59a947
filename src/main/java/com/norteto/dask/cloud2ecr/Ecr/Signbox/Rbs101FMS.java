/*
 * Drives a fiscal signing device over one TCP socket, using slash-separated text commands encoded
 * as cp1253, to sign sales, voids and order slips and to run the daily Z closing. Each signing
 * method follows the same path. A DocumentDesigner renders the document as HTML and as plain text,
 * and an out-of-order shortcut may return at once. Otherwise the method opens the block with a "{"
 * command and runs GetZReport before re-opening when the first reply field is "14". It streams the
 * text in "@/" pieces of at most 500 characters, closes with "}", and builds SignResult and
 * QrResult from the fields of that closing reply. The socket, its streams, the connected and
 * completed flags and the inherited ErrorMessage, SignResult and QrResult are shared by every
 * call, so operations are expected to run one at a time.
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

/**
 * Inherits OutOfOrder, OutOfOrderInCaseOfError, ErrorMessage, SignResult and QrResult from Ecr;
 * the methods here read the two flags and write the three results that callers inspect after a
 * call returns.
 */
public class Rbs101FMS extends Ecr {

    private String _ipAddress;
    private int _port;
    /**
     * Created unconnected; OpenConnection connects it lazily and replaces it with a fresh instance
     * after each failed attempt.
     */
    private Socket _socket = new Socket();
    private InputStream _inStream;
    private OutputStream _outStream;
    /**
     * Written by the worker thread in GetSerialNumber and read after join, which makes the write
     * visible to the calling thread.
     */
    public String ReceivedMessage;
    /**
     * Set true by a successful connect and reset to false only after the third failed attempt, so
     * it can still report an earlier connection.
     */
    private boolean connected;
    /**
     * Outcome of the last operation; GetZReport's worker also writes it, so a Z closing run inside
     * MakeSale overwrites it until MakeSale sets it again.
     */
    private boolean completed;

    /**
     * Only stores the address and port; no connection is made until OpenConnection runs.
     */
    public Rbs101FMS(String IpAddress,int port, boolean OutOfOrder, boolean OutOfOrderInCaseOfError) {

        super(IpAddress,port,OutOfOrder,OutOfOrderInCaseOfError);

        _ipAddress = IpAddress;
        _port = port;
    }

    //region Connection

    public void OpenConnection() {

        // Makes up to three attempts. The loop does not break on success, but later passes skip
        // the connect because the socket then reports connected. Example: the first attempt times
        // out after 5000 ms, a 50 ms pause follows and a new socket is made, the second attempt
        // succeeds and the third pass does nothing.
        for (int i = 0; i < 3; i++) {
            try {

                // Socket.isConnected stays true once a connection was made, so an open socket is
                // reused across calls. When OutOfOrder is set, nothing is attempted and connected
                // keeps its previous value.
                if (!_socket.isConnected() && !this.OutOfOrder) {
                    InetSocketAddress add = new InetSocketAddress(_ipAddress, _port);
                    _socket.connect(add, 5000);
                    _outStream = _socket.getOutputStream();
                    _inStream = _socket.getInputStream();
                    connected = true;
                }

            } catch (Exception exc) {
                // Only the last failure records the error, a Greek message about trouble reaching
                // the fiscal device; earlier failures only retry.
                if (i == 2) {
                    exc.printStackTrace();
                    completed = false;
                    connected = false;
                    this.ErrorMessage = "Πρόβλημα επικοινωνίας με τον φορολογικό μηχανισμό!";
                } else {

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A socket whose connect failed is closed and cannot be connected again, so
                    // each retry needs a new instance.
                    _socket = new Socket();
                }

            }
        }
    }

    /**
     * Does nothing, so the socket stays open after each flow and is picked up again by the next
     * OpenConnection.
     */
    public void CloseConnection() {
        // Not implemented
    }

    /**
     * Writes the command as cp1253 bytes, waits 100 ms, then polls available() up to 50 times at
     * 100 ms intervals, so it waits about 5.1 s at most. It returns the bytes available at the
     * first non-empty poll, decoded with the platform default charset. It returns null when
     * nothing arrives or when any exception occurs, including streams that were never opened.
     */
    private String SendCommand(String Command) {
        String response = null;

        byte[] commandBytes = Command.getBytes(Charset.forName("cp1253"));
        byte[] result;

        try {
            // Counts the polls left; reaching zero without data leaves response null.
            int i = 50;
            _outStream.write(commandBytes, 0, commandBytes.length);

            Thread.sleep(100);
            while (i != 0) {

                if(_inStream.available() > 0) {

                    int length = _inStream.available();
                    result = new byte[length];
                    _inStream.read(result, 0, length);
                    response = new String(result, 0, length);
                    // Forces the loop to end after the first read, so bytes that arrive later stay
                    // in the stream for the next command.
                    i=0;
                }
                else{
                    i--;
                    Thread.sleep(100);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return response;
    }

    //endregion

    //region Information

    public void Destroy(){

    }

    /**
     * Runs the exchange on a worker thread and blocks in join, which keeps socket I/O off the
     * calling thread. It sends "a/" and returns the fourth slash field of the reply, so
     * "00/x/y/SN1" gives "SN1". A null reply gives null. A reply with fewer than four fields
     * throws inside the worker, where the exception is not passed on, and ReceivedMessage keeps
     * its previous value.
     */
    public String GetSerialNumber() throws Exception {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                OpenConnection();
                String str = SendCommand("a/");
                if (str == null) {
                    ReceivedMessage = null;
                    return;
                }

                String[] result = str.split("/");
                ReceivedMessage = result[3];
            }
        });

        thread.start();

        thread.join();

        return ReceivedMessage;
    }

    /**
     * Blocks the calling thread, logging and sleeping one second per pass, until a debugger
     * attaches.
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

    //endregion

    //region Sales

    public boolean MakeSale(Document document, int CashDrawerBeforePrint, int CashDrawerAfterPrint, int PrintDuplicate, String URL, String printerIP) throws InterruptedException, IOException {

        // Design document
        DocumentDesigner docDesign = new DocumentDesigner();
        // The HTML is only edited below; the plain-text form read from CleanDocumentString after
        // DesignDocument is what goes to the device.
        String htmlResult = docDesign.DesignDocument(document);
        String posResult = docDesign.CleanDocumentString;

        try {

            ErrorMessage = "";

            // In out-of-order mode the device is never contacted: the configured out-of-order text
            // becomes the signature, the QR is empty and the sale counts as successful.
            if (this.OutOfOrder) {
                SignResult = Settings.getOutOfOrderMessage();
                QrResult = "";
                completed = true;

                return true;
            }

            OpenConnection();

            // When the connection failed and the fallback flag is set, the sale still succeeds
            // with the out-of-order mark, but ErrorMessage records the connection error.
            if(!connected && this.OutOfOrderInCaseOfError){
                SignResult = Settings.getOutOfOrderMessage();
                QrResult = "";
                ErrorMessage = "Connection error.";
                completed = true;

                return true;
            }

            String response = new String();

            DocumentHeader head = document.getHeader();
            Shop shop = head.getShop();
            Customer customer = head.getCustomer();
            List<DocumentTax> lines = document.getTaxes();

            // Totals are grouped by VAT rate. Only the rates 6, 13, 24, 36 and 0 are counted, so a
            // line at any other rate is dropped, and rate 0 adds only to its base.
            double totalBase24 = 0, totalBase13 = 0, totalBase6 = 0, totalBase36 = 0, totalBase0 = 0;
            double totalAmount24 = 0, totalAmount13 = 0, totalAmount6 = 0, totalAmount36 = 0;
            double totalAmount = 0;


            for (DocumentTax docTax : lines) {

                if (docTax.percentage == 6) {
                    totalBase6 += docTax.taxBase.doubleValue();
                    totalAmount6 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 13) {
                    totalBase13 += docTax.taxBase.doubleValue();
                    totalAmount13 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 24) {
                    totalBase24 += docTax.taxBase.doubleValue();
                    totalAmount24 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 36) {
                    totalBase36 += docTax.taxBase.doubleValue();
                    totalAmount36 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 0) {
                    totalBase0 += docTax.taxBase.doubleValue();
                }
            }

            // Gross total of all bases plus all taxes. Example: a base of 100 with tax 24 at 24%
            // and a base of 50 with tax 3 at 6% give 177.
            totalAmount += totalBase6 + totalBase13 + totalBase24 + totalBase36 + totalBase0
                    + totalAmount6 + totalAmount13 + totalAmount24 + totalAmount36;


            String CustomerVatNumber = customer.fiscalId;
            String CompanyVatNumber = shop.fiscalId;

            String DocSeries, DocNumber;
            DocSeries = head.serie;
            DocNumber = String.valueOf(head.number);
            String pAmount, pTaxAmount;
            pAmount = String.format("%.2f", totalBase6).replace(",", ".");
            pTaxAmount = String.format("%.2f", totalAmount6).replace(",", ".");
            pAmount = String.format("%.2f", totalBase13).replace(",", ".");
            pTaxAmount = String.format("%.2f", totalAmount13).replace(",", ".");
            pAmount = String.format("%.2f", totalBase24).replace(",", ".");
            pTaxAmount = String.format("%.2f", totalAmount24).replace(",", ".");
            pAmount = String.format("%.2f", totalBase36).replace(",", ".");
            pTaxAmount = String.format("%.2f", totalAmount36).replace(",", ".");
            pAmount = String.format("%.2f", totalBase0).replace(",", ".");
            pAmount = String.format("%.2f", totalAmount).replace(",", ".");

            String outResponse;
            // Opens the block with a fixed command of empty fields ending in "2"; a null reply
            // means no answer within the polling window.
            outResponse = SendCommand("{//////////////////2");

            // check if we are in z state
            if (outResponse == null) {
                completed = false;
                ErrorMessage = "Πρόβλημα επικοινωνίας με τον φορολογικό";
                return completed;
            } else {
                String[] tokens = outResponse.split("/");
                // Status "14" maps to the Z closing-timeout message in GetErrorMessage, so a Z
                // report is run and the open command resent. The reply to the resend is not
                // checked.
                if (tokens[0].equals("14")) {
                    this.GetZReport();
                    outResponse = SendCommand("{//////////////////2");
                }
            }

            String response2 = "";

            // Text of up to 500 characters goes in one "@/" command, and the first reply field
            // must be "00".
            if (posResult.length() <= 500) {
                response2 = SendCommand("@/" + posResult);

                // A null reply throws here; the outer catch turns the exception into a false
                // result and uses its message as ErrorMessage.
                String[] tokens = response2.split("/");


                if (!tokens[0].equals("00")) {
                    completed = false;
                    ErrorMessage = GetErrorMessage(tokens[0]);
                    return completed;
                }
            } else {
                // Send the document in chunks of 500 characters
                int lengthRemains = posResult.length();
                // loopcount is the start offset of the next piece. Example: 1230 characters are
                // sent as 0–500, 500–1000 and then the remaining 230 from offset 1000.
                int loopcount = 0;
                String singleCommand;

                while (!(lengthRemains == 0)) {
                    if (lengthRemains >= 500) {
                        // The compound assignment inside the call passes the old offset as start
                        // and the advanced offset as end.
                        singleCommand = posResult.substring(loopcount, (loopcount += 500));
                        lengthRemains -= 500;
                    } else {
                        singleCommand = posResult.substring(loopcount);
                        loopcount += 0;
                        lengthRemains = 0;
                    }

                    String response3 = SendCommand("@/" + singleCommand);

                    String[] tokens = response3.split("/");

                    if (!tokens[0].equals("00")) {
                        completed = false;
                        ErrorMessage = GetErrorMessage(tokens[0]);
                        return completed;
                    }
                }
            }

            // Closes the block; the fields of this reply carry everything used for the signature
            // and the QR code.
            String response4 = SendCommand("}/");

            String[] tokens = response4.split("/");

            if (!tokens[0].equals("00")) {
                completed = false;
                ErrorMessage = GetErrorMessage(tokens[0]);
                return completed;
            }

            tokens = null;
            tokens = response4.split("/");

            // Field 8 is split again on ';'. The signature joins, separated by spaces: field 7,
            // subfield 5, subfield 6 left-padded to 8 digits, field 5 without its first two
            // characters followed directly by field 6, and field 9. A reply with fewer than 10
            // fields or 23 subfields throws and the sale returns false.
            String tokens2[] = tokens[8].split(";");
            String signResult = "";
            signResult += tokens[7] + " ";
            signResult += tokens2[5] + " ";
            signResult += (PadZeros(tokens2[6])) + " ";
            signResult += tokens[5].substring(2) + tokens[6] + " ";
            signResult += tokens[9];

            // "$*40" takes the first 40 characters and "$*37" everything from index 41, so the
            // character at index 40 appears in neither. A signature shorter than 41 characters
            // throws and the sale returns false.
            htmlResult = htmlResult.replace("<SP1>", "").replace("$*40", signResult.substring(0, 40)).replace("$*37", signResult.substring(41));
            SignResult = signResult;

            // The reply to "$/0" is not checked. After this, the QR string is built as URL + field
            // 9 + padded subfield 6 + subfield 22 + subfield 20.
            outResponse = SendCommand("$/0");

            // Close connection
            CloseConnection();

            // Make the QR-code
            QrResult = URL + tokens[9] + PadZeros(tokens2[6]) + tokens2[22] + tokens2[20];

            completed = true;

        } catch (Exception ex) {
            // Any failure after the design step ends here; ErrorMessage is the exception's own
            // message, which may be null.
            completed = false;
            ErrorMessage = ex.getMessage();
        }


        return completed;
    }
    /**
     * Follows the MakeSale flow with these differences: a void design, an open command that
     * carries document type "175" with the full totals, a "^" command sent first, 100 ms pauses
     * between commands, a fixed Greek out-of-order text and no fallback when the connection fails.
     */
    public boolean VoidSale(Document document, int CashDrawerBeforePrint, int CashDrawerAfterPrint, int PrintDuplicate, String URL, String printerIP) throws InterruptedException, IOException {

        // Design document
        DocumentDesigner docDesign = new DocumentDesigner();
        String htmlResult = docDesign.DesignVoidDocument(document);
        String posResult = docDesign.CleanDocumentString;

        try {


            if (this.OutOfOrder) {
                SignResult = "ΧΩΡΙΣ ΣΗΜΑΝΣΗ ΛΟΓΩ ΒΛΑΒΗΣ.";
                QrResult = "";
                completed = true;

                return true;
            }

            OpenConnection();

            String response = new String();

            DocumentHeader head = document.getHeader();
            Shop shop = head.getShop();
            Customer customer = head.getCustomer();
            List<DocumentTax> lines = document.getTaxes();

            double totalBase24 = 0, totalBase13 = 0, totalBase6 = 0, totalBase36 = 0, totalBase0 = 0;
            double totalAmount24 = 0, totalAmount13 = 0, totalAmount6 = 0, totalAmount36 = 0;
            double totalAmount = 0;


            for (DocumentTax docTax : lines) {

                if (docTax.percentage == 6) {
                    totalBase6 += docTax.taxBase.doubleValue();
                    totalAmount6 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 13) {
                    totalBase13 += docTax.taxBase.doubleValue();
                    totalAmount13 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 24) {
                    totalBase24 += docTax.taxBase.doubleValue();
                    totalAmount24 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 36) {
                    totalBase36 += docTax.taxBase.doubleValue();
                    totalAmount36 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 0) {
                    totalBase0 += docTax.taxBase.doubleValue();
                }
            }

            totalAmount += totalBase6 + totalBase13 + totalBase24 + totalBase36 + totalBase0
                    + totalAmount6 + totalAmount13 + totalAmount24 + totalAmount36;


            String CustomerVatNumber = customer.fiscalId;
            // A missing customer fiscal ID becomes an empty field rather than the text "null".
            if (CustomerVatNumber == null)
                CustomerVatNumber = "";
            String CompanyVatNumber = shop.fiscalId;


            String DocSeries, DocNumber;
            DocSeries = head.serie;
            DocNumber = String.valueOf(head.number);

            String strCommand;

            // Field order: shop VAT / customer VAT / empty / 175 / series / number / bases at 6,
            // 13, 24, 36 and 0 / taxes at 6, 13, 24 and 36 / gross total / 0. Each amount uses two
            // decimals with a dot, so "%.2f" output such as "12,50" from a comma locale becomes
            // "12.50".
            strCommand = CompanyVatNumber + "/" + CustomerVatNumber +
                    "//" + "175" + "/" + DocSeries + "/" + DocNumber + "/" + String.format("%.2f", totalBase6).replace(",", ".") + "/" +
                    String.format("%.2f", totalBase13).replace(",", ".") + "/" + String.format("%.2f", totalBase24).replace(",", ".") + "/" + String.format("%.2f", totalBase36).replace(",", ".") +
                    "/" + String.format("%.2f", totalBase0).replace(",", ".") + "/" + String.format("%.2f", totalAmount6).replace(",", ".") + "/" + String.format("%.2f", totalAmount13).replace(",", ".") +
                    "/" + String.format("%.2f", totalAmount24).replace(",", ".") + "/" + String.format("%.2f", totalAmount36).replace(",", ".") +
                    "/" + String.format("%.2f", totalAmount).replace(",", ".") + "/0";

            // The reply to "^" is ignored; the pause gives the device time before the open
            // command.
            SendCommand("^");
            Thread.sleep(100);

            String response3 = SendCommand("{/"+strCommand);


            // Only a missing reply stops the void here; any status other than "14" carries on to
            // the text transfer.
            if (response3 == null) {
                completed = false;
                ErrorMessage = "Πρόβλημα με τον φορολογικό μηχανισμό!";
                return completed;
            } else {
                String[] tokens = response3.split("/");
                if (tokens[0].equals("14")) {
                    this.GetZReport();
                    Thread.sleep(100);
                    // The retry's reply goes to response and is not checked.
                    response = SendCommand("{/"+strCommand);
                }
            }

            String response4;

            if (posResult.length() <= 500) {
                Thread.sleep(100);
                response4 = SendCommand("@/" + posResult);

                String[] tokens = response4.split("/");


                if (!tokens[0].equals("00")) {
                    completed = false;
                    ErrorMessage = GetErrorMessage(tokens[0]);
                    return completed;
                }
            } else {
                // Send the document in chunks of 500 characters
                int lengthRemains = posResult.length();
                int loopcount = 0;
                String singleCommand;

                while (!(lengthRemains == 0)) {
                    if (lengthRemains >= 500) {
                        singleCommand = posResult.substring(loopcount, (loopcount += 500));
                        lengthRemains -= 500;
                    } else {
                        singleCommand = posResult.substring(loopcount);
                        loopcount += 0;
                        lengthRemains = 0;
                    }

                    Thread.sleep(100);
                    response4 = SendCommand("@/" + singleCommand);

                    String[] tokens = response4.split("/");

                    if (!tokens[0].equals("00")) {
                        completed = false;
                        ErrorMessage = GetErrorMessage(tokens[0]);
                        return completed;
                    }
                }
            }


            Thread.sleep(100);
            // Sends "}" with no trailing slash, unlike the "}/" used by MakeSale.
            response4 = SendCommand("}");

            String[] tokens = response4.split("/");

            if (!tokens[0].equals("00")) {
                completed = false;
                ErrorMessage = GetErrorMessage(tokens[0]);
                return completed;
            }

            tokens = null;
            tokens = response4.split("/");

            String tokens2[] = tokens[8].split(";");
            String signResult = "";
            signResult += tokens[7] + " ";
            signResult += tokens2[5] + " ";
            signResult += PadZeros(tokens2[6]) + " ";
            signResult += tokens[5].substring(2) + tokens[6] + " ";
            signResult += tokens[9];

            htmlResult = htmlResult.replace("<SP1>", "").replace("$*40", signResult.substring(0, 40)).replace("$*37", signResult.substring(41));
            SignResult = signResult;

            Thread.sleep(100);
            strCommand = "$/0";
            response4 = SendCommand(strCommand);

            // Close connection
            CloseConnection();

            // Make the QR-code
            QrResult = URL + tokens[9] + PadZeros(tokens2[6]) + tokens2[22] + tokens2[20];

            completed = true;

        } catch (Exception ex) {
            completed = false;
            ErrorMessage = ex.getMessage();
        }

        return completed;
    }

    /**
     * Signs an order slip as document type "188" with every amount zero. After signing, it prints
     * the HTML and the QR code on a network printer at printerIP on port 9100. A printing
     * exception makes the method return false even though the device has already signed the slip.
     */
    public boolean MakeDeltioParagelias(Document document, int CashDrawerBeforePrint, int CashDrawerAfterPrint, int PrintDuplicate, String URL, String printerIP) throws InterruptedException, IOException {


        // Design document
        DocumentDesigner docDesign = new DocumentDesigner();
        String htmlResult = docDesign.DesignDeltioParageliasDocument(document);
        String posResult = docDesign.CleanDocumentString;

        try {

            if (this.OutOfOrder) {
                SignResult = "ΧΩΡΙΣ ΣΗΜΑΝΣΗ ΛΟΓΩ ΒΛΑΒΗΣ.";
                QrResult = "";
                completed = true;

                return true;
            }

            OpenConnection();

            String response = new String();

            DocumentHeader head = document.getHeader();
            Shop shop = head.getShop();
            Customer customer = head.getCustomer();
            List<DocumentTax> lines = document.getTaxes();

            double totalBase24 = 0, totalBase13 = 0, totalBase6 = 0, totalBase36 = 0, totalBase0 = 0;
            double totalAmount24 = 0, totalAmount13 = 0, totalAmount6 = 0, totalAmount36 = 0;
            double totalAmount = 0;


            for (DocumentTax docTax : lines) {

                if (docTax.percentage == 6) {
                    totalBase6 += docTax.taxBase.doubleValue();
                    totalAmount6 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 13) {
                    totalBase13 += docTax.taxBase.doubleValue();
                    totalAmount13 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 24) {
                    totalBase24 += docTax.taxBase.doubleValue();
                    totalAmount24 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 36) {
                    totalBase36 += docTax.taxBase.doubleValue();
                    totalAmount36 += docTax.taxAmount.doubleValue();
                } else if (docTax.percentage == 0) {
                    totalBase0 += docTax.taxBase.doubleValue();
                }
            }

            totalAmount += (totalBase24 + totalBase13 + totalBase6 + totalBase36 + totalBase0);
            totalAmount += (totalAmount24 + totalAmount13 + totalAmount6 + totalAmount36);


            // As in VoidSale, a missing customer fiscal ID is sent as an empty field.
            String CustomerVatNumber = customer.fiscalId;
            if (CustomerVatNumber == null)
                CustomerVatNumber = "";
            String CompanyVatNumber = shop.fiscalId;

            String DocSeries, DocNumber;
            DocSeries = head.serie;
            DocNumber = String.valueOf(head.number);
            String pAmount, pTaxAmount;
            pAmount = "0.00";
            pTaxAmount = "0.00";
            pAmount = "0.00";
            pTaxAmount = "0.00";
            pAmount = "0.00";
            pTaxAmount = "0.00";
            pAmount = "0.00";
            pTaxAmount = "0.00";
            pAmount = "0.00";
            pAmount = "0.00";

            String strCommand;

            // Same field layout as the void command, with all ten amount fields fixed at "0.00".
            strCommand = CompanyVatNumber + "/" + CustomerVatNumber +
                    "//" + "188" + "/" + DocSeries + "/" + DocNumber + "/" + "0.00" + "/" +
                    "0.00" + "/" + "0.00" + "/" + "0.00" +
                    "/" + "0.00" + "/" + "0.00" + "/" + "0.00" + "/" + "0.00" + "/" + "0.00" +
                    "/" + "0.00" + "/0";

            String outResponse ;
            // The reply to "^" is stored but never inspected.
            outResponse = SendCommand("^");

            String response2 = "";

            response2 = SendCommand("{/"+strCommand);


            if (response2 == null) {
                completed = false;
                ErrorMessage = "Πρόβλημα με τον φορολογικό μηχανισμό!";
                return completed;
            } else {
                String[] tokens = response2.split("/");
                // Status "14" triggers a Z closing and a resent open command whose reply is not
                // checked.
                if (tokens[0].equals("14")) {

                    this.GetZReport();
                    response = SendCommand("{/"+strCommand);
                }
            }

            String response3;

            if (posResult.length() <= 500) {
                response3 = SendCommand("@/" + posResult);

                String[] tokens = response3.split("/");


                if (!tokens[0].equals("00")) {
                    completed = false;
                    ErrorMessage = GetErrorMessage(tokens[0]);
                    return completed;
                }
            } else {
                // Send the document in chunks of 500 characters
                int lengthRemains = posResult.length();
                int loopcount = 0;
                String singleCommand;

                while (!(lengthRemains == 0)) {
                    if (lengthRemains >= 500) {
                        singleCommand = posResult.substring(loopcount, (loopcount += 500));
                        lengthRemains -= 500;
                    } else {
                        singleCommand = posResult.substring(loopcount);
                        loopcount += 0;
                        lengthRemains = 0;
                    }

                    String response4 = SendCommand("@/" + singleCommand);

                    String[] tokens = response4.split("/");

                    if (!tokens[0].equals("00")) {
                        completed = false;
                        ErrorMessage = GetErrorMessage(tokens[0]);
                        return completed;
                    }
                }
            }


            // Closes the slip; the same field positions as in MakeSale feed the signature below.
            strCommand = "}";
            response3 = SendCommand(strCommand);

            String[] tokens = response3.split("/");

            if (!tokens[0].equals("00")) {
                completed = false;
                ErrorMessage = GetErrorMessage(tokens[0]);
                return completed;

            }

            tokens = null;
            tokens = response3.split("/");

            // Uses the same field and subfield positions as MakeSale, so the same minimum reply
            // size applies.
            String tokens2[] = tokens[8].split(";");
            String signResult = "";
            signResult += tokens[7] + " ";
            signResult += tokens2[5] + " ";
            signResult += PadZeros(tokens2[6]) + " ";
            signResult += tokens[5].substring(2) + tokens[6] + " ";
            signResult += tokens[9];

            // The three placeholder edits are done one after another, with the same 40 and 41 cut
            // points as MakeSale.
            htmlResult = htmlResult.replace("<SP1>", "");
            htmlResult = htmlResult.replace("$*40", signResult.substring(0, 40));
            htmlResult = htmlResult.replace("$*37", signResult.substring(41));
            SignResult = signResult;

            strCommand = "$/0";

            outResponse = SendCommand(strCommand);

            // Close connection
            CloseConnection();

            // Make the QR-code
            String qrCode = URL + tokens[9] + PadZeros(tokens2[6]) + tokens2[22] + tokens2[20];

            // Printing happens only after the device has signed and "$/0" has been sent.
            PosPrinter posPrinter = new PosPrinter();

            posPrinter.PrintString(htmlResult, printerIP, 9100);
            posPrinter.PrintQrCode(qrCode, printerIP, 9100);

            // QrResult gets the same string that was just printed as the QR code.
            QrResult = URL + tokens[9] + PadZeros(tokens2[6]) + tokens2[22] + tokens2[20];

            completed = true;

        } catch (Exception ex) {
            completed = false;
            ErrorMessage = ex.getMessage();
        }


        return completed;
    }

    //endregion

    //region Appendixes

    private String PadZeros(String input){
        // Left-pads with zeros to eight characters. For example, "123" gives "00000123", and an
        // input of eight or more characters is returned unchanged.
        StringBuilder sb = new StringBuilder();

        if(input.length() >= 8) {
            return input;
        }

        for(int i = 0; i < (8-input.length()) ; i++){
            sb.append("0");
        }
        sb.append(input);
        return sb.toString();
    }

    /**
     * Builds a QR print sequence: the UTF-8 or platform-default bytes of algo are copied from
     * index 9 after a nine-byte header. The header's index 7 holds the byte length cast to a byte,
     * so lengths above 255 wrap.
     */
    private String print_sii_Qr_code(String algo,int typeOfManum) {
        int storeChar = algo.length();
        int lengthBytes = storeChar % 256;
        int firstHalf = storeChar / 256;

        byte[] pre_code = {0x12, 0x3B, (byte) typeOfManum};
        byte[] algo2 = algo.getBytes();
        byte[] qRcode = new byte[algo2.length + 9];

        // Prepare QR-Code
        qRcode[0] = 0x1D;
        qRcode[1] = 0x70;
        qRcode[2] = 0x01;
        qRcode[3] = 0x02;
        qRcode[4] = 0x4C;
        qRcode[5] = 0x00;
        qRcode[6] = 0x4D;
        qRcode[7] = (byte) algo2.length;
        qRcode[8] = 0x00;
        System.arraycopy(algo2, 0, qRcode, 9, algo2.length);

        return "\u001ba1" + pre_code + qRcode + "\u001ba0";
    }

    /**
     * Works out the two-byte little-endian length of the stored data as text length plus 3.
     * Example: 47 characters give 50, so low is 50 and high is 0; 297 characters give 300, so low
     * is 44 and high is 1.
     */
    private String print_qr_code(String algo, int size) {

        int lenghtToStore = algo.length() + 3;
        byte lengthLow = (byte) (lenghtToStore % 256);
        byte lengthHigh = (byte) (lenghtToStore / 256);


        byte[] part1 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size};
        byte[] part2 = {0x1D, 0x28, 0x6B, lengthLow, lengthHigh, 0x31, 0x50, 0x30};

        // Prepare QR Code
        return "\u001ba1" + new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00} + part1
                + new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31} + part2 + algo
                + new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30} + "\u001ba0";
    }

    /**
     * Maps the first reply field to a Greek message. The match is exact and case-sensitive, so
     * "0a" falls to the default unknown-error text.
     */
    private String GetErrorMessage(String errorCode) {
        switch (errorCode) {
            case "01":
                return "Λάθος πλήθος πεδίων";
            case "02":
                return "Πεδίο πολύ μεγάλο";
            case "03":
                return "Πεδίο πολύ μικρό";
            case "04":
                return "Λάθος μέγεθος πεδίου";
            case "05":
                return "Λάθος εύρος πεδίων";
            case "06":
                return "Λάθος τύπος αιτήματος";
            case "09":
                return "Λάθος τύπος εκτύπωσης";
            case "0A":
                return "Δεν είναι δυνατή η εκτέλεση με ανοιχτή ημέρα";
            case "0B":
                return "Ο προγραμματισμός της ώρας απαιτεί επέμβαση τεχνικού";
            case "0C":
                return "Μη έγκυρη ημερομηνία ή ώρα";
            case "0D":
                return "Δεν υπαρχουν στοιχεία κατά την διάρκεια της περιόδου";
            case "0E":
                return "Η συσκευή είναι απασχολημένη σε άλλη εργασία";
            case "0F":
                return "Δεν επιτρέπονται πλέον εγγραφές κεφαλίδας";
            case "10":
                return "Δεν είναι δυνατή η εκτέλεση με ανοιχτό το μπλοκ";
            case "11":
                return "Το μπλοκ δεν είναι ανοιχτό";
            case "12":
                return "Λάθος ροή δεδομένων";
            case "13":
                return "Λάθος πεδία υπογραφής";
            case "14":
                return "Ζ Χρονικό όριο κλεισίματος";
            case "15":
                return "Το κλείσιμο Ζ δεν βρέθηκε";
            case "16":
                return "Λάθος καταγραφή κλεισίματος Ζ";
            case "17":
                return "Η περιήγηση χρήστη βρίσκεται σε εξέληξη";
            case "18":
                return "Πλήρωση ορίου ημερήσιων υπογραφών";
            case "19":
                return "Τέλος χαρτιού! Τοποθετήστε χαρτί και πατήστε ακύρωση!";
            case "1A":
                return "Ο εκτυπωτής βρίσκεται εκτός σύνδεσης";
            case "1B":
                return "Η φορολογική μνήμη βρίσκεται εκτός σύνδεσης";
            case "1C":
                return "Πρόβλημα με τον φορολογικό μηχανισμό";
            case "1D":
                return "Η φορολογική μνήμη είναι πλήρης";
            case "1E":
                return "Δεν υποβλήθηκαν δεδομένα για υπογραφή";
            case "1F":
                return "Η υπογραφή δεν υπάρχει";
            case "20":
                return "Εντοπίστηκε σφάλμα μπαταρίας";
            case "21":
                return "Η ανάκτηση βρίσκεται σε εξέλιξη";
            case "22":
                return "Ανάκτηση μόνο μετά την επαναφορά του CMOS";
            case "23":
                return "Χρειάζεται προγραμματισμό η ώρα";
            case "24":
                return "Ζ Προειδοποίηση ημερομηνίας κλεισίματος";
            case "25":
                return "Λάθος χαρακτήρας στη ροή δεδομένων";
            default:
                return "Άγνωστο σφάλμα";
        }
    }

    /**
     * X reports are not supported; it always returns false without contacting the device.
     */
    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {

        // Runs on a worker thread, which the caller then joins, like GetSerialNumber. When out of
        // order it returns false. Otherwise it sends "x/2/0" and succeeds only when the reply
        // starts with "00".
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    // In out-of-order mode the result is false and ErrorMessage is left unchanged.
                    if (OutOfOrder) {
                        completed =  false;
                    }else {

                        OpenConnection();

                        String zResponse = SendCommand("x/2/0");

                        // Has no effect, so the socket stays open for the flow that called this.
                        CloseConnection();

                        if (zResponse == null) {
                            completed = false;
                            ErrorMessage = "Πρόβλημα επικοινωνίας με τον φορολογικό μηχανισμό!";
                        } else {
                            // Only the first slash field decides success, for example "00/…"
                            // succeeds and "19/…" reports the paper message.
                            String zStatus = zResponse.split("/")[0];
                            completed = zStatus.equals("00");
                            if (!completed)
                                ErrorMessage = GetErrorMessage(zStatus);
                        }
                    }
                }
                catch (Exception ex){
                    completed = false;
                    ErrorMessage = ex.getMessage();
                }

            }
        });

        thread.start();

        // Blocks until the worker finishes; when MakeSale or VoidSale triggered the call, they
        // wait here before resending their open command.
        thread.join();


        return completed;

    }

    /**
     * No cash drawer support; it always returns false.
     */
    public boolean OpenCashDrawer()  throws InterruptedException, IOException{
        return false;
    }

    /**
     * Reports success without sending anything to the device.
     */
    @Override
    public boolean TransferWholeTable(Document document, int CashDrawerBeforePrint, int CashDrawerAfterPrint, int PrintDuplicate, String URL, String printerIP) throws InterruptedException, IOException {
        return true;
    }

    /**
     * Subtotals are not supported; it always returns false.
     */
    @Override
    public boolean MakeSubtotal(Document document, int CashDrawerBeforePrint, int CashDrawerAfterPrint, int PrintDuplicate) throws InterruptedException, IOException {
        return false;
    }

    /**
     * Only the X report, Z report and order-ticket abilities follow the arguments; customer data
     * reading is always true and every other ability false.
     */
    public HashMap<String, Object> GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets) {

        HashMap<String, Object> invoicingAbilities = new HashMap<String, Object>();

        // None of the methods has implementation for signbox ECRs (though not all apply)
        invoicingAbilities.put("canPrintSale", false);
        invoicingAbilities.put("canPrintCopy", false);
        invoicingAbilities.put("canOpenCashDrawer", false);
        invoicingAbilities.put("canDoSubTotal", false);
        invoicingAbilities.put("canPrintsSubTotal", false);
        invoicingAbilities.put("canPrintXReport", canPrintXReport);
        invoicingAbilities.put("canPrintZReport", canPrintZReport);
        invoicingAbilities.put("canRegisterCashIn", false);
        invoicingAbilities.put("canRegisterCashOut", false);
        invoicingAbilities.put("canRegisterUserLogIn", false);
        invoicingAbilities.put("canRegisterUserLogOut", false);
        invoicingAbilities.put("canPrintOrderTickets", canPrintOrderTickets);
        invoicingAbilities.put("canReadCustomerData", true);

        return invoicingAbilities;
    }

    /**
     * Writes the same 13 keys and values as the map version into the Intent's extras, so the two
     * must be changed together.
     */
    public void GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets, Intent data) {

        // None of the methods has implementation for signbox ECRs
        data.putExtra("canPrintSale", false);
        data.putExtra("canPrintCopy", false);
        data.putExtra("canOpenCashDrawer", false);
        data.putExtra("canDoSubTotal", false);
        data.putExtra("canPrintsSubTotal", false);
        data.putExtra("canPrintXReport", canPrintXReport);
        data.putExtra("canPrintZReport", canPrintZReport);
        data.putExtra("canRegisterCashIn", false);
        data.putExtra("canRegisterCashOut", false);
        data.putExtra("canRegisterUserLogIn", false);
        data.putExtra("canRegisterUserLogOut", false);
        data.putExtra("canPrintOrderTickets", canPrintOrderTickets);
        data.putExtra("canReadCustomerData", true);
    }

    /**
     * Signature tokens are not produced by this device; callers get null.
     */
    @Override
    public PaymentResponse GetSignatureToken(Document document, String id, String issuerName, String date) throws InterruptedException, IOException {
        return null;
    }

    /**
     * No table support; callers get null.
     */
    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException{
        return null;
    }
    //endregion
}
