/*
 * Sends sales, order tickets and report requests to a fiscal cash register over a TCP socket, as
 * text commands framed by SendCommand. Every device operation follows the same order. It calls
 * OpenConnection, then SendEnq (an ENQ byte answered by ACK), then a series of SendCommand calls,
 * then CloseConnection. The commands include S*1 to open a receipt, D*5 or D*2 per line, D*D5 and
 * D*D6 discounts and a D*4 close. SendCommand adds STX, ETX and a four-hex-digit checksum from
 * CRC_Checkout, encodes in windows-1253 and judges the reply by its first byte. A rejected command
 * leaves its text in the static ResponseErrorMessage, which callers copy into ErrorMessage before
 * closing and returning false, while the field completed carries each result.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;
import android.util.Log;

import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class Novitus extends Ecr {

    /**
     * Kept from the constructor and read only by OpenConnection, which connects to this address
     * again for each operation.
     */
    private String host;
    private int port;
    /**
     * The socket and both streams are recreated by each OpenConnection and used by SendEnq,
     * SendCommand and ReadACK; they stay null until the first connection.
     */
    private Socket socket;
    private OutputStream out;
    protected InputStream in;
    /**
     * Result of the last operation, written by every device method and by the test-sale thread,
     * and returned to the caller.
     */
    private boolean completed = false;

    /**
     * Static, so one rejected command's text is shared by every instance until the next rejection
     * overwrites it; SendCommand never clears it on success.
     */
    private static String ResponseErrorMessage;

    /**
     * Upper-case digits, so bytesToHex output matches the upper-case keys in GetErrorMessage.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public Novitus(String host, int port, boolean blockOnPrepare, boolean preventTableOvertake)
    {
        super(host, port, blockOnPrepare, preventTableOvertake);
        this.host = host;
        this.port = port;
    }

    /**
     * Connects with a 5000 ms timeout and sets a 5000 ms read timeout; a failed connect throws an
     * IOException that each caller's catch turns into a false result carrying the exception
     * message.
     */
    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {

        socket = new Socket();
        socket.connect(new InetSocketAddress(this.host, this.port), 5000);
        socket.setSoTimeout(5000);
        in  = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /**
     * Each close step has its own catch of Throwable, so one failure cannot skip the later steps,
     * and neither can null streams when OpenConnection never ran. This lets the return-check paths
     * call it before any connection exists. The flush comes first, and a 50 ms pause separates it
     * from closing the input, output and socket.
     */
    @Override
    protected void CloseConnection() {
        try {
            out.flush();
        } catch (Throwable ignore) {
        }
        try {
            Thread.sleep(50);
        } catch (Throwable ignore) {
        }
        try {
            in.close();
        } catch (Throwable ignore) {
        }
        try {
            out.close();
        } catch (Throwable ignore) {
        }
        try {
            socket.close();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Prints a fiscal receipt for the document and returns true on success; on failure
     * ErrorMessage holds the device or exception text. It checks returns against sales per VAT
     * code, then opens the receipt and sends the lines sales first, with any line and document
     * discounts. It closes with the payment split into cash and card amounts. Only IOException and
     * InterruptedException are caught, so runtime exceptions from the document data reach the
     * caller.
     */
    @Override
    public boolean MakeSale(Document doc, int CashierId, int RECEIPT_LINES_FONT_HEIGHT, int LinesPerPage,
                            String EPOS_PRINTER_IP, String BILL_PRINTER_IP) throws InterruptedException, IOException {
        ErrorMessage = "";
        // For service type 1 with HasDeltiaParaggelias set, nothing goes to the device: a bill may
        // be printed on the configured bill printer at port 9100, and the sale counts as done.
        if (doc.getHeader().serviceTypeId == 1) {
            if (doc.getHeader().getAdditionalFields().HasDeltiaParaggelias == true)
            {
                if(Settings.getPrintBillOnTableClose() == true) {
                    String printString = new DocumentDesigner().DesignBill(doc);
                    new PosPrinter().PrintString(printString, Settings.getBillPrinterIp(), 9100);
                }
                completed = true;
                return completed;
            }
        }
        try {
            // "00" gives the two-digit VAT field, so code 1 becomes "01".
            DecimalFormat decimalFormat = new DecimalFormat("00");
            DecimalFormat decimalFormatPrices = new DecimalFormat("0000000000");

            List<DocumentLine> lines = doc.getLines();
            // Runs before any connection. Each return line (negative units) is compared with the
            // units × price total of the sale lines whose first tax id matches. Example: sales of
            // 2 × 3.00 = 6.00 and a return of -3 × 2.50 = 7.50 under the same tax id fail with the
            // Greek message, as 7.50 > 6.00. Every line needs at least one tax, since get(0) on an
            // empty list throws an exception the catch does not handle.
            for(DocumentLine dl: lines){
                if(dl.units < 0){
                    double linesTotal = 0;
                    for(DocumentLine dlsum: lines){
                        if(dlsum.units > 0 && dlsum.getTaxes().get(0).taxID == dl.getTaxes().get(0).taxID){
                            linesTotal +=  dlsum.units * dlsum.price.doubleValue() ;
                        }
                    }
                    if(dl.units*-1*dl.price.doubleValue() > linesTotal){
                        CloseConnection();
                        completed = false;
                        ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                        return completed;
                    }
                }
            }
            // SendEnq drops ReadACK's answer, so a missing ACK does not stop the sale; only a
            // rejected S*1 does.
            OpenConnection();
            SendEnq();
            String openReceipt = "S*1                 0                 0";
            if (SendCommand(openReceipt) == false) {
                CloseConnection();
                completed = false;
                ErrorMessage = ResponseErrorMessage;
                return completed;
            }
            // Order the lines - positive lines first.
            List<DocumentLine> docLines = doc.getLines();
            // Sale lines (D*5) must reach the device before return lines (D*2), since a return
            // that takes a VAT rate's sales below zero gives error 2E. The sort is descending by
            // units. Collections.sort is stable, so lines with equal units keep their document
            // order.
            Collections.sort(docLines, new Comparator<DocumentLine>() {
                @Override
                public int compare(final DocumentLine doc1, final DocumentLine doc2) {
                    return Double.compare(doc2.units, doc1.units);

                }
            });
            for(DocumentLine docLine : docLines) {
                // Only the first tax entry sets the VAT code; id 0 is sent as 1.
                int vc = docLine.getTaxes().get(0).taxID;
                if(vc == 0)
                    vc = 1;

                // Each modifier with a positive price adds its total, spread over the line's
                // units, to the line's unit price. This changes the price on the document object
                // itself. Example: a line of 2 units at 5.00 with a modifier of 0.50 × 2 gives
                // 5.00 + 1.00 / 2 = 5.50.
                if(docLine.getModifiers() != null){
                    for(DocumentLine dl: docLine.getModifiers()){
                        if(dl.price != null && dl.price.doubleValue() > 0)
                            docLine.price = docLine.price .add(BigDecimal.valueOf((dl.price.doubleValue() * dl.units) / docLine.units));
                    }
                }
                // Names are cut or space-padded to exactly 40 characters to fill the fixed name
                // field.
                String productName = docLine.name.length() > 40 ? docLine.name.substring(0, 40) : docLine.name;
                productName = String.format("%-40s", productName);
                String saleCommand;
                String itemPrice;
                // A negative price is negated, so the price field carries its magnitude.
                if(docLine.price.doubleValue() > 0){
                    if(docLine.units > 0) {
                        itemPrice = new DecimalFormat("#0.00").format(docLine.price);
                    }
                    else {
                        itemPrice = new DecimalFormat("#0.00").format(docLine.price.doubleValue());
                    }
                }else {
                    itemPrice = new DecimalFormat("#0.00").format(docLine.price.doubleValue() * -1);
                }
                // Removing the separator turns the amount into hundredths. The %0Nd pattern then
                // prints the integer 0 with width 10 minus the length, as a zero prefix. Example:
                // 5.50 becomes "550", the pattern becomes "%07d", and the field is "0000000550".
                // The same padding builds every ten-digit field below.
                itemPrice = itemPrice.replace(",", "").replace(".", "");
                itemPrice = String.format("%0" + (10-itemPrice.length()) + "d%s", 0, itemPrice);

                // Quantity is sent unsigned in thousandths: 1.5 or -1.5 becomes "1.500" and then
                // "0000001500".
                String itemQuantity;
                if(docLine.units > 0)
                    itemQuantity = new DecimalFormat("#0.000").format(docLine.units);
                else
                    itemQuantity = new DecimalFormat("#0.000").format(docLine.units * -1);

                itemQuantity = itemQuantity.replace(",", "").replace(".", "");
                itemQuantity = String.format("%0" + (10-itemQuantity.length()) + "d%s", 0, itemQuantity);

                // The line value is the absolute units times the adjusted price, computed here
                // rather than taken from the line: 2 × 5.50 gives "11.00" and then "0000001100".
                Double value;
                if(docLine.units > 0)
                    value = docLine.units * docLine.price.doubleValue();
                else
                    value = docLine.units * -1 * docLine.price.doubleValue();

                String itemValue = new DecimalFormat("#0.00").format(value).replace(",", "").replace(".", "");
                itemValue = String.format("%0" + (10-itemValue.length()) + "d%s", 0, itemValue);

                // D*5 sends a sale and D*2 a return, with the same layout. The fields are an
                // 18-digit product id, a two-digit VAT code, price, quantity and value, then
                // eleven spaces and the 40-character name.
                if(docLine.units>0)
                    saleCommand = "D*5" +
                            String.format("%018d", docLine.productId) +
                            decimalFormat.format(vc) +
                            itemPrice + itemQuantity + itemValue + "           " + productName;
                else
                    saleCommand = "D*2" +
                            String.format("%018d", docLine.productId) +
                            decimalFormat.format(vc) +
                            itemPrice + itemQuantity + itemValue + "           " + productName;

                Log.d("Novitus item command", saleCommand);
                if (SendCommand(saleCommand) == false) {
                    CloseConnection();
                    completed = false;
                    ErrorMessage = ResponseErrorMessage;
                    return completed;
                }
                // A line percentage is sent as D*D5 right after its line, in hundredths padded to
                // ten digits and followed by 50 spaces: 10 becomes "0000001000".
                if(docLine.discountPercentage > 0){
                    String percentageString = new DecimalFormat("#0.00").format(docLine.discountPercentage).replace(",", "").replace(".", "");
                    percentageString = String.format("%0" + (10 - percentageString.length()) + "d%s", 0, percentageString);
                    saleCommand = "D*D5" + percentageString + "                                                  ";
                    if (SendCommand(saleCommand) == false) {
                        CloseConnection();
                        completed = false;
                        ErrorMessage = ResponseErrorMessage;
                        return completed;
                    }
                }
            }

            // The header discount goes as D*D6 after all lines, in the same ten-digit hundredths
            // form; getDiscount() must return an object, since percentage is read without a null
            // check.
            Discount discount = doc.getHeader().getDiscount();
            if(discount.percentage > 0){
                String discountString = new DecimalFormat("#0.00").format(discount.percentage).replace(",", "").replace(".", "");
                discountString = String.format("%0" + (10 - discountString.length()) + "d%s", 0, discountString);
                String discountCommand = "D*D6" + discountString + "                                                  ";
                if (!SendCommand(discountCommand)) {
                    CloseConnection();
                    completed = false;
                    ErrorMessage = ResponseErrorMessage;
                    return completed;
                }
            }

            int TerminalNumber = 0;
            boolean preloaded = false;
            String cashAmount = "0000000000";
            String cardAmount = "0000000000";
            BigDecimal cashTotal = BigDecimal.ZERO;
            BigDecimal cardTotal = BigDecimal.ZERO;
            // Cash means (id 1 with a description) are summed into cashAmount and the means of
            // any other kind into cardAmount. TerminalNumber ends as the last mean's value, unless
            // a preloaded mean with a terminal sets it.
            for (DocumentPaymentMean dpm : doc.getPaymentMeans())
            {
                TerminalNumber = dpm.TerminalNumber;
                // A mean counts as cash only when its id is 1 and its description is not the empty
                // string, so a null description also counts as cash. The running total is
                // reformatted each time: cash means of 10.00 and 5.00 leave "0000001500".
                if(dpm.paymentMeanId == 1 && !"".equals(dpm.description)) {
                    cashTotal = cashTotal.add(dpm.amount);
                    String paymentAmountString = new DecimalFormat("#0.00").format(cashTotal).replace(",", "").replace(".", "");
                    paymentAmountString = String.format("%0" + (10 - paymentAmountString.length()) + "d%s", 0, paymentAmountString);
                    cashAmount = paymentAmountString;
                }else{
                    cardTotal = cardTotal.add(dpm.amount);
                    String paymentAmountString = new DecimalFormat("#0.00").format(cardTotal).replace(",", "").replace(".", "");
                    paymentAmountString = String.format("%0" + (10 - paymentAmountString.length()) + "d%s", 0, paymentAmountString);
                    cardAmount = paymentAmountString;
                    // Once a preloaded mean with a terminal is seen, preloaded stays true, though
                    // a later mean can still overwrite TerminalNumber.
                    if(dpm.TerminalNumber > 0 && dpm.preloaded){
                        preloaded = dpm.preloaded;
                        TerminalNumber = dpm.TerminalNumber;
                    }
                }
            }
            // The total field comes from the header's netAmount, not from the sum of the lines
            // sent.
            String totalPrice_ = new DecimalFormat("#0.00").format(doc.getHeader().netAmount.doubleValue()).replace(",", "").replace(".", "");
            totalPrice_ = String.format("%0" + (10 - totalPrice_.length()) + "d%s", 0, totalPrice_);
            String closeReceipt;


            // There are three close layouts. Without a terminal: "D*4", total, cash, ten zeros,
            // card and twenty zeros. With a terminal, an "A" follows "D*4". For preloaded means
            // the card amount sits after four zero blocks; otherwise it sits after one zero block
            // and is followed by thirty zeros. Both terminal forms end with the terminal number as
            // plain decimal digits, with no padding.
            if(TerminalNumber == 0)
                closeReceipt = "D*4" + totalPrice_ + cashAmount + "0000000000" + cardAmount + "00000000000000000000";
            else {
                if(preloaded) {
                    closeReceipt = "D*4" + "A" + totalPrice_ + cashAmount + "0000000000" + "0000000000" + "0000000000" + "0000000000" + cardAmount + TerminalNumber;
                }
                else
                    closeReceipt = "D*4" + "A" + totalPrice_ + cashAmount + "0000000000" + cardAmount + "000000000000" + "000000000000" + "000000" + TerminalNumber;
            }
            if (SendCommand(closeReceipt) == false) {
                CloseConnection();
                completed = false;
                ErrorMessage = ResponseErrorMessage;
                return completed;
            }
            // The close command is logged only after the device accepted it.
            AppLogger.debug("Novitus close receipt command: " + closeReceipt);
            CloseConnection();
            // After closing, the method waits 3000 ms before reporting success.
            Thread.sleep(3000);
            completed = true;

        } catch (IOException | InterruptedException e) {
            CloseConnection();
            completed = false;
            ErrorMessage = e.getMessage() ;
        }
        return completed;
    }

    /**
     * Always returns false without contacting the device.
     */
    @Override
    public boolean MakeSubtotal(Document doc, int CashierId, int RECEIPT_LINES_FONT_HEIGHT, int LinesPerPage) throws InterruptedException, IOException {
        return false;
    }

    /**
     * Prints an order ticket through the same S*1, D*5/D*2, D*D5, D*D6 and D*4 sequence as
     * MakeSale, with some differences. The return check and the line values use each line's
     * netAmount. Lines keep their document order, and each line gets a random product id. The
     * close uses the summed line values as both the total and the cash amount.
     */
    @Override
    public boolean MakeDeltioParagelias(Document doc, int CashierId, int RECEIPT_LINES_FONT_HEIGHT, int LinesPerPage,
                                        String EPOS_PRINTER_IP, String BILL_PRINTER_IP) throws InterruptedException, IOException {
        ErrorMessage = "";
        try {
            DecimalFormat decimalFormat = new DecimalFormat("00");
            DecimalFormat decimalFormatPrices = new DecimalFormat("0000000000");
            List<DocumentLine> lines = doc.getLines();
            // Same return check as in MakeSale but on netAmount: sales with a net of 6.00 under a
            // tax id reject a return whose net is -7.50.
            for(DocumentLine dl: lines){
                if(dl.units < 0){
                    double linesTotal = 0;
                    for(DocumentLine dlsum: lines){
                        if(dlsum.units > 0 && dlsum.getTaxes().get(0).taxID == dl.getTaxes().get(0).taxID){
                            linesTotal +=  dlsum.netAmount.doubleValue() ;
                        }
                    }
                    if(dl.netAmount.doubleValue() * -1 > linesTotal){
                        CloseConnection();
                        completed = false;
                        ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                        return completed;
                    }
                }
            }

            OpenConnection();
            SendEnq();
            String openReceipt = "S*1                 0                 0";
            if (SendCommand(openReceipt) == false) {
                CloseConnection();
                completed = false;
                ErrorMessage = ResponseErrorMessage;
                return completed;
            }
            Double totalAmount = 0.0;

            for(DocumentLine docLine : doc.getLines()) {
                int vc = docLine.getTaxes().get(0).taxID;
                if(vc == 0)
                    vc = 1;
                if(docLine.getModifiers() != null){
                    for(DocumentLine dl: docLine.getModifiers()){
                        if(dl.price != null && dl.price.doubleValue() > 0)
                            docLine.price = docLine.price .add(BigDecimal.valueOf((dl.price.doubleValue() * dl.units) / docLine.units));
                    }
                }
                String productName = docLine.name.length() > 40 ? docLine.name.substring(0, 40) : docLine.name;
                productName = String.format("%-40s", productName);

                // The product id is random on every line: nextDouble() × 10^14 gives at most 14
                // digits, zero-padded on the left to 18, and a new Random is made for each line.
                Random rand = new Random();
                String productId = String.format("%018d", (long)(rand.nextDouble() * 100000000000000.0));

                Double totalItemGross;
                if(docLine.grossAmount != null && docLine.grossAmount.doubleValue() != 0)
                    totalItemGross = docLine.grossAmount.doubleValue();
                else
                    totalItemGross = docLine.netAmount.doubleValue();

                // The unit price is grossAmount divided by units, or netAmount when gross is null
                // or zero. Each positive modifier adds its net × units share. Example: a gross of
                // 12.00 over 2 units is 6.00, and a modifier of 0.50 × 2 adds 0.50, sending
                // "0000000650". Modifiers must have a netAmount, since it is read without a null
                // check.
                Double totalItemGrossFixed = totalItemGross / docLine.units;
                if(docLine.getModifiers() != null) {
                    for (DocumentLine modifier : docLine.getModifiers()) {
                        if(modifier.netAmount.doubleValue() > 0) {
                            totalItemGrossFixed += (modifier.netAmount.doubleValue() * modifier.units) / docLine.units;
                        }
                    }
                }
                String itemPrice = new DecimalFormat("#0.00").format(totalItemGrossFixed).replace(",", "").replace(".", "");
                itemPrice = String.format("%0" + (10 - itemPrice.length()) + "d%s", 0, itemPrice);

                String itemQuantity;
                if(docLine.units > 0)
                    itemQuantity = new DecimalFormat("#0.000").format(docLine.units);
                else
                    itemQuantity = new DecimalFormat("#0.000").format(docLine.units * -1);

                itemQuantity = itemQuantity.replace(",", "").replace(".", "");
                itemQuantity = String.format("%0" + (10-itemQuantity.length()) + "d%s", 0, itemQuantity);

                // The line value is the absolute netAmount. totalAmount adds sales and subtracts
                // returns, so sales of 11.00 and a return of 3.00 leave 8.00.
                Double value;
                if(docLine.units > 0) {
                    value = docLine.netAmount.doubleValue();
                    totalAmount = totalAmount + value;
                }
                else {
                    value = docLine.netAmount.doubleValue() * -1;
                    totalAmount = totalAmount - value;
                }

                String itemValue = new DecimalFormat("#0.00").format(value).replace(",", "").replace(".", "");
                itemValue = String.format("%0" + (10-itemValue.length()) + "d%s", 0, itemValue);

                String saleCommand;
                if(docLine.units>0)
                    saleCommand = "D*5" + productId +
                            decimalFormat.format(vc) +
                            itemPrice + itemQuantity + itemValue + "           " + productName;
                else
                    saleCommand = "D*2" + productId +
                            decimalFormat.format(vc) +
                            itemPrice + itemQuantity + itemValue + "           " + productName;

                Log.d("Novitus sale:", saleCommand);
                if (SendCommand(saleCommand) == false) {
                    CloseConnection();
                    completed = false;
                    ErrorMessage = ResponseErrorMessage;
                    return completed;
                }
                if(docLine.discountPercentage > 0){
                    String percentageString = new DecimalFormat("#0.00").format(docLine.discountPercentage).replace(",", "").replace(".", "");
                    percentageString = String.format("%0" + (10 - percentageString.length()) + "d%s", 0, percentageString);
                    saleCommand = "D*D5" + percentageString + "                                                  ";
                    if (SendCommand(saleCommand) == false) {
                        CloseConnection();
                        completed = false;
                        ErrorMessage = ResponseErrorMessage;
                        return completed;
                    }
                }
            }
            Discount discount = doc.getHeader().getDiscount();
            if(discount.percentage > 0){
                String discountString = new DecimalFormat("#0.00").format(discount.percentage).replace(",", "").replace(".", "");
                discountString = String.format("%0" + (10 - discountString.length()) + "d%s", 0, discountString);
                String discountCommand = "D*D6" + discountString + "                                                  ";
                if (!SendCommand(discountCommand)) {
                    CloseConnection();
                    completed = false;
                    ErrorMessage = ResponseErrorMessage;
                    return completed;
                }
            }
//Comment field
            String commentLine = "";
            if(doc.getHeader().tableNumber != 0) {
                if(doc.getHeader().roomName == null || doc.getHeader().roomName.isEmpty())
                    commentLine = "ΤΡΑΠΕΖΙ: " + String.valueOf(doc.getHeader().tableNumber);
                else
                    commentLine = doc.getHeader().roomName + " - " + String.valueOf(doc.getHeader().tableNumber);
            }
            if(commentLine != ""){
                commentLine = commentLine.length() > 40 ? commentLine.substring(0, 40) : commentLine;
                commentLine = String.format("%-35s", commentLine);
            }
 // END Comment field
            String totalPrice = new DecimalFormat("#0.00").format(totalAmount).replace(",", "").replace(".", "");
            totalPrice = String.format("%0" + (10 - totalPrice.length()) + "d%s", 0, totalPrice);
            totalAmount = totalAmount + 0;
            String totalPrice_ = new DecimalFormat("#0.00").format(totalAmount).replace(",", "").replace(".", "");
            totalPrice_ = String.format("%0" + (10 - totalPrice_.length()) + "d%s", 0, totalPrice_);
            // The summed total fills both the total and the cash field, followed by forty zeros: a
            // total of 8.00 gives "D*4", "0000000800" twice, then the zeros.
            String closeReceipt = "D*4" + totalPrice_ + totalPrice + "0000000000000000000000000000000000000000";
            if (SendCommand(closeReceipt) == false) {
                CloseConnection();
                completed = false;
                ErrorMessage = ResponseErrorMessage;
                return completed;
            }
            CloseConnection();
            completed = true;

        } catch (IOException | InterruptedException e) {
            CloseConnection();
            completed = false;
            ErrorMessage = e.getMessage();
        }
        return completed;
    }

    /**
     * Refuses every call with a fixed Greek message and never contacts the device.
     */
    @Override
    public boolean VoidSale(Document doc, int CashierId, int RECEIPT_LINES_FONT_HEIGHT, int LinesPerPage, String EPOS_PRINTER_IP, String BILL_PRINTER_IP) throws InterruptedException, IOException {
        ErrorMessage = "Δεν μπορεί να πραγματοποιηθεί απόδειξη επιστροφής σε ταμειακή";
        return false;
    }

    /**
     * Reports success without sending anything.
     */
    @Override
    public boolean TransferWholeTable(Document doc, int SrcCashierId, int DestCashierId, int RECEIPT_LINES_FONT_HEIGHT, String EPOS_PRINTER_IP, String BILL_PRINTER_IP) throws InterruptedException, IOException {
        return true;
    }

    /**
     * Returns null; no table list is read from the device.
     */
    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    /**
     * Sends the single command D*R2 after ENQ. The SendCommand result is ignored, so true comes
     * back whenever no exception occurs, even when the device rejects the command.
     */
    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        ErrorMessage = "";
        try {
            OpenConnection();
            SendEnq();
            String command = "D*R2";
            SendCommand(command);
            CloseConnection();
            completed = true;

        } catch (IOException | InterruptedException e) {
            CloseConnection();
            completed = false;
            ErrorMessage = e.getMessage() ;
        }
        return completed;
    }

    /**
     * Same flow as GetXReport, with the command D*R1.
     */
    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        ErrorMessage = "";
        try {
            OpenConnection();
            SendEnq();
            String command = "D*R1";
            SendCommand(command);
            CloseConnection();
            completed = true;

        } catch (IOException | InterruptedException e) {
            CloseConnection();
            completed = false;
            ErrorMessage = e.getMessage() ;
        }
        return completed;
    }

    /**
     * Always returns false without contacting the device.
     */
    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }

    /**
     * Returns null without contacting the device.
     */
    @Override
    public PaymentResponse GetSignatureToken(Document doc, String tableId, String CustomerId, String card_payment_amount) throws InterruptedException, IOException{
        return null;
    }
    @Override
    public void Destroy() {

    }

    /**
     * Builds thirteen capability flags: ten fixed, and three passed through from the arguments.
     * The Intent overload below writes the same keys and values, so a change here belongs in both.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets)
    {
        HashMap<String, Object> commands = new HashMap<String, Object>();

        commands.put("canPrintSale", false);
        commands.put("canPrintCopy", false);
        commands.put("canOpenCashDrawer", true);
        commands.put("canDoSubTotal", true);
        commands.put("canPrintsSubTotal", false);
        commands.put("canPrintXReport", canPrintXReport);
        commands.put("canPrintZReport", canPrintZReport);
        commands.put("canRegisterCashIn", false);
        commands.put("canRegisterCashOut", false);
        commands.put("canRegisterUserLogIn", false);
        commands.put("canRegisterUserLogOut", false);
        commands.put("canPrintOrderTickets", canPrintOrderTickets);
        commands.put("canReadCustomerData", true);

        return commands;
    }

    /**
     * Writes the same thirteen keys and values as the map version, as Intent extras.
     */
    @Override
    public void GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets, Intent intent)
    {

        intent.putExtra("canPrintSale", false);
        intent.putExtra("canPrintCopy", false);
        intent.putExtra("canOpenCashDrawer", true);
        intent.putExtra("canDoSubTotal", true);
        intent.putExtra("canPrintsSubTotal", false);
        intent.putExtra("canPrintXReport", canPrintXReport);
        intent.putExtra("canPrintZReport", canPrintZReport);
        intent.putExtra("canRegisterCashIn", false);
        intent.putExtra("canRegisterCashOut", false);
        intent.putExtra("canRegisterUserLogIn", false);
        intent.putExtra("canRegisterUserLogOut", false);
        intent.putExtra("canPrintOrderTickets", canPrintOrderTickets);
        intent.putExtra("canReadCustomerData", true);
    }

    /**
     * Writes one ENQ byte and waits through ReadACK; the boolean it returns is dropped, so callers
     * go on even without an ACK.
     */
    private void SendEnq() throws IOException, InterruptedException {
        out.write(ENQ);
        ReadACK();
    }
    private byte[] ENQ = new byte[]{(byte) 0x05};
    private void SendEtx() throws IOException {
        out.write(ETX);
    }
    private byte[] ETX = new byte[]{(byte) 0x03};
    private byte[] ETB = new byte[]{(byte) 0x11};
    /**
     * Sent back by SendCommand when a reply starts with ACK.
     */
    private byte[] ACK = new byte[]{(byte) 0x06};


    /**
     * Frames the command as STX (0x02), the command, ETX (0x03) and the checksum of command plus
     * ETX, and writes it byte by byte. Returns true when the reply starts with 0x04 or 0x06, or
     * when no reply arrives in time. Any other first byte turns the whole reply, as hex, into
     * ResponseErrorMessage through GetErrorMessage, and returns false.
     */
    private boolean SendCommand(String command) throws IOException, InterruptedException {

        String commandWithEnc = (char)0x02 + command + (char)0x03;
        String CRC = calcCRC (command);
        commandWithEnc = commandWithEnc + CRC;
        Thread.sleep(50);
        int[] intArray = ToUnsignedInt(commandWithEnc);
        for (int unsignedByte: intArray) {
            out.write(unsignedByte);
        }
        out.flush();
        Thread.sleep(50);
        // Wait up to five polls for the printer to answer
        int count = 5;
        boolean condition = true;
        String ResponseMessage = "";
        while(condition){
            if(in.available() == 0) {
                Thread.sleep(100);
                count--;
            }else {
                condition = false;
            }
            if(count == 0){
                condition = false;
            }
        }
        if(in.available() > 0){
            // Reads only what is already buffered, so a reply that arrives in pieces is judged on
            // its first piece. GetErrorMessage matches the whole hex string, so only a one-byte
            // reply such as 0x2E maps to a listed message; longer replies give "Unknown error.".
            byte[] readBuffer = new byte[in.available()];
            in.read(readBuffer);
            if(readBuffer[0] == 6) {
                out.write(ACK);
                out.flush();
            }
            ResponseMessage = bytesToHex(readBuffer);

            if(readBuffer[0] == 4 || readBuffer[0] == 6) {
                return true;
            }else {
                ResponseErrorMessage = GetErrorMessage(ResponseMessage);
                return false;
            }

        }else {
            return true;
        }
    }

    /**
     * Encodes with the windows-1253 code page, so Greek names become single bytes, then lifts
     * signed bytes into 0..255: byte -56 becomes 200. getBytes replaces characters the code page
     * lacks.
     */
    private int[] ToUnsignedInt(String str) throws UnsupportedEncodingException {
        byte[] bytes = str.getBytes("windows-1253");
        int[] output = new int[bytes.length];
        for(int i = 0; i < bytes.length; i++)
            output[i] = bytes[i] < 0 ? 256 + bytes[i] : bytes[i];
        return output;
    }

    /**
     * Keys are two upper-case hex digits, as bytesToHex produces them; any other string, including
     * a multi-byte reply, yields "Unknown error.".
     */
    private String GetErrorMessage(String hexString) {
        String message = "Unknown error.";
        switch(hexString){
            case "04":
                message = "Character does not represent a digit in fields of price, quantity or value";
                break;
            case "05":
                message = "Disallowed character in the field of name";
                break;
            case "08":
                message = "PLU not found";
                break;
            case "09":
                message = "Invalid VAT rate (out of range or incompatible with the rate from the base)";
                break;
            case "0E":
                message = "Internal error";
                break;
            case "0F":
                message = "Overflow of fiscal totalizers or cash / cashier totalizers or no cashier is logged-in";
                break;
            case "14":
                message = "Sales locked";
                break;
            case "15":
                message = "Too big value in the field: price, quantity, value or multiple “quantity x unit price” is different as the value";
                break;
            case "19":
                message = "Price is programmed and non-zero price was inserted or the price is open and zero price was inserted or the price is locked";
                break;
            case "1A":
                message = "Too many sale items on receipt";
                break;
            case "1B":
                message = "No quantity in sale item";
                break;
            case "1C":
                message = "Total receipt amount too big";
                break;
            case "1D":
                message = "Receipt buffer error";
                break;
            case "25":
                message = "Wrong internal timer setting";
                break;
            case "2C":
                message = "Receipt opened manually (from keyboard)";
                break;
            case "2D":
                message = "No department";
                break;
            case "2E":
                message = "Cancelling (STORNO) operation would reduce value of sales in a VAT rate below zero";
                break;
            case "2F":
                message = "Maximum price exceeded";
                break;
        }
        return message;
    }

    /**
     * The checksum covers the command and the closing ETX, but not the leading STX.
     */
    private String calcCRC(String command) throws UnsupportedEncodingException {

        String suffix =  String.valueOf((char)0x03);

        return CRC_Checkout(command + suffix);
    }

    /**
     * Gives two upper-case hex characters per byte, high nibble first: {0x2E, 0x06} becomes
     * "2E06".
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    // XOR of every byte shifted left by its position modulo 9, as four hex digits
    private String CRC_Checkout(String inStr) throws UnsupportedEncodingException {

        // Example: "A" plus ETX gives 0x41 ^ (0x03 << 1) = 0x47, padded to "0047". Shifts stay
        // below 9 and bytes below 256, so cs stays under 0x10000 and addChars only pads. The
        // digits are lower case, as Integer.toHexString gives them.
        int cs = 0;
        int[] mas = ToUnsignedInt(inStr);
        for (int i = 0; i < mas.length; i++)
            cs ^= mas[i] << ( i % 9);

        String shexcs = Integer.toHexString(cs);

        return addChars(shexcs, "0" , 4, true);

    }

    /**
     * Left-pads with ch when Begin is true and right-pads otherwise, or cuts to the first
     * stringLength characters; a length of zero or less returns str unchanged. Example: "47" with
     * "0", 4 and true gives "0047".
     */
    private String addChars(String str, String ch, int stringLength, Boolean Begin) {
        if (stringLength <= 0)
            return (str);
        int strLen = str.length();
        if (strLen > stringLength)
            str = str.substring(0, stringLength);
        else {
            for (int i = 0; i < stringLength - strLen; i++) {
                if (Begin)
                    str = ch + str;
                else
                    str = str + ch;
            }
        }
        return str;
    }

    /**
     * Waits 50 ms, then checks up to three times 50 ms apart, about 200 ms in all. Returns true
     * when the buffered reply starts with ACK (0x06), and false when it starts with 0x00 or
     * nothing arrives. Other first bytes are consumed and checking goes on.
     */
    private boolean ReadACK() throws InterruptedException, IOException {
        boolean repeat = true;
        int count = 3;
        Thread.sleep(50);
        while (repeat) {
            if(in.available() > 0){
                byte[] readBuffer = new byte[in.available()];
                in.read(readBuffer);
                if (readBuffer[0] == 6)
                    return true;
                if (readBuffer[0] == 0)
                    return false;
            }
            count--;
            Thread.sleep( 50);
            if (count == 0)
                repeat = false;
        }
        return false;
    }

    /**
     * Sends a fixed open, item and close command sequence on a new thread, and join blocks the
     * caller until it ends. Replies are not checked; an exception sets completed to false and
     * ErrorMessage to its message.
     */
    public void MakeTestSale () throws InterruptedException {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OpenConnection();
                    SendEnq();
                    String openReceipt = "S*1                 0                 0";
                    SendCommand(openReceipt);
                    String itemSale = "D*500000000000000023001000000416700000010000000004167           ΠAAASD                                  ";
                    SendCommand(itemSale);
                    String closeReceipt = "D*4000000416700000041670000000000000000000000000000000000000000";
                    SendCommand(closeReceipt);
                    CloseConnection();
                    completed = true;

                } catch (IOException | InterruptedException e) {
                    completed = false;
                    ErrorMessage = e.getMessage() ;
                }
            }
        });
        th.start();
        th.join();
    }

}
