/*
 * Drives a Novitus fiscal register over a TCP socket, turning a Document into framed text commands
 * for a restaurant flow: table orders, fiscal receipts with returns and discounts, order tickets,
 * table transfers and X/Z reports. Each operation opens a fresh connection, writes an ENQ byte,
 * sends its commands through SendCommand and closes the connection, so OpenConnection must run
 * before any send. SendCommand wraps each command as STX, text, ETX and a four-character checksum
 * from calcCRC, writes it as windows-1253 bytes and reads the reply. Numeric fields are built one
 * way throughout: format with two or three decimals, strip the separator and left-pad with zeros
 * to ten digits. Results come back through the completed flag and the inherited ErrorMessage,
 * which takes device errors from the static ResponseErrorMessage.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;
import android.util.Log;

import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.Parser;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.GreekToGreeklish;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Implements the Ecr operations for this register; the socket fields below are valid only between
 * one OpenConnection and the matching CloseConnection, so overlapping calls on one instance would
 * share one socket and one completed flag.
 */
public class NovitusRestaurant extends Ecr {
    /**
     * Uppercase digit table used by bytesToHex, so replies come out as codes like "1A" that match
     * the keys in GetErrorMessage.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Read side of the current socket; set by OpenConnection and polled with available() by
     * SendCommand and ReadACK.
     */
    protected InputStream in;
    /**
     * Result of the last operation; each operation writes it and then returns it, and MakeTestSale
     * writes it from its worker thread.
     */
    private boolean completed = false;
    private OutputStream out;
    private Socket socket;
    /**
     * Single control bytes written raw: ETX by SendEtx, ENQ by SendEnq to start a session, and ACK
     * by SendCommand when a reply begins with byte 6.
     */
    private byte[] ETX = {0x03};
    private byte[] ENQ = {0x05};
    private byte[] ACK = {0x06};
    private byte[] ETB = {17};
    /**
     * Static, so it is shared by all instances; SendCommand stores the decoded error of a rejected
     * command here and callers copy it into ErrorMessage.
     */
    private static String ResponseErrorMessage;
    /**
     * Kept next to the values passed to the superclass because OpenConnection reads these two
     * fields.
     */
    private String host;
    private int port;


    public NovitusRestaurant(String host, int port, boolean hasReadTableAndServerInfoAccess, boolean printBill) {
        super(host, port,hasReadTableAndServerInfoAccess, printBill);
        this.host =host;
        this.port =port;
    }

    /**
     * Connects with a five-second timeout and sets a five-second read timeout, so a blocking read
     * ends with an exception rather than waiting forever; the streams are kept for SendEnq,
     * SendCommand and ReadACK.
     */
    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {

        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setSoTimeout(5000);
        in = socket.getInputStream();
        out = socket.getOutputStream();

    }

    /**
     * Flushes, waits 50 ms, then closes input, output and socket each in its own try block so one
     * failure does not skip the others. Because Throwable is caught, calling it while a field is
     * still null throws nothing.
     */
    @Override
    protected void CloseConnection() {
        try {
            out.flush();
        } catch (Throwable e) {

        }
        try {
            Thread.sleep(50);
        } catch (Throwable e) {
        }

        try {

            in.close();
        } catch (Throwable e) {
        }


        try {

            out.close();
        } catch (Throwable e) {
        }

        try {

            socket.close();
        } catch (Throwable e) {
        }

    }

    /**
     * Chooses between two flows: with a positive table number and a non-empty room name the order
     * goes to the register's table, otherwise a receipt is sent line by line. In the table flow an
     * IOException or InterruptedException closes the connection and is rethrown; in the receipt
     * flow it is caught and becomes a false result with the exception message in ErrorMessage.
     */
    @Override
    public boolean MakeSale(Document document, int auto, int SlipNumber, int EcrCashier, String maxNetValuesOfItems, String currency) throws InterruptedException, IOException {
        ErrorMessage = "";
        if (document.getHeader().tableNumber > 0 && (document.getHeader().roomName != null && !document.getHeader().roomName.isEmpty()) ) {

            // Table numbers are sent as at least three digits, so table 7 becomes "007"; numbers
            // above 999 keep all their digits.
            DecimalFormat decimalFormat = new DecimalFormat("000");
            String table = decimalFormat.format(document.getHeader().tableNumber);

            OpenConnection();
            try {
            SendEnq();

            // Open table Article
            SendCommand("D*#03" + table + "0");
            // Order
            SendCommand("D*#03" + table + "3");


            //DISCOUNTS
            Discount discount = document.getHeader().getDiscount();
            // A percentage discount takes precedence; the amount discount is sent only when the
            // percentage is zero or less. 10 percent formats as "10.00", becomes "1000" and is
            // padded to "0000001000", followed by a block of spaces.
            if (discount.percentage > 0) {
                DecimalFormat dfmt = new DecimalFormat("#0.00");
                String amountDec = dfmt.format(discount.percentage).replace(",", "").replace(".", "");
                // The pattern is built from the remaining width: "1000" has four characters, so it
                // becomes %06d%s and prints six zeros before the digits. The same idiom pads every
                // ten-digit field in this class.
                amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);

                SendCommand("D*D6" + amountDec + "                                                  ");

            } else if (discount.amountWithTaxes.doubleValue()> 0) {
                DecimalFormat dfmt = new DecimalFormat("#0.00");
                String amountDec = dfmt.format(discount.amountWithTaxes.doubleValue()).replace(",", "").replace(".", "");
                amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);

                SendCommand("D*D8" + amountDec + "                                                  ");
            }

            try {
                //LINES DISCOUNTS
                double lineDiscounts = 0;
                // Line discounts are summed over all lines, rounded to two decimals by
                // Parser.round and sent as one amount discount; lines with 0.50 and 1.25 off give
                // the field "0000000175".
                for (DocumentLine line : document.getLines()) {
                    if (line.discountAmountWithTaxes.doubleValue() > 0) {
                        lineDiscounts = lineDiscounts + line.discountAmountWithTaxes.doubleValue();
                    }
                }
                lineDiscounts = Parser.round(lineDiscounts, 2);
                if (lineDiscounts > 0) {
                    DecimalFormat dfmt = new DecimalFormat("#0.00");
                    String amountDec = dfmt.format(lineDiscounts).replace(",", "").replace(".", "");
                    amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);
                    SendCommand("D*D8" + amountDec + "                                                  ");
                }
            } catch (Exception ex) {
                // An exception while summing line discounts is only logged, so the order still
                // reaches the payment step.
                Log.e("Novitus discount",ex.getMessage());
            }


            ////PAYMENTS

            String cashAmount = "0000000000";
            String cardAmount = "0000000000";
            BigDecimal cashTotal = BigDecimal.ZERO;
            BigDecimal cardTotal = BigDecimal.ZERO;
            int terminalNumber =0;
            boolean preauth = false;
            // Totals are reformatted on every payment, so cash payments of 5.00 and 7.50 leave the
            // cash field at "0000001250". When several card payments qualify, the last one decides
            // the terminal.
            for (DocumentPaymentMean payment:document.getPaymentMeans()){

                // A payment is cash only with paymentMeanId 1 and a description; every other
                // payment fills the card field. Payments of one kind are summed.
                if (payment.paymentMeanId == 1 && !"".equals(payment.description)) {
                    DecimalFormat df = new DecimalFormat("#0.00");
                    cashTotal = cashTotal.add(payment.amount);
                    String formattedAmnt = df.format(cashTotal).replace(",", "").replace(".", "");
                    formattedAmnt = String.format("%0" + (10 - formattedAmnt.length()) + "d%s", 0, formattedAmnt);
                    cashAmount = formattedAmnt;
                } else {
                    DecimalFormat df = new DecimalFormat("#0.00");
                    cardTotal = cardTotal.add(payment.amount);
                    String formattedAmnt = df.format(cardTotal).replace(",", "").replace(".", "");
                    formattedAmnt = String.format("%0" + (10 - formattedAmnt.length()) + "d%s", 0, formattedAmnt);
                    cardAmount = formattedAmnt;

                    // In this flow a terminal is recorded only for preloaded payments, so preauth
                    // is true whenever terminalNumber is non-zero.
                    if (payment.TerminalNumber>0 && payment.preloaded){
                        preauth = payment.preloaded;
                        terminalNumber = payment.TerminalNumber;
                    }
                }

            }


            //Table Payment
            Double amount =  document.getHeader().netAmount.doubleValue();

            NumberFormat formatter = new DecimalFormat("#0.00");
            String amountDec = formatter.format(amount).replace(",", "").replace(".", "");
            amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);

            String command ="";
            // Without a terminal the command carries total, cash, ten zeros, card and twenty
            // zeros. With a terminal the prefix becomes "D*4A" and the card field moves: after
            // forty zeros when preauth is set, otherwise after ten zeros with thirty zeros before
            // the terminal. The terminal number is appended unpadded, so terminal 3 adds one digit
            // and terminal 12 adds two.
            if (terminalNumber == 0){
                command = "D*4" +amountDec + cashAmount  +"0000000000" +cardAmount +"00000000000000000000";
            }else{
                if(preauth){
                    command = "D*4A" +amountDec + cashAmount +"0000000000000000000000000000000000000000" +cardAmount +terminalNumber;
                }else{
                    command = "D*4A" +amountDec + cashAmount +"0000000000" +cardAmount +"000000000000000000000000000000"+terminalNumber;
                }

            }

            // Results of SendCommand are not checked in this flow; only an exception stops it.
            SendCommand(command);
            } catch (IOException | InterruptedException E) {
                CloseConnection();
                throw E;
            }
            CloseConnection();
            // The bill goes to a network printer on port 9100 at the address from Settings, only
            // after the connection is closed and only when the table flow ended without an
            // exception.
            if (Settings.getPrintBillOnTableClose()) {
                DocumentDesigner designer = new DocumentDesigner();
                String str = designer.DesignBill(document);
                final PosPrinter printer = new PosPrinter();
                printer.PrintString(str,Settings.getBillPrinterIp(),9100);
            }
            completed = true;

        }else {
            try {
                OpenConnection();
                SendEnq();

                DecimalFormat df = new DecimalFormat("00");
                DecimalFormat dfmt = new DecimalFormat("0000000000");

                List<DocumentLine> toprint = document.getLines();
                for (final DocumentLine line : toprint) {

                    // Before anything is sent, each return line (negative units) is checked
                    // against sales in the same first tax: its units times price, sign removed,
                    // must not exceed the sum of units times price of positive lines with that
                    // taxID. With a sale of 2 x 5.00 and a return of -1 x 12.00 in one tax, 12.00
                    // exceeds 10.00 and the method returns false.
                    if (line.units < 0) {
                        Iterator<DocumentLine> itor2 = toprint.iterator();
                        double SumPos = 0;
                        while (itor2.hasNext()) {
                            DocumentLine l = itor2.next();
                            if (l.units > 0 && l.getTaxes().get(0).taxID == line.getTaxes().get(0).taxID) {
                                SumPos = SumPos + (l.units * l.price.doubleValue());
                            }

                        }
                        if ((line.units * -1) * line.price.doubleValue() > SumPos) {
                            // "S*1" has not been sent yet at this point; the connection is closed
                            // before returning false.
                            CloseConnection();
                            completed = false;
                            ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                            return completed;

                        }
                    }

                }

                // Sent once, after validation and before any item line; its result is not checked.
                SendCommand("S*1                 0                 0");
                // The list returned by getLines is sorted in place, not copied first.
                List<DocumentLine> toprintsorted = document.getLines();
                Collections.sort(toprintsorted, new Comparator<DocumentLine>() {
                    @Override
                    public int compare(DocumentLine o1, DocumentLine o2) {
                        // Sorts by units, descending, so sales are sent before returns.
                        // Collections.sort is stable, so equal values keep their order.
                        return Double.compare(o2.units, o1.units);
                    }
                });


                for (final DocumentLine line : toprintsorted) {
                    // The first tax entry picks the tax slot; taxID 0 is sent as 1, and df turns 1
                    // into "01". It also supplies the percentage digits of the PLU: productId 123
                    // with a percentage printed as 24.0 gives 123240, padded to
                    // 000000000000123240.
                    int taxID = line.getTaxes().get(0).taxID;
                    if (taxID == 0) {
                        taxID = 1;
                    }



                    //MODIFIERS
                    if (line.getModifiers() != null) {
                        // Positive-priced modifiers are folded into the unit price as modifier
                        // price times modifier units divided by line units; a line of 2 units at
                        // 5.00 with a modifier of 1.00 x 2 units ends at 6.00. The sum is written
                        // into line.price, so the document line keeps it after the call.
                        for (DocumentLine modifier : line.getModifiers()) {
                            if (modifier.price!= null && modifier.price.doubleValue() > 0) {
                                line.price = line.price.add(BigDecimal.valueOf(modifier.price.doubleValue() * modifier.units / line.units));
                            }
                        }
                    }



                    String name = line.name;
                    // Names are cut to 40 characters and right-padded with spaces to exactly 40,
                    // because the name is the last fixed-width field of the item command.
                    if (name.length() > 40) {
                        name = line.name.substring(0, 40);
                    }
                    name = String.format("%-40s", name);

                    // The PLU is the product id followed by the digits of the first tax
                    // percentage, read as a long and zero-padded to 18 digits. If the joined
                    // digits do not fit in a long, NumberFormatException escapes, since the catch
                    // below takes only IOException and InterruptedException.
                    String plu = String.format("%018d", Long.parseLong((String.valueOf(line.productId) + String.valueOf(line.getTaxes().get(0).percentage)).replace(".", "").replace(",", "")));

                    //PRICE
                    String amountDec = "";
                    // The price field carries no sign: a negative price is negated, and the units
                    // test only switches between formatting the BigDecimal and its double value.
                    if (line.price.doubleValue() > 0) {
                        if (line.units > 0) {
                            amountDec = new DecimalFormat("#0.00").format(line.price);
                        } else {
                            amountDec = new DecimalFormat("#0.00").format(line.price.doubleValue());
                        }

                    } else {
                        amountDec = new DecimalFormat("#0.00").format(line.price.doubleValue() * -1);
                    }
                    amountDec = amountDec.replace(",", "").replace(".", "");
                    amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);


                    //QUANTITY
                    String units = "";
                    // Quantity uses three decimals, so 1.5 units becomes "1.500", then "1500",
                    // then "0000001500"; returns send the absolute quantity.
                    if (line.units > 0) {
                        units = new DecimalFormat("#0.000").format(line.units);
                    } else {
                        units = new DecimalFormat("#0.000").format(line.units * -1);
                    }
                    units = units.replace(",", "").replace(".", "");
                    units = String.format("%0" + (10 - units.length()) + "d%s", 0, units);

                    //NET AMOUNT
                    Double amount = 0.0;
                    // The value field is units times the possibly raised price, sign dropped; 2
                    // units at 3.50 give 7.0, sent as "0000000700".
                    if (line.units > 0) {
                        amount = line.units * line.price.doubleValue();
                    } else {
                        amount = (line.units * -1) * line.price.doubleValue();
                    }

                    NumberFormat formatter = new DecimalFormat("#0.00");
                    String amountDec2 = formatter.format(amount).replace(",", "").replace(".", "");
                    amountDec2 = String.format("%0" + (10 - amountDec2.length()) + "d%s", 0, amountDec2);

                    String command = "";
                    //SALE or RETURN COMMAND
                    if (line.units > 0) {
                        command = "D*5" + plu + df.format(taxID) + amountDec + units + amountDec2 + "           " + name;

                    } else {
                        command = "D*2" + plu + df.format(taxID) + amountDec + units + amountDec2 + "           " + name;
                    }

                    Log.d("Novitus item command", command);
                    // A rejected item ends the receipt here: the connection is closed and the
                    // decoded device error becomes ErrorMessage.
                    if (!SendCommand(command)) {
                        CloseConnection();
                        ErrorMessage = ResponseErrorMessage;
                        completed = false;
                        return completed;
                    }
                    //DISCOUNTS
                    if (line.discountPercentage > 0) {
                        DecimalFormat dfmt1 = new DecimalFormat("#0.00");
                        String amountDec3 = dfmt1.format(line.discountPercentage).replace(",", "").replace(".", "");
                        amountDec3 = String.format("%0" + (10 - amountDec3.length()) + "d%s", 0, amountDec3);

                        if (!SendCommand("D*D5" + amountDec3 + "                                                  ")) {
                            CloseConnection();
                            ErrorMessage = ResponseErrorMessage;
                            completed = false;
                            return completed;
                        }
                    }

                }


                //////GENERAL DISCOUNT
                Discount discount = document.getHeader().getDiscount();
                // In this flow only the header percentage is sent; a header amount discount is not
                // sent here.
                if (discount.percentage > 0) {
                    DecimalFormat discountFormat = new DecimalFormat("#0.00");
                    String amountDec = discountFormat.format(discount.percentage).replace(",", "").replace(".", "");
                    amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);

                    if (!SendCommand("D*D6" + amountDec + "                                                  ")) {
                        CloseConnection();
                        ErrorMessage = ResponseErrorMessage;
                        completed = false;
                        return completed;
                    }

                }


                //PAYMENTS

                String cashAmount = "0000000000";
                String cardAmount = "0000000000";
                BigDecimal cashTotal = BigDecimal.ZERO;
                BigDecimal cardTotal = BigDecimal.ZERO;
                int terminalNumber = 0;
                boolean preauth = false;
                // Same cash and card split as the table flow, but a terminal is taken from any
                // payment with TerminalNumber above zero and connectWithEft set, and preauth
                // copies that payment's preloaded flag, so it can be false with a terminal
                // present.
                for (DocumentPaymentMean payment : document.getPaymentMeans()) {

                    if (payment.paymentMeanId == 1 && !"".equals(payment.description)) {
                        DecimalFormat amountFormat = new DecimalFormat("#0.00");
                        cashTotal = cashTotal.add(payment.amount);
                        String formattedAmnt = amountFormat.format(cashTotal).replace(",", "").replace(".", "");
                        formattedAmnt = String.format("%0" + (10 - formattedAmnt.length()) + "d%s", 0, formattedAmnt);
                        cashAmount = formattedAmnt;
                    } else {
                        DecimalFormat amountFormat = new DecimalFormat("#0.00");
                        cardTotal = cardTotal.add(payment.amount);
                        String formattedAmnt = amountFormat.format(cardTotal).replace(",", "").replace(".", "");
                        formattedAmnt = String.format("%0" + (10 - formattedAmnt.length()) + "d%s", 0, formattedAmnt);
                        cardAmount = formattedAmnt;

                        if (payment.TerminalNumber > 0 && payment.connectWithEft) {
                            preauth = payment.preloaded;
                            terminalNumber = payment.TerminalNumber;
                        }
                    }

                }


                //Table Payment
                Double amount = document.getHeader().netAmount.doubleValue();

                NumberFormat formatter = new DecimalFormat("#0.00");
                String amountDec = formatter.format(amount).replace(",", "").replace(".", "");
                amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);

                String command = "";
                // Same three layouts as the table flow; here a rejected payment command returns
                // false with the decoded error.
                if (terminalNumber == 0) {
                    command = "D*4" + amountDec + cashAmount + "0000000000" + cardAmount + "00000000000000000000";
                } else {
                    if (preauth) {
                        command = "D*4A" + amountDec + cashAmount + "0000000000000000000000000000000000000000" + cardAmount + terminalNumber;
                    } else {
                        command = "D*4A" + amountDec + cashAmount + "0000000000" + cardAmount + "000000000000000000000000000000" + terminalNumber;
                    }

                }

                if (!SendCommand(command)) {
                    CloseConnection();
                    ErrorMessage = ResponseErrorMessage;
                    completed = false;
                    return completed;
                }

                CloseConnection();


                completed = true;


            } catch (IOException | InterruptedException E) {
                // An I/O or interrupt error closes the connection and becomes a false result with
                // its message instead of propagating.
                CloseConnection();
                completed = false;
                ErrorMessage = E.getMessage();
            }
        }

        return completed;
    }

    /**
     * Decomposes the text with NFD, which splits accented letters into a base letter and combining
     * marks, then deletes those marks; "ά" comes back as "α".
     */
    public static String removeTones(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        str = pattern.matcher(str).replaceAll("");
        return str;

    }

    /**
     * Sends an order ticket to the register's table: an optional cancel and new table when a
     * return exceeds the sales, then the open command, one item command per line and a closing
     * table command. A document whose serie and number match the last saved one in Settings is
     * skipped with true and no connection. Results of the individual commands are not checked.
     */
    @Override
    public boolean MakeDeltioParagelias(Document document, int auto, int SlipNumber, int EcrCashier, String maxNetValuesOfItems, String currency) throws InterruptedException, IOException {
        ErrorMessage = "";
        try {

            // Names are uppercased, stripped of accents and converted to Greeklish only for the
            // log line below.
            String shopName1 = GreekToGreeklish.convertToGreeklish(removeTones(document.getHeader().getShop().name.toUpperCase()));
            String roomName1 = GreekToGreeklish.convertToGreeklish(removeTones(document.getHeader().roomName.toUpperCase()));
            String sellerName1 = GreekToGreeklish.convertToGreeklish(removeTones(document.getHeader().getSeller().name.toUpperCase()));
            Calendar calendar = Calendar.getInstance();
            Date time = calendar.getTime();

            AppLogger.info("NOVITUS ORDER TICKET Date: "+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(time) +" Client: " + shopName1 + " Pos: " + document.getHeader().posId + " Seller: " + sellerName1 + " Document: " + document.getHeader().serie + " - " + document.getHeader().number + " Table: " + roomName1 + " - "+document.getHeader().tableNumber + " ("+ document.getLines().size()+ " items)");

            // The key is serie, " - " and number, the same shape saved after a successful ticket,
            // so a resend of the same document matches.
            String docnumber = document.getHeader().serie + " - " + document.getHeader().number;
            if (docnumber==Settings.getLastNovitusDocumentNumber()){
                AppLogger.info("Document already printed - Skipping");
                return true;
            }else if (docnumber.equals(Settings.getLastNovitusDocumentNumber())){
                AppLogger.info("Document already printed - Skipping");
                return true;
            }
            // The number is saved only after the ticket has been sent, so a failed ticket can be
            // sent again with the same number.
        } catch (Exception ex) {
            // Failures in logging or the duplicate check do not stop the ticket
        }
        try {
                OpenConnection();
                SendEnq();

                // Three-digit table number, as in MakeSale.
                DecimalFormat decimalFormat = new DecimalFormat("000");
                String table = decimalFormat.format(document.getHeader().tableNumber);

                for (final DocumentLine line : document.getLines()) {

                    // For each return line, sales in the same first tax are summed using
                    // grossAmount when present and otherwise units times price.
                    if (line.units < 0) {
                        Iterator<DocumentLine> itor2 = document.getLines().iterator();
                        double SumPos = 0;
                        while (itor2.hasNext()) {
                            DocumentLine l = itor2.next();
                            if (l.units > 0 && l.getTaxes().get(0).taxID == line.getTaxes().get(0).taxID) {
                                SumPos = SumPos + (l.grossAmount != null ? l.grossAmount.doubleValue() : l.units * l.price.doubleValue());
                            }

                        }
                        // If the return's grossAmount, sign removed, exceeds that sum, or without
                        // grossAmount its price alone does, the table is cancelled and a new one
                        // started. The check runs per return line, so several large returns send
                        // the pair several times.
                        if (line.grossAmount !=null){
                            if ((line.grossAmount.doubleValue() * -1) > SumPos) {
                                //CANCEL TABLE
                                SendCommand("D*#03" + table + "2");
                                //NEW TABLE
                                SendCommand("D*#04");
                            }
                        }else {
                            if ((line.price.doubleValue() * -1) > SumPos) {
                                //CANCEL TABLE
                                SendCommand("D*#03" + table + "2");
                                //NEW TABLE
                                SendCommand("D*#04");
                            }
                        }

                    }
                }

                // Open table Article
                SendCommand("D*#03" + table + "0");


                DecimalFormat dfmt = new DecimalFormat("0000000000");
                DecimalFormat df = new DecimalFormat("00");
                double netTotal = 0;

                List<DocumentLine> toprint = document.getLines();
                for (final DocumentLine line : toprint) {

                    int taxID = line.getTaxes().get(0).taxID;
                    if (taxID == 0) {
                        taxID = 1;
                    }
                    String name = line.name;
                    if (name.length() > 40) {
                        name = line.name.substring(0, 40);
                    }
                    name = String.format("%-40s", name);
                    String plu = "";

                    // A return line gets a random PLU: nextDouble times 10^14 gives at most 14
                    // digits, padded to 18, so 0.5 gives 000050000000000000.
                    Random rand = new Random();

                    double x = rand.nextDouble();
                    long randomNumber = (long) (x * 100000000000000.0);

                    // Sales with a positive productId use it as an 18-digit PLU; other sales get a
                    // code from ProductCodeGenerator.generateCode on the name, and return lines
                    // always get the random number.
                    if (line.units > 0 ) {
                        if (line.productId > 0) {
                            plu = String.format("%018d",  line.productId);
                        }

                    }
                    if (plu == "") {

                        if (line.units > 0) {
                            plu = ProductCodeGenerator.generateCode(line.name);
                        } else {
                            plu = String.format("%018d", randomNumber);
                        }

                    }


                    //PRICE
                    double amount = 0;


                    // Unit price is chosen in order: grossAmount divided by units when grossAmount
                    // is non-zero, else price when non-zero, else netAmount divided by units;
                    // gross 10.00 on 2 units gives 5.00.
                    if (line.grossAmount!=null && line.grossAmount.doubleValue()!=0){
                        amount = line.grossAmount.doubleValue()/line.units;
                    }else if (line.price!=null && line.price.doubleValue()!=0){
                        amount = line.price.doubleValue();
                    }else{
                        amount = line.netAmount.doubleValue()/line.units;
                    }
                    // Modifiers add their net amount times modifier units over line units, all as
                    // absolute values: a modifier of net 1.00 with 2 units on a 2-unit line adds
                    // 1.00, so 5.00 becomes 6.00 and is sent as "0000000600". Unlike MakeSale, the
                    // line itself is not changed.
                    if (line.getModifiers() != null) {
                        for (DocumentLine modifier : line.getModifiers()) {
                            if (modifier.units != 0) {
                                if (modifier.netAmount.doubleValue() != 0) {
                                    double modUnits = modifier.units;
                                    if (modUnits < 0) {
                                        modUnits = modifier.units * -1;
                                    }
                                    double lineUnits = line.units;
                                    if (lineUnits < 0) {
                                        lineUnits = line.units * -1;
                                    }
                                    double modifierAmount = modifier.netAmount.doubleValue();
                                    if (modifierAmount < 0) {
                                        modifierAmount = modifier.netAmount.doubleValue()*-1;
                                    }
                                    double calc = (modifierAmount * modUnits / lineUnits);
                                    amount = amount + calc;
                                }
                            }

                        }
                    }
                    // The final price carries no sign, so sales and returns share one format.
                    if (amount < 0){
                        amount = amount * -1;
                    }
                    String amountDec = new DecimalFormat("#0.00").format(amount).replace(",", "").replace(".", "");
                    amountDec = String.format("%0" + (10 - amountDec.length()) + "d%s", 0, amountDec);


                    //QUANTITY
                    String units = "";
                    // Three decimals and sign removed, as in MakeSale.
                    if (line.units > 0) {
                        units = new DecimalFormat("#0.000").format(line.units);
                    } else {
                        units = new DecimalFormat("#0.000").format(line.units * -1);
                    }
                    units = units.replace(",", "").replace(".", "");
                    units = String.format("%0" + (10 - units.length()) + "d%s", 0, units);

                    //NET AMOUNT
                    double netAmount;
                    // The value field is the line's net amount without sign; whether a line is a
                    // return is decided by its units, not by the sign of netAmount.
                    if (line.units > 0) {
                        netAmount = line.netAmount.doubleValue();
                        if (netAmount < 0){
                            netAmount = netAmount * -1;
                        }
                        netTotal = netTotal + netAmount;
                    } else {
                        netAmount = line.netAmount.doubleValue() * -1;
                        if (netAmount < 0){
                            netAmount = netAmount * -1;
                        }
                        netTotal = netTotal - netAmount;
                    }




                    DecimalFormat decimalFormat1 = new DecimalFormat("#0.00");
                    String netAmountDec = decimalFormat1.format(netAmount).replace(",", "").replace(".", "");
                    netAmountDec = String.format("%0" + (10 - netAmountDec.length()) + "d%s", 0, netAmountDec);

                    String command = "";
                    //SALE or RETURN COMMAND
                    if (line.units > 0) {
                        command = "D*5" + plu + df.format(taxID) + amountDec + units + netAmountDec + "           " + name;
                    } else {
                        command = "D*2" + plu + df.format(taxID) + amountDec + units + netAmountDec + "           " + name;
                    }

                    SendCommand(command);

                }


                String closeTransaction = "";
                if (document.getHeader().tableNumber != 0) {
                    if (document.getHeader().roomName != null || document.getHeader().roomName !="") {
                        closeTransaction = document.getHeader().roomName + " - "+ document.getHeader().tableNumber;
                    } else {
                        closeTransaction = document.getHeader().tableNumber + "";
                    }
                }

                DecimalFormat totalFormat = new DecimalFormat("#0.00");
                String netTotalDec = totalFormat.format(netTotal).replace(",", "").replace(".", "");
                String totalCommand = String.format("%0" + (10 - netTotalDec.length()) + "d%s", 0, netTotalDec);

            // Closing command for the table, with the same table prefix and final digit 1.
            SendCommand("D*#03" + table + "1");

                CloseConnection();

            completed = true;
            try {
                Settings.setLastNovitusDocumentNumber(document.getHeader().serie + " - " + document.getHeader().number);
                Settings.saveSettings();
            } catch (Exception ex) {
                // A failed save does not change the result of a sent ticket
            }


        } catch (IOException | InterruptedException E) {
            // The result is false after an I/O error; the message is left in ErrorMessage.
            CloseConnection();
            completed = false;
            ErrorMessage = E.getMessage();
        }

        return completed;
    }

    /**
     * Moves a table in one command built from source and target numbers, three digits each: from
     * table 5 to 12 it sends "D*#06005012". A rejected command closes the connection and copies
     * the device error; any exception gives false with its message.
     */
    @Override
    public boolean TransferWholeTable(Document document, int auto, int SlipNumber, int EcrCashier, String maxNetValuesOfItems, String currency) throws InterruptedException, IOException {
        try {
            OpenConnection();
            SendEnq();
            DecimalFormat df = new DecimalFormat("000");

            if (!SendCommand("D*#06" + df.format(document.getHeader().sourceTableNumber) + df.format(document.getHeader().tableNumber))) {
                CloseConnection();
                ErrorMessage = ResponseErrorMessage;

                return false;
            }
            CloseConnection();
            return true;
        } catch (Exception ex) {
            ErrorMessage = ex.getMessage();
            return false;
        }

    }

    /**
     * Sends nothing to the register: it only prints the bill on the network printer when the
     * print-on-close setting is on, and always reports success.
     */
    @Override
    public boolean MakeSubtotal(Document document, int auto, int SlipNumber, int EcrCashier) throws InterruptedException, IOException {
            if (Settings.getPrintBillOnTableClose()) {
                AppLogger.debug("Printing subtotal bill for table: "+document.getHeader().tableNumber);
                DocumentDesigner designer = new DocumentDesigner();
                String str = designer.DesignBill(document);
                final PosPrinter printer = new PosPrinter();
                printer.PrintString(str, Settings.getBillPrinterIp(), 9100);
            }

            return true;

    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        // Always false; this class writes no drawer command.
        return false;
    }

    @Override
    public boolean VoidSale(Document document, int auto, int SlipNumber, int EcrCashier, String maxNetValuesOfItems, String currency) throws InterruptedException, IOException {
        // Always true without contacting the register.
        return true;
    }

    /**
     * Sends "D*R2" in one short session; the command's result is not checked, so only an I/O or
     * interrupt error yields false.
     */
    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        ErrorMessage = "";
        try {
            OpenConnection();
            SendEnq();
            SendCommand("D*R2");
            CloseConnection();
            completed = true;


        } catch (IOException | InterruptedException E) {
            completed = false;
            ErrorMessage = E.getMessage();
        }

        return completed;
    }

    /**
     * Same session as GetXReport, with the "D*R1" command.
     */
    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        ErrorMessage = "";
        try {
            OpenConnection();
            SendEnq();
            SendCommand("D*R1");
            CloseConnection();
            completed = true;


        } catch (IOException | InterruptedException E) {
            completed = false;
            ErrorMessage = E.getMessage();
        }

        return completed;
    }

    /**
     * Holds nothing between calls, since each operation opens and closes its own connection.
     */
    @Override
    public void Destroy() {

    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
       // Returns null rather than a list; this class reads no tables from the register.
       return null;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document document, String FiscalMark, String Aa, String Date) throws InterruptedException, IOException {
        // Returns null; no signature token is produced here.
        return null;
    }

    /**
     * Capability flags for this register; only the report and order-ticket flags follow the
     * arguments, the rest are fixed. The Intent overload below writes the same fourteen keys and
     * values, so both must change together.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean ReportXEnabled, Boolean ReportZEnabled, Boolean hasSpecialPrinter) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("canPrintSale",false);
        values.put("canPrintCopy",false);
        values.put("canOpenCashDrawer",true);
        values.put("canDoSubTotal",true);
        values.put("canPrintsSubTotal",false);
        values.put("canPrintXReport",ReportXEnabled);
        values.put("canPrintZReport",ReportZEnabled);
        values.put("canRegisterCashIn",false);
        values.put("canRegisterCashOut",false);
        values.put("canRegisterUserLogIn",false);
        values.put("canRegisterUserLogOut",false);
        values.put("canPrintOrderTickets",hasSpecialPrinter);
        values.put("canReadCustomerData",true);
        values.put("canChangeTable",true);

        return values;
    }

    @Override
    public void GetBehavior(Boolean ReportXEnabled, Boolean ReportZEnabled, Boolean hasSpecialPrinter, Intent ecrBus) {
        ecrBus.putExtra("canPrintSale",false);
        ecrBus.putExtra("canPrintCopy",false);
        ecrBus.putExtra("canOpenCashDrawer",true);
        ecrBus.putExtra("canDoSubTotal",true);
        ecrBus.putExtra("canPrintsSubTotal",false);
        ecrBus.putExtra("canPrintXReport",ReportXEnabled);
        ecrBus.putExtra("canPrintZReport",ReportZEnabled);
        ecrBus.putExtra("canRegisterCashIn",false);
        ecrBus.putExtra("canRegisterCashOut",false);
        ecrBus.putExtra("canRegisterUserLogIn",false);
        ecrBus.putExtra("canRegisterUserLogOut",false);
        ecrBus.putExtra("canPrintOrderTickets",hasSpecialPrinter);
        ecrBus.putExtra("canReadCustomerData",true);
        ecrBus.putExtra("canChangeTable",true);
    }


    /**
     * Starts a session by writing one ENQ byte and waiting through ReadACK; its boolean is
     * dropped, so a missing ACK does not stop the caller and only stream exceptions do.
     */
    private void SendEnq() throws IOException, InterruptedException {
        out.write(ENQ);
        ReadACK();
    }

    private void SendEtx() throws IOException {
        out.write(ETX);
    }

    /**
     * Writes one framed command and reads whatever reply arrives. The frame is STX, the command,
     * ETX and the four-character checksum of STX plus command plus ETX.
     */
    private boolean SendCommand(String Command) throws IOException, InterruptedException {
        String stx = String.valueOf((char) 2);
        String etx = String.valueOf((char) 3);
        String stxcommand = stx + Command + etx;
        String crc = calcCRC(Command);
        String message = stxcommand + crc;
        Thread.sleep(50);
        int attemptsLeft = 5;
        int pollIntervalMs = 100;
        boolean nomessage = true;
        int[] unsignedBytes = ToUnsignedInt(message);
        for (int i = 0; i < unsignedBytes.length; i++) {
            out.write(unsignedBytes[i]);
        }
        out.flush();

        // Input is polled no sooner than 50 ms after the flush.
        Thread.sleep(50);
        // Polls available() up to five times at 100 ms, about half a second; if no byte arrives
        // the loop ends and the method returns true, so silence counts as success.
        while (nomessage) {
            //no message even after pollIntervalMs, get out.
            if (in.available() == 0) {
                Thread.sleep(pollIntervalMs);
                if (--attemptsLeft == 0) {
                    nomessage = false;
                }
            } else {
                nomessage = false;
            }
        }

        // All bytes available at that moment are read at once, and a first byte of 6 is answered
        // with ACK. A first byte of 4 or 6 means success; otherwise the whole reply is hex-encoded
        // and looked up, so a single 0x1A gives "1A" and "Too many sale items on receipt", while a
        // longer reply gives "Unknown error.".
        if (in.available() > 0) {
            byte[] res = new byte[in.available()];
            int g = in.read(res);
            if (res[0] == 6) {
                out.write(ACK);
                out.flush();
            }
            String s = bytesToHex(res);
            Log.d("Novitus command", Command);
            Log.d("Novitus response", s);
            if (res[0] == 4 || res[0] == 6) {

            } else {
                ResponseErrorMessage = GetErrorMessage(s);
                return false;
            }

        }
        return true;
    }

    /**
     * Encodes with windows-1253, the Greek single-byte code page, and maps each signed byte into
     * 0..255 so OutputStream.write(int) and the checksum see the same values: byte -56 becomes
     * 200.
     */
    private int[] ToUnsignedInt(String encoded) throws UnsupportedEncodingException {
        byte[] data = encoded.getBytes("windows-1253");
        int[] bytes = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            int signedVal = data[i];
            if (signedVal < 0) {
                int intVal = 256 + signedVal;
                bytes[i] = intVal;
            } else {
                bytes[i] = signedVal;
            }
        }
        return bytes;
    }

    /**
     * Maps a reply written as uppercase hex to a message; any string without a case here gives
     * "Unknown error.".
     */
    private String GetErrorMessage(String s) {
        String error = "";
        switch (s) {
            case "08":
                error = "PLU not found";
                break;
            case "2C":
                error = "Receipt opened manually (from keyboard)";
                break;
            case "05":
                error = "Disallowed character in the field of name";
                break;
            case "14":
                error = "Sales locked";
                break;
            case "19":
                error = "Price is programmed and non-zero price was inserted or the price is open and zero price was inserted or the price is locked";
                break;
            case "04":
                error = "Character does not represent a digit in fields of price, quantity or value";
                break;
            case "0F":
                error = "Overflow of fiscal totalizers or cash / cashier totalizers or no cashier is logged-in";
                break;
            case "0E":
                error = "Internal error";
                break;
            case "25":
                error = "Wrong internal timer setting";
                break;
            case "2F":
                error = "Maximum price exceeded";
                break;
            case "2E":
                error = "Cancelling (STORNO) operation would reduce value of sales in a VAT rate below zero";
                break;
            case "1C":
                error = "Total receipt amount too big";
                break;
            case "15":
                error = "Too big value in the field: price, quantity, value or multiple “quantity x unit price” is different as the value";
                break;
            case "1A":
                error = "Too many sale items on receipt";
                break;
            case "1B":
                error = "No quantity in sale item";
                break;
            case "1D":
                error = "Receipt buffer error";
                break;
            case "09":
                error = "Invalid VAT rate (out of range or incompatible with the rate from the base)";
                break;
            case "2D":
                error = "No department";
                break;
            default:
                error = "Unknown error.";
        }

        return error;
    }

    /**
     * Wraps the command in STX and ETX again so the checksum covers exactly the bytes SendCommand
     * writes before it.
     */
    private String calcCRC(String inpt) throws UnsupportedEncodingException {
        String stx = String.valueOf((char) 2);
        String etx = String.valueOf((char) 3);
        String stxcommand = stx + inpt;
        stxcommand = stxcommand + etx;
        return CRC_Checkout(stxcommand);
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; {0x06, 0x1A} gives "061A".
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * XORs each byte shifted left by its index modulo 9; << binds tighter than ^, so the shift
     * applies before the XOR. For bytes 02, 41, 03 the terms are 0x02, 0x82 and 0x0C, giving 0x8C,
     * sent as "008c" in lowercase. A byte shifted by at most 8 stays below 0x10000, so the hex
     * never exceeds four digits and addChars only pads.
     */
    private String CRC_Checkout(String inpt) throws UnsupportedEncodingException {
        int res = 0x00;
        int[] res2 = ToUnsignedInt(inpt);
        for (int b = 0; b < res2.length; b++) {
            res = res ^ res2[b] << (b % 9);
        }
        String hexChecksum = Integer.toHexString(res);
        hexChecksum = addChars(hexChecksum, "0", 4, true);
        return hexChecksum;
    }

    /**
     * Pads s with c to length l, before or after, or cuts it to its first l characters; a zero or
     * negative l returns s unchanged. "8c" with "0", 4 and before gives "008c".
     */
    private String addChars(String s, String c, int l, Boolean before) {
        String result = s;
        int len = s.length();
        if (l <= 0) {
            return result;
        }
        if (len > l) {
            result = result.substring(0, l);
        } else {
            for (int i = 0; i < (l - len); i++) {
                if (before) {
                    result = c + result;
                } else {
                    result = result + c;
                }
            }
        }

        return result;
    }

    /**
     * Waits 50 ms, then checks three times 50 ms apart: true when the first byte read is 6, false
     * when it is 0 or nothing arrives. Any other first byte is consumed and the next check runs.
     */
    private boolean ReadACK() throws InterruptedException, IOException {

        Thread.sleep(50);
        int attemptsLeft = 3;
        byte[] res;
        while (attemptsLeft > 0) {

            if (in.available() > 0) {
                res = new byte[in.available()];
                int g = in.read(res);
                if (res[0] == 6) {
                    // ACK
                    return true;
                } else if (res[0] == 0) {

                    return false;
                }
            }
            --attemptsLeft;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Runs a fixed sequence of commands on a new thread and joins it, so the socket work runs off
     * the calling thread, as Android requires for network access from the main thread, while the
     * caller still blocks until it ends. Errors land in completed and ErrorMessage, not in
     * exceptions.
     */
    public void MakeTestSale() throws InterruptedException {


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    OpenConnection();
                    SendEnq();
                    SendCommand("S*1                 0                 0");
                    SendCommand("D*500000000000000023001000000416700000010000000004167           ΠAAASD                                  ");
                    SendCommand("D*4000000416700000041670000000000000000000000000000000000000000");
                    CloseConnection();
                    completed = true;


                } catch (IOException | InterruptedException E) {
                    completed = false;
                    ErrorMessage = E.getMessage();
                }
            }
        });

        t.start();
        t.join();
    }
}
