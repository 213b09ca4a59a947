/*
 * Drives a networked fiscal cash register over a raw TCP socket, using a slash-delimited text
 * protocol, and implements the Ecr operations for sales, order tickets, X and Z reports and the
 * cash drawer. Each operation that talks to the device opens its own connection with
 * OpenConnection, writes commands through SendCommand and closes the connection again with
 * CloseConnection, so the socket and its streams serve one operation at a time. MakeSale and
 * MakeDeltioParagelias first check return lines against sales. They then send item lines with
 * sales first, followed by per-line discounts, the document discount and the payment commands.
 * SendCommand polls for the device's reply and turns a non-zero hexadecimal status into a message
 * from getErrorMessage, stored in ErrorMessage. Capability flags are reported both as a map and as
 * Intent extras.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.GreekToGreeklish;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One instance holds a single socket and its two streams, and OpenConnection replaces them on
 * every call, so operations running at the same time on one instance would share them. The
 * completed flag is shared in the same way: the report methods write it from a worker thread, and
 * MakeSale and OpenCashDrawer write it directly.
 */
public class EcrRbs extends Ecr {

    /**
     * Reassigned by each OpenConnection; CloseConnection closes the socket and streams but leaves
     * the references in place.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Result slot that the GetXReport and GetZReport worker threads write and the caller reads
     * after join; OpenCashDrawer and MakeSale also set it, so it holds whatever was written last.
     */
    private boolean completed = false;



    /**
     * The socket is created unconnected here; OpenConnection replaces it with a fresh one and connects it.
     */
    public EcrRbs(String ip, int port, boolean fullInvoice, boolean printLogo) {
        super(ip, port, fullInvoice, printLogo);
        socket = new Socket();
    }

    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {
        // A fresh Socket is needed because a closed socket cannot be reconnected. It is assigned
        // before connecting, so if connect fails the field holds an unconnected socket, which the
        // report methods test with isConnected.
        socket = new Socket();
        // Waits at most 5000 ms for the TCP connection; a timeout or refusal throws out to the
        // calling operation.
        socket.connect(new InetSocketAddress(this.Ip, this.Port), 5000);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    protected void CloseConnection() {
        // Closes input, then output, then the socket; an IOException from an earlier close skips
        // the later ones and is only printed.
        try {
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean MakeSale(final Document document, int table, int clerk, int receipt, String files, String cdnId) throws InterruptedException, IOException {
        // For a document with service type 1 that carries order tickets, the bill may be printed
        // on a separate network printer and completed is set to true; the sale is still sent to
        // the register afterwards.
        if (document.getHeader().serviceTypeId == 1 && document.getHeader().getAdditionalFields().HasDeltiaParaggelias) {
            if (Settings.getPrintBillOnTableClose()) {
                String printStr = new DocumentDesigner().DesignBill(document);
                // The printer address comes from Settings while the port is fixed at 9100; this
                // print does not go through the register connection.
                new PosPrinter().PrintString(printStr, Settings.getBillPrinterIp(), 9100);
            }
            completed = true;
        }

        OpenConnection();

        // If the socket reports not connected, the method returns false with a connection message
        // before sending anything.
        if (!socket.isConnected()) {

            this.ErrorMessage = "Αδύνατη επικοινωνία με την ταμειακή!";
            return false;
        }

        List<DocumentLine> validateDocumentLine = document.getLines();
        // Rejects the document before any command is sent if a return line is worth more than the
        // sales with the same tax ID. Example: sales of 2 × 5.00 at tax 1 make 10.00, and a return
        // of −3 × 4.00 at tax 1 is 12.00, which is more than 10.00, so the connection is closed
        // and false returned. Only each line's first tax is compared, and sales with other tax IDs
        // don't count.
        for (DocumentLine line : validateDocumentLine) {
            if (line.units < 0) {
                double sumTaxable = 0;
                for (DocumentLine lineTest : validateDocumentLine) {
                    if (lineTest.units > 0 && lineTest.getTaxes().get(0).taxID == line.getTaxes().get(0).taxID) {
                        sumTaxable += (lineTest.units * lineTest.price.doubleValue());
                    }
                }
                if ((line.units * -1 * line.price.doubleValue()) > sumTaxable) {
                    this.CloseConnection();
                    this.ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                    return false;
                }
            }
        }


        // Sorts by units, largest first, so sale lines go out before return lines. Equal units keep
        // their order, since Collections.sort is stable.
        List<DocumentLine> listItems = document.getLines();
            // The sort runs on the list that getLines returns, in place. Example: units 1, −2, 3
            // are sent in the order 3, 1, −2.
            Collections.sort(listItems, new Comparator<DocumentLine>() {
            @Override
            public int compare(DocumentLine lhs, DocumentLine rhs) {
                return Double.compare(rhs.units, lhs.units);
            }});
        for (DocumentLine line : listItems) {
            // Only the first tax entry of a line is used, and a line with an empty tax list makes
            // get(0) throw.
            int TaxID = line.getTaxes().get(0).taxID;

            // Tax ID 0 is sent to the register as 1.
            if (TaxID == 0) TaxID = 1;

            // Modifiers with a positive price are folded into the line's unit price, spread over
            // the line's units. Example: a line of 2 units at 5.00 with a modifier of 2 × 1.00
            // gains 1.00 × 2 / 2 = 1.00, so 6.00 is sent. Modifiers with a null or non-positive
            // price are skipped. The line's price field is overwritten in the document itself.
            if (line.getModifiers() != null) {
                for (DocumentLine modifier : line.getModifiers()) {
                    if (modifier.price != null && modifier.price.doubleValue() > 0) {
                        line.price = line.price.add(BigDecimal.valueOf(modifier.price.doubleValue() * modifier.units / line.units));
                    }
                }
            }

            String itemName;
            // The name is transliterated to Latin letters first and then cut to its first 20
            // characters.
            itemName = GreekToGreeklish.convertToGreeklish(line.name);

            if (itemName.length() > 20) {
                itemName = itemName.substring(0, 20);
            }

            String price;
            // The register receives an unsigned price, and the S or R marker below carries the
            // direction. A negative price goes out as its absolute value, so −3.50 becomes "3.50".
            // The replace turns a comma decimal separator, which the default locale may produce,
            // into a dot.
            if (line.price.doubleValue() > 0) {
                if (line.units > 0) {
                    price = new DecimalFormat("#0.00").format(line.price).replace(",", ".");
                } else {
                    price = new DecimalFormat("#0.00").format(line.price.doubleValue()).replace(",", ".");
                }
            } else {
                price = new DecimalFormat("#0.00").format(line.price.doubleValue() * -1).replace(",", ".");
            }
            String quantity;
            // Quantities are sent with three decimals and no sign, so −2 units becomes "2.000".
            if (line.units > 0) {
                quantity = new DecimalFormat("#0.000").format(line.units).replace(",", ".");
            } else {
                quantity = new DecimalFormat("#0.000").format(line.units * -1).replace(",", ".");
            }
            String taxPercentage = new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage).replace(",", ".");
            String command;
            // Lines with positive units become S commands, and all others, including zero units,
            // become R commands. Example: 2 units of COFFEE at 6.00 with tax ID 1 and 24 percent
            // give "3/S/COFFEE//2.000/6.00/1/24.00", with the field between name and quantity
            // always left empty.
            if (line.units > 0) {
                command = "3/" + "S" + "/" + itemName + "//" + quantity + "/" + price + "/" + String.valueOf(TaxID) + "/" + taxPercentage;
            } else {
                command = "3/" + "R" + "/" + itemName + "//" + quantity + "/" + price + "/" + String.valueOf(TaxID) + "/" + taxPercentage;
            }

            // A rejected or unanswered command closes the connection and ends the sale with
            // ErrorMessage already set by SendCommand; lines the device has already accepted are
            // not undone here.
            if (!SendCommand(command, true)) {
                CloseConnection();
                return false;
            }

            // A per-line percentage discount is sent right after its own item line, so on the
            // device it follows that line.
            if (line.discountPercentage > 0) {
                String discountCommand = "4/" + new DecimalFormat("#0.00").format(line.discountPercentage).replace(",", ".") + "///0/0/0/";
                if (!SendCommand(discountCommand, true)) {
                    CloseConnection();
                    return false;
                }
            }

        }

        Discount discount = document.getHeader().getDiscount();
        // The document-level discount is sent after every line. Its command differs from the
        // per-line discount command in a single field, which is 1 here instead of 0.
        if (discount.percentage > 0) {
            String discountCommand = "4/" + new DecimalFormat("#0.00").format(discount.percentage).replace(",", ".") + "///0/1/0/";
            if (!SendCommand(discountCommand, true)) {
                CloseConnection();
                return false;
            }
        }


        // Payment means whose description begins with "Ρέσ" are left out and produce no payment
        // command.
        List<DocumentPaymentMean> paymentMeansList = new ArrayList<>();
        for (DocumentPaymentMean documentPaymentMean : document.getPaymentMeans()) {
            if (!documentPaymentMean.description.startsWith("Ρέσ")) {
                paymentMeansList.add(documentPaymentMean);
            }
        }

        // With exactly one payment mean left, its EcrID is sent with amount 0.00 and no reply is
        // awaited. With several, each is sent with its own amount and a reply is awaited for each.
        // With none, no payment command is sent.
        if (paymentMeansList.size() == 1) {
            String paymentMeanCommand = "5/" + paymentMeansList.get(0).EcrID + "/0.00/////";
            if (!SendCommand(paymentMeanCommand, false)) {
                CloseConnection();
                return false;
            }
        } else {

                for (DocumentPaymentMean paymentMean : paymentMeansList) {
                    String amount;
                    // Amounts use two decimals with a dot, so 12.5 is sent as "12.50".
                    amount = new DecimalFormat("#0.00").format(paymentMean.amount).replace(",", ".");
                    String paymentMeanCommand = "5/" + paymentMean.EcrID + "/" + amount + "/////";
                    if (!SendCommand(paymentMeanCommand, true)) {
                        CloseConnection();
                        return false;
                    }

                }
        }

        CloseConnection();
        return true;
    }

    /**
     * Writes the command in the windows-1253 code page with nothing appended, so each string must
     * be complete as built. With wait false it returns true as soon as the write finishes. With
     * wait true it polls available() every 50 ms for up to 200 tries, about 10 seconds, and then
     * pauses another 100 ms so the rest of the reply can arrive before it reads.
     */
    private boolean SendCommand(String command, boolean wait) throws IOException, InterruptedException {
        outputStream.write(command.getBytes(Charset.forName("windows-1253")));
        AppLogger.debug("Rbs - Command sent: " + command);
        if (wait) {

            int tries = 0;

            do {
                Thread.sleep(50);
                tries++;
            } while (inputStream.available() == 0 && tries < 200);

            // If no byte has arrived by the last try, the command counts as unanswered and false
            // is returned with a no-response message.
            if (inputStream.available() == 0) {
                this.ErrorMessage = "Δεν λήφθηκε απάντηση απο την ταμειακή!";
                AppLogger.error("Rbs - No response from ECR after sending command: " + command);
                return false;
            }
            Thread.sleep(100);
            // Reads only what is buffered at that moment; bytes that arrive later stay in the
            // stream and would be seen by the next SendCommand on this connection.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // new String decodes with the platform default charset. split drops trailing empty
            // fields, so a reply made only of slashes gives zero fields and takes the else branch.
            String[] result = new String(buffer).split("/");

            // The first field is a hex status code; "00" or a leading zero byte means success
            if (result.length >= 1) {
                if (!result[0].equals("00")) {
                    if (buffer[0] != 0) {
                        // The status is parsed as hexadecimal, so "1A" becomes 26 and
                        // getErrorMessage turns it into the device-busy message. A reply whose
                        // first byte is zero counts as success even when the first field isn't
                        // "00".
                        this.ErrorMessage = getErrorMessage(Integer.parseInt(result[0], 16));
                        AppLogger.error("Rbs - Error received from ECR: " + ErrorMessage + " after sending command: " + command
                        );
                        return false;
                    }
                }
            } else {
                this.ErrorMessage = "Δεν λήφθηκε απάντηση απο την ταμειακή!";
                AppLogger.error("Rbs - No response from ECR after sending command: " + command);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean TransferWholeTable(Document document, int varesjasi, int table, int receiptNumber, String tag, String cdnId) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean MakeDeltioParagelias(final Document document, int varesjasi, int table, int receiptNumber, String files, String cdnId) throws InterruptedException, IOException {


        OpenConnection();

        if (!socket.isConnected()) {
            this.ErrorMessage = "Αδύνατη επικοινωνία με την ταμειακή!";
            return false;
        }

        List<DocumentLine> validateDocumentLine = document.getLines();
        // Applies the same return-value check as MakeSale, with the same example numbers, before
        // any command is sent.
        for (DocumentLine line : validateDocumentLine) {
            if (line.units < 0) {
                double sumTaxable = 0;
                for (DocumentLine lineTest : validateDocumentLine) {
                    if (lineTest.units > 0 && lineTest.getTaxes().get(0).taxID == line.getTaxes().get(0).taxID) {
                        sumTaxable += (lineTest.units * lineTest.price.doubleValue());
                    }
                }
                if ((line.units * -1 * line.price.doubleValue()) > sumTaxable) {
                    this.CloseConnection();
                    this.ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                    return false;
                }
            }
        }


        List<DocumentLine> listItems = document.getLines();
        Collections.sort(listItems, new Comparator<DocumentLine>() {
            @Override
            public int compare(DocumentLine lhs, DocumentLine rhs) {
                return Double.compare(rhs.units, lhs.units);
            }});
        for (DocumentLine line : listItems) {
            int TaxID = line.getTaxes().get(0).taxID;

            if (TaxID == 0) TaxID = 1;

            if (line.getModifiers() != null) {
                for (DocumentLine modifier : line.getModifiers()) {
                    if (modifier.price != null && modifier.price.doubleValue() > 0) {
                        line.price = line.price.add(BigDecimal.valueOf(modifier.price.doubleValue() * modifier.units / line.units));
                    }
                }
            }
            String itemName;
            // Greek names go out unchanged and are encoded by SendCommand in windows-1253.
            if (line.name.length() > 20) {
                itemName = line.name.substring(0, 20);
            } else {
                itemName = line.name;
            }
            String price;
            // For a positive price the unit price is netAmount divided by units, so a netAmount of
            // 12.00 over 3 units sends "4.00".
            if (line.price.doubleValue() > 0) {
                if (line.units > 0) {
                    price = new DecimalFormat("#0.00").format(line.netAmount.doubleValue() / line.units).replace(",", ".");
                } else {
                    price = new DecimalFormat("#0.00").format(line.netAmount.doubleValue() / line.units).replace(",", ".");
                }
            } else {
                price = new DecimalFormat("#0.00").format(line.netAmount.doubleValue() * -1).replace(",", ".");
            }
            String quantity;
            if (line.units > 0) {
                quantity = new DecimalFormat("#0.000").format(line.units).replace(",", ".");
            } else {
                quantity = new DecimalFormat("#0.000").format(line.units * -1).replace(",", ".");
            }
            String taxPercentage = new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage).replace(",", ".");
            String command;
            if (line.units > 0) {
                command = "3/" + "S" + "/" + itemName + "//" + quantity + "/" + price + "/" + String.valueOf(TaxID) + "/" + taxPercentage;
            } else {
                command = "3/" + "R" + "/" + itemName + "//" + quantity + "/" + price + "/" + String.valueOf(TaxID) + "/" + taxPercentage;
            }

            if (!SendCommand(command, true)) {
                CloseConnection();
                return false;
            }

            if (line.discountPercentage > 0) {
                String discountCommand = "4/" + new DecimalFormat("#0.00").format(line.discountPercentage).replace(",", ".") + "///0/0/0/";
                if (!SendCommand(discountCommand, true)) {
                    CloseConnection();
                    return false;
                }
            }

        }

        Discount discount = document.getHeader().getDiscount();
        if (discount.percentage > 0) {
            String discountCommand = "4/" + new DecimalFormat("#0.00").format(discount.percentage).replace(",", ".") + "///0/1/0/";
            if (!SendCommand(discountCommand, true)) {
                CloseConnection();
                return false;
            }
        }

        // The payment is fixed at EcrID 1 with amount 0, whatever payment means the document
        // holds.
        String paymentMeanCommand = "5/" + "1" + "/0/////";
        if (!SendCommand(paymentMeanCommand, false)) {
            return false;
        }

        CloseConnection();
        return true;
    }

    @Override
    public boolean VoidSale(Document document, int varesjasi, int table, int receiptNumber, String tag, String cdnId) throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean MakeSubtotal(Document document, int table, int clerk, int receiptNumber) throws InterruptedException, IOException {
        return false;
    }

    @Override
    public void Destroy() {

    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document DocumentHeader,String cloudUrl,String extraReceipt,String printerIP) throws InterruptedException, IOException {
        return null;
    }


    /**
     * Polls once a second and logs each wait; an interrupt is printed and the loop goes on until a
     * debugger attaches.
     */
    private void waitForDebuger() {
        /* Blocks until a debugger is attached */
        while (!Debug.isDebuggerConnected()) {
            try {
                Log.d("get ver", "Waiting for debugger");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    OpenConnection();
                    // The X report command is "x/1/0/0/0/"; GetZReport sends the same command with
                    // 7 in place of 1.
                    completed = SendCommand("x/1/0/0/0/", true);
                } catch (IOException e) {
                    completed = false;
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    completed = false;
                    e.printStackTrace();
                } finally {
                    // Closing only when the socket is connected covers a failed connect, where
                    // OpenConnection left a new socket that never connected.
                    if (socket.isConnected()) {
                        CloseConnection();
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
        return completed;
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    OpenConnection();
                    completed = SendCommand("x/7/0/0/0/", true);
                } catch (IOException e) {
                    completed = false;
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    completed = false;
                    e.printStackTrace();
                } finally {
                    if (socket.isConnected()) {
                        CloseConnection();
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();

        return completed;
    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {

        try {
            OpenConnection();
            completed = SendCommand("q//", true);
            CloseConnection();
        } catch (IOException e) {
            completed = false;
            e.printStackTrace();
        } catch (InterruptedException e) {
            completed = false;
            e.printStackTrace();
        }

        return completed;
    }

    @Override
    public HashMap<String, Object> GetBehavior(Boolean showXReport, Boolean showZReport, Boolean allowOTLs) {
        HashMap<String, Object> hashmap = new HashMap<String, Object>();

        hashmap.put("canPrintSale", true);
        hashmap.put("canPrintCopy",false);
        hashmap.put("canOpenCashDrawer", true);
        hashmap.put("canDoSubTotal",false);
        hashmap.put("canPrintsSubTotal",false);
        hashmap.put("canPrintXReport", showXReport);
        hashmap.put("canPrintZReport", showZReport);
        hashmap.put("canRegisterCashIn",false);
        hashmap.put("canRegisterCashOut",false);
        hashmap.put("canRegisterUserLogIn",false);
        hashmap.put("canRegisterUserLogOut",false);
        hashmap.put("canPrintOrderTickets", allowOTLs);
        hashmap.put("canReadCustomerData",true);
        return hashmap;
    }

    @Override
    public void GetBehavior(Boolean showXReport, Boolean showZReport, Boolean allowOTLs, Intent resultIntent) {

        resultIntent.putExtra("canPrintSale", true);
        resultIntent.putExtra("canPrintCopy",false);
        resultIntent.putExtra("canOpenCashDrawer", true);
        resultIntent.putExtra("canDoSubTotal",false);
        resultIntent.putExtra("canPrintsSubTotal",false);
        resultIntent.putExtra("canPrintXReport", showXReport);
        resultIntent.putExtra("canPrintZReport", showZReport);
        resultIntent.putExtra("canRegisterCashIn",false);
        resultIntent.putExtra("canRegisterCashOut",false);
        resultIntent.putExtra("canRegisterUserLogIn",false);
        resultIntent.putExtra("canRegisterUserLogOut",false);
        resultIntent.putExtra("canPrintOrderTickets", allowOTLs);
        resultIntent.putExtra("canReadCustomerData",true);
    }

    /**
     * Maps the decimal value of the device's hexadecimal status to a message, some in Greek and
     * some in English. Codes 4 and 5 share a message, as do 30 and 31. Codes 0, 59, 80, 103 and
     * 131, and anything above 152, fall through to the default.
     */
    private String getErrorMessage(int code) {
        switch (code) {
            case 1:
                return "Η εντολή πρωτοκόλλου αναμένει περισσότερα πεδία";
            case 2:
                return "Ένα πεδίο εντολής πρωτοκόλλου είναι μεγαλύτερο από το αναμενόμενο";
            case 3:
                return "Ένα πεδίο εντολής πρωτοκόλλου είναι μικρότερο από το αναμενόμενο";
            case 4:
            case 5:
                return "Ελέγξτε τα πεδία εντολών πρωτοκόλλου";
            case 6:
                return "Η εντολή πρωτοκόλλου δεν υποστηρίζεται";
            case 7:
                return "Ο κωδικός είδους δεν υπάρχει";
            case 8:
                return "Ο κωδικός τμήματος δεν υπάρχει";
            case 9:
                return "Λάθος κωδικός Φ.Π.Α.";
            case 10:
                return "The Clerk’s index number doesn’t exist";
            case 11:
                return "Λάθος κωδικός υπαλλήλου";
            case 12:
                return "Ο κωδικός πληρωμής δεν υπάρχει";
            case 13:
                return "Το δημοσιονομικό αρχείο που ζητήθηκε δεν υπάρχει";
            case 14:
                return "Ο τύπος δημοσιονομικής εγγραφής που ζητήθηκε δεν υπάρχει";
            case 15:
                return "Σφάλμα τύπου εκτύπωσης";
            case 16:
                return "Η μέρα είναι ανοιχτή, εκδώστε πρώτα αναφορά Ζ";
            case 17:
                return "Disconnect Jumpers first";
            case 18:
                return "Λάθος ώρα, δεν επιτρέπεται η λειτουργία";
            case 19:
                return "Δεν μπορεί να εκτελέσει πωλήσεις";
            case 20:
                return "Μια συναλλαγή είναι ανοιχτή, κλείστε πρώτα τη συναλλαγή";
            case 21:
                return "Απόδειξη κατά την πληρωμή";
            case 22:
                return "CASH IN/OUT transaction in progress";
            case 23:
                return "Λάθος αντιστοίχιση Φ.Π.Α.";
            case 24:
                return "Σφάλμα τιμής";
            case 25:
                return "The online communication of the ECR is ON";
            case 26:
                return "Το ταμειακή είναι απασχολημένη, δοκιμάστε ξανά αργότερα";
            case 27:
                return "Μη έγκυρη λειτουργία πωλήσεων";
            case 28:
                return "Μη έγκυρος τύπος Έκπτωσης/Σήμανσης";
            case 29:
                return "Δεν μπορούν να προγραμματιστούν άλλες κεφαλίδες";
            case 30:
            case 31:
                return "Η αναφορά ενός χρήστη είναι ανοιχτή";
            case 32:
                return "Η Δημοσιονομική Μνήμη δεν έχει συναλλαγές";
            case 33:
                return "Discount/Markup index number Error";
            case 34:
                return "Δεν μπορείτε να προγραμματίσετε άλλα είδη";
            case 35:
                return "Error in BMP Data";
            case 36:
                return "The BMP index number doesn’t exist";
            case 37:
                return "Ο αριθμός ευρετηρίου κατηγορίας δεν υπάρχει";
            case 38:
                return "Σφάλμα ευρετηρίου αναγνωριστικού εκτυπωτή";
            case 39:
                return "Σφάλμα τύπου εκτύπωσης";
            case 40:
                return "Σφάλμα ευρετηρίου αναγνωριστικού μονάδας";
            case 41:
                return "Δεν μπορούν να πραγματοποιηθούν άλλες πωλήσεις";
            case 42:
                return "Σφάλμα πληκτρολογίου ή το πληκτρολόγιο αποσυνδέθηκε";
            case 43:
                return "Σφάλμα μπαταρίας";
            case 44:
                return "Τέλος χαρτιού. Τοποθετήστε νέο και πατήστε το κουμπί ακύρωση στην ταμειακή";
            case 45:
                return "Σφάλμα με τον κόφτη";
            case 46:
                return "Ο εκτυπωτής έχει αποσυνδεθεί";
            case 47:
                return "Ο εκτυπωτής υπερθερμάνθηκε";
            case 48:
                return "Η δημοσιονομική μνήμη είναι εκτός σύνδεσης";
            case 49:
                return "Fatal Error";
            case 50:
                return "Jumpers are still ON";
            case 51:
                return "Το κάλυμμα του εκτυπωτή είναι ανοιχτό";
            case 52:
                return "Δεν μπορούν να προγραμματιστούν άλλοι ΦΠΑ";
            case 53:
                return "Όχι άλλες γραμμές";
            case 54:
                return "Επέμβαση χειριστή σε εξέλιξη";
            case 55:
                return "No Ticket Discount";
            case 56:
                return "Not supported";
            case 57:
                return "Access not allowed for current clerk";
            case 58:
                return "Wrong Baud Rate";
            case 60:
                return "Inactive PLU";
            case 61:
                return "Fiscal Memory is full";
            case 62:
                return "Wrong Coupon Index";
            case 63:
                return "Larger Quantity Value than the one allowed";
            case 64:
                return "Inactive payment type";
            case 65:
                return "Inactive DPT";
            case 66:
                return "No more Stock";
            case 67:
                return "Serial port error";
            case 68:
                return "Cannot open Drawer";
            case 69:
                return "Open ticket";
            case 70:
                return "There is not an open receipt";
            case 71:
                return "Error in SD reports";
            case 72:
                return "Inactive ticket";
            case 73:
                return "Wrong coupon";
            case 74:
                return "Discount/Markup limit is exceeded";
            case 75:
                return "Zero Discount/Markup";
            case 76:
                return "Description is blank";
            case 77:
                return "Wrong barcode";
            case 78:
                return "Wrong Key code";
            case 79:
                return "EJ Transfer";
            case 81:
                return "The SD is full";
            case 82:
                return "The SD is old";
            case 83:
                return "Negative Receipt total";
            case 84:
                return "Clientindex Error";
            case 85:
                return "Wrong Client code";
            case 86:
                return "Out of limits bonus";
            case 87:
                return "Wrong Promotion link index";
            case 88:
                return "WORD NOT ALLOWED";
            case 89:
                return "Error in barcode data";
            case 90:
                return "Change is not allowed for this Payment type";
            case 91:
                return "Must insert the payment amount";
            case 92:
                return "Same Header lines";
            case 93:
                return "In Error Message";
            case 94:
                return "Not found SD data";
            case 95:
                return "There is no more data to read from SD";
            case 96:
                return "Set the limit to read SD data";
            case 97:
                return "Receipt sales amount exceeded";
            case 98:
                return "Daily sales amount exceeded";
            case 99:
                return "The SD is full";
            case 100:
                return "Wrong ticket index";
            case 101:
                return "Fiscal Communication problem";
            case 102:
                return "Cannot transfer payment amount";
            case 104:
                return "LCD disconnection";
            case 105:
                return "SD disconnection";
            case 106:
                return "Battery Error";
            case 107:
                return "NAND Memory full";
            case 108:
                return "Wrong TIN";
            case 109:
                return "Empty EJ";
            case 110:
                return "Invalid IP";
            case 111:
                return "Invalid refund";
            case 112:
                return "Invalid void";
            case 113:
                return "Exceed amount limit";
            case 114:
                return "Null header";
            case 115:
                return "Inactive clerk";
            case 116:
                return "Barcode error";
            case 117:
                return "Need program TIN";
            case 118:
                return "SD memory need format";
            case 119:
                return "Wrong Date";
            case 120:
                return "Wrong Time";
            case 121:
                return "Call technician";
            case 122:
                return "Cannot open EJ file";
            case 123:
                return "Cannot write EJ file";
            case 124:
                return "Cannot read EJ file";
            case 125:
                return "Wrong GSIS AES Key";
            case 126:
                return "Cannot change";
            case 127:
                return "Ethernet communication error";
            case 128:
                return "Send GSIS error";
            case 129:
                return "Fiscal Blank";
            case 130:
                return "Web Services file error";
            case 132:
                return "Active GPRS";
            case 133:
                return "Wrong Activate Services Key";
            case 134:
                return "Cannot open file in SD";
            case 135:
                return "Cannot write file in SD";
            case 136:
                return "Need quantity";
            case 137:
                return "Receipt closed";
            case 138:
                return "Unauthorized function";
            case 139:
                return "Already used coupon";
            case 140:
                return "Invalid key for services’ activation or already activated";
            case 141:
                return "Invalid client coupon";
            case 142:
                return "Inactive client";
            case 143:
                return "Barcode error (not valid EAN)";
            case 144:
                return "Same client code";
            case 145:
                return "Reserved";
            case 146:
                return "Error in header FM write";
            case 147:
                return "No more clients";
            case 148:
                return "Reserved";
            case 149:
                return "Error in I-BANK Pay";
            case 150:
                return "Reserved";
            case 151:
                return "Client not found";
            case 152:
                return "Need to confirm new invoice row";
            default:
                return "Unkown error";
        }
    }
}
