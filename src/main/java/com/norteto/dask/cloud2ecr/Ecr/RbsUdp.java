/*
 * Drives a fiscal cash register over UDP. Each operation opens a socket and does an ENQ/ACK
 * handshake. It then sends one or more slash-separated text commands, each framed with STX, a
 * two-digit checksum and ETX, and closes the socket again. MakeSale and MakeDeltioParagelias turn
 * a Document into item, return, discount and payment commands, after checking that no return
 * outweighs the sales under the same tax ID. X and Z reports and the cash drawer each send one
 * command from a worker thread. OpenConnection must run before SendCommand, because it creates the
 * socket and target that SendCommand reuses, and every exchange overwrites the shared buffer
 * fields.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;
import android.util.Log;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Register driver for a slash-separated command protocol carried in UDP datagrams, one request and
 * one reply datagram per step.
 */
public class RbsUdp extends  Ecr {

    /**
     * True only after OpenConnection got a reply whose first byte is ACK (6); every OpenConnection
     * call resets it to false first.
     */
    private boolean isConnected = false;
    /**
     * Result flag that the report and drawer worker threads write and the calling thread reads
     * after join; MakeSale also sets it in its bill branch.
     */
    private boolean completed = false;
    /**
     * Bound to the register's port number on this device and reused by every exchange until
     * CloseConnection.
     */
    private DatagramSocket udpSocket;
    /**
     * Target address and port come from Settings in OpenConnection, not from the constructor
     * arguments.
     */
    private InetAddress sendAddress;
    private int sendPort;
    private DatagramPacket sendPacket;
    /**
     * Outgoing bytes, reallocated for each packet: one byte for ENQ, 2048 bytes for a framed
     * command.
     */
    private byte[] buffer;
    /**
     * Each receive allocates a fresh 2048-byte buffer; DatagramSocket drops any part of a longer
     * datagram that does not fit.
     */
    private byte[] receiveBuffer;
    private DatagramPacket receivePacket;
    /**
     * Text of the last reply, decoded as UTF-8 and used only for console output.
     */
    private String receiveMessage;


    /**
     * Hands the address and drawer options to the Ecr base class; no socket is created until
     * OpenConnection.
     */
    public RbsUdp(String ip, int port, boolean openCashDrawerOnZReport, boolean openCashDrawerOnXReport){
      super(ip, port, openCashDrawerOnZReport, openCashDrawerOnXReport);
    }

    /**
     * Performs the opening handshake: binds a socket, sends ENQ to the register named in Settings
     * and waits for one reply. Any exception is stored in ErrorMessage and closes the socket
     * instead of propagating, so callers learn the outcome only through isConnected.
     */
    @Override
    protected void OpenConnection() throws UnknownHostException, IOException{
        isConnected = false;
        try {
            // The local socket binds the same port number it sends to; if that port is already
            // bound on the device, this throws and the catch below records it.
            udpSocket = new DatagramSocket(Settings.getEcrPort());
            // Every receive on this socket waits at most 10000 ms and then throws
            // SocketTimeoutException, which both OpenConnection and SendCommand catch.
            udpSocket.setSoTimeout(10000);

            sendAddress = InetAddress.getByName(Settings.getEcrIP());
            sendPort = Settings.getEcrPort();

            // send enq
            buffer = new byte[1];
            // 0x05 is ASCII ENQ, asking the register to talk; the reply is tested for ACK below.
            buffer[0] = 0x05;

            sendPacket = new DatagramPacket(buffer, buffer.length, sendAddress, sendPort);
            udpSocket.send(sendPacket);

            try{
                // Short pause before listening; an interrupt is only printed, and the receive
                // still runs.
                Thread.sleep(200);
            } catch (InterruptedException e){
                e.printStackTrace();
            }

            // Receive the ack
            receiveBuffer = new byte[2048];
            receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            udpSocket.receive(receivePacket);

            // Only ACK counts as connected. Any other first byte leaves isConnected false with the
            // socket still open, and the sale methods close it when they see false.
            if(receiveBuffer[0] == 6){
                isConnected = true;
            }

            // Decodes only the received length, not the whole 2048-byte buffer.
            receiveMessage = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");
        }catch (Exception e){
            // Timeouts, unknown hosts and bind failures all end here, with the exception text kept
            // in ErrorMessage for the caller.
            ErrorMessage = e.getMessage();
            CloseConnection();
        }
    }

    /**
     * Does nothing when no socket was ever created; closing an already closed DatagramSocket has
     * no effect, so the repeated closes in the callers do no harm.
     */
    @Override
    protected void CloseConnection(){
        if (udpSocket != null) {
            udpSocket.close();
        }
    }

    /**
     * Sends one command and reports whether the register accepted it. Each call repeats the
     * handshake (ENQ and one reply), then sends STX, the command bytes, two ASCII checksum digits
     * and ETX, and reads one reply. Returns true when that reply starts with STX (2) or ACK (6).
     * Any other byte, a timeout or any exception gives false, and exceptions are logged. Needs
     * udpSocket, sendAddress and sendPort from OpenConnection.
     */
    private boolean SendCommand(String command) {
        boolean complete = false;
        try {
            System.out.println("Command send starting...");

            // send enq - Request send
            buffer = new byte[1];
            // Every command starts with its own ENQ, even right after OpenConnection's handshake.
            buffer[0] = 0x05;

            sendPacket = new DatagramPacket(buffer, buffer.length, this.sendAddress, this.sendPort);
            System.out.println("Send enq");
            this.udpSocket.send(sendPacket);

            // Receive the ack
            receiveBuffer = new byte[2048];
            receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // The reply to ENQ is printed but not tested, so the command goes out whatever byte
            // came back; only a timeout or error stops it here.
            this.udpSocket.receive(receivePacket);
            System.out.println("Ack received byte: " + receiveBuffer[0]);

            receiveMessage = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");

            // send Command
            // STX + Message + checksum + ETX

            // Add starting 02
            byte[] cmd = command.getBytes("Windows-1253");
            // Windows-1253 is the single-byte Greek code page, so each character becomes one byte
            // and Greek item names can be sent. Byte 0 of the 2048-byte frame is STX (0x02). A
            // command over 2044 bytes would run past the frame and end in the catch with false.
            buffer = new byte[2048];
            buffer[0] = 0x02;

            int i = 0;
            // byte sum, wraps around on overflow
            byte sum = 0;
            // Copies the command after STX while summing its bytes in a Java byte, which wraps
            // modulo 256: the ten bytes of x/1/0/0/0/ add to 548, which wraps to 36.
            for(i=0; i < cmd.length; i++) {
                buffer[i+1] = cmd[i];
                sum+=cmd[i];
            }

            // %02x on a byte prints its unsigned value, so parseInt yields 0 to 255, and % 100
            // keeps the last two decimal digits: 36 stays 36, while a wrapped sum of 200 gives 0.
            int checkSum = Integer.parseInt(String.format("%02x", sum), 16) % 100;

            // %02d of a value from 0 to 99 is always two ASCII digits, for example 5 becomes 05,
            // which the two fixed writes below rely on.
            byte[] chk = (String.format("%02d",checkSum)).getBytes("UTF-8");

            System.out.println("Checksum bytes count: "+ chk.length);
            // Add  checksum & ETX
            buffer[++i] = chk[0];
            buffer[++i] = chk[1];
            buffer[++i] = 0x03;


            System.out.println(command);
            // send cmd
            sendPacket = new DatagramPacket(buffer, ++i, this.sendAddress, this.sendPort);
            this.udpSocket.send(sendPacket);

            //receive ack/nack
            receiveBuffer = new byte[2048];
            receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            this.udpSocket.receive(receivePacket);
            System.out.println("Command received byte: " + receiveBuffer[0]);

            // STX or ACK as the first reply byte means accepted; any other first byte leaves
            // complete false.
            if ((receiveBuffer[0] == 2) || (receiveBuffer[0] == 6)) {
                complete = true;
            }


            receiveMessage = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");
            System.out.println("Command received message: "+ receiveMessage);

        } catch (Exception e) {
            // A timeout, a closed or unset socket or an encoding failure lands here; complete
            // stays false, so the caller aborts.
            Log.e("Send command error", e.getMessage());
        }

        return complete;
    }

    /**
     * Fiscalises a document in this order: optional bill print, connection, return check, then one
     * item or return command per line, largest units first. Each line may be followed by its
     * discount; then come the document discount and one payment command per payment mean, with
     * retries. The first refused command closes the socket and returns false. Lines with no tax
     * entry make get(0) throw out of this method.
     */
    @Override
    public boolean MakeSale(Document document, int invoiceNumber,  int docType, int autoDelivery,  String tableNo,
                            String captainNo) throws InterruptedException, IOException {

        // Documents of service type 1 that carry the HasDeltiaParaggelias flag may first print a
        // bill, if Settings asks for it. completed is set here, but this method does not read it
        // and goes on to fiscalise the same document.
        if (document.getHeader().serviceTypeId == 1 && document.getHeader().getAdditionalFields().HasDeltiaParaggelias ){


            if(Settings.getPrintBillOnTableClose()) {
                DocumentDesigner doc = new DocumentDesigner();
                PosPrinter posPrinter = new PosPrinter();
                String tranCopy = doc.DesignBill(document);

                // The designed bill text goes to the bill printer address from Settings on port
                // 9100.
                posPrinter.PrintString(tranCopy, Settings.getBillPrinterIp(), 9100);
            }

            completed = true;
        }

        // From here on, every return closes the socket first.
        OpenConnection();

        if(!isConnected){
            ErrorMessage = "Αδύνατη επικοινωνία με την ταμειακή!";
            CloseConnection();

            return false;
        }

        List<DocumentLine> documentLines = document.getLines();
        // Check if any return line is higher than sum of sales per VAT %
        for (DocumentLine line : documentLines) {
            // Validates each return against the sales under the same first tax ID. For example,
            // sales of 2 × 5.00 under ID 2 total 10.00, so a return of -3 × 4.00 under that ID is
            // worth 12.00 and aborts. Prices here are taken before modifiers are added below.
            if (line.units < 0) {

                // read vat of the return line
                int lineVat = line.getTaxes().get(0).taxID;

                // Calculate sum of sales for the return line vat
                double sumOfSalesIntheVatPercent = 0.0d;
                for (DocumentLine currLine : documentLines) {
                    if (currLine.units > 0 && currLine.getTaxes().get(0).taxID == lineVat) {
                        sumOfSalesIntheVatPercent += currLine.units * currLine.price.doubleValue();
                    }
                }

                // check if return line is higher than sum of sales per VAT %
                if ((line.units * -1) * line.price.doubleValue() > sumOfSalesIntheVatPercent) {
                    // Only the handshake has reached the register at this point, since no command
                    // is sent before this check.
                    CloseConnection();
                    ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                    return false;
                }
            }
        }

        // Sorting by units descending comes after the return check, whose result does not depend
        // on line order.
        List<DocumentLine> orderedLines = document.getLines();
        Collections.sort(orderedLines, new Comparator<DocumentLine>(){
            public int compare(DocumentLine line1, DocumentLine line2) {
                // Sorts by units, largest first, so sales reach the register before returns.
                // Collections.sort is stable, so lines that compare equal keep their document
                // order.
                return Double.compare(line2.units, line1.units);
            }
        });

        // Each line becomes one item or return command, optionally followed by a discount command.
        // A tax ID of 0 on the first tax entry is sent as VAT code 1; any other ID is sent as it
        // is.
        for(DocumentLine line: orderedLines){
            //check vat ID
            int vatId = (line.getTaxes().get(0).taxID!=0)?line.getTaxes().get(0).taxID:1;

            //change the price
            if (line.getModifiers() != null) {
                for (DocumentLine mod : line.getModifiers()) {
                    if (mod.price.doubleValue() > 0) {
                        // Spreads each positive-priced modifier's total over the line's units: 2
                        // units at 5.00 with a modifier of 1.00 × 2 adds 2.00 / 2 = 1.00, giving
                        // 6.00. The new price is assigned to the line object itself. A line with 0
                        // units makes the division infinite or NaN, and BigDecimal.valueOf then
                        // throws NumberFormatException.
                        line.price = line.price.add(BigDecimal.valueOf((mod.price.doubleValue() * mod.units) / line.units));
                    }
                }
            }

            String commandDescription = line.name;
            // Descriptions are cut to their first 20 characters before going into the command.
            if(commandDescription.length() > 20){
                commandDescription = commandDescription.substring(0,20);
            }

            String linePrice;
            // #0.00 prints at least one integer digit and exactly two decimals, using the default
            // locale's separator, so 3.5 becomes 3.50. Both branches format the same positive
            // price, once as BigDecimal and once as double.
            if(line.price.doubleValue() > 0) {
                if (line.units > 0)
                    linePrice = new DecimalFormat("#0.00").format(line.price);
                else
                    linePrice = new DecimalFormat("#0.00").format(line.price.doubleValue());
            }else{
                // A negative price is sent as its absolute value, so -2.00 becomes 2.00.
                linePrice = new DecimalFormat("#0.00").format(line.price.doubleValue() * -1);
            }

            String lineUnits;
            // Quantity goes out with three decimals and no sign, so -2 becomes 2.000; the S or R
            // field carries the direction.
            if(line.units > 0)
                lineUnits = new DecimalFormat("#0.000").format(line.units);
            else
                lineUnits = new DecimalFormat("#0.000").format(line.units * -1);

            // Item command layout: 3/S/description//quantity/price/VAT code/VAT percentage/, for
            // example 3/S/Coffee//2.000/3.50/2/24.00/. A line with 0 or negative units takes the R
            // branch, which uses the same layout.
            if(line.units > 0){
                String command = "3/S/"+commandDescription+"//"+lineUnits+"/"+linePrice+"/"+vatId+"/"+new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage)+"/";

                // The first refused command closes the socket and returns false; this method sends
                // nothing to undo commands that were already accepted.
                if(!SendCommand(command)){
                    CloseConnection();
                    return false;
                }

            }else{
                String command = "3/R/"+commandDescription+"//"+lineUnits+"/"+linePrice+"/"+vatId+"/"+new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage)+"/";

                if(!SendCommand(command)){
                    CloseConnection();
                    return false;
                }
            }

            // A positive line discount follows its item as command 4, with the percentage given
            // two decimals, so 10 becomes 4/10.00///0/0/0//.
            if(line.discountPercentage > 0) {
                String discountCommand = "4/"+new DecimalFormat("#0.00").format(line.discountPercentage)+"///0/0/0//";
                if(!SendCommand(discountCommand)){
                    CloseConnection();
                    return false;
                }
            }

        }

        Discount discount = document.getHeader().getDiscount();
        // The document discount is sent once, after all lines. It uses the same command 4 as the
        // line discount, but its sixth slash-separated field is 1 instead of 0.
        if(discount.percentage > 0) {
            String discountCommand = "4/"+new DecimalFormat("#0.00").format(discount.percentage)+"///0/1/0//";
            if(!SendCommand(discountCommand)){
                CloseConnection();
                return false;
            }
        }

        // One payment command per payment mean, in list order, laid out as 5/payment
        // code/amount////, for example 5/1/12.50////.
        for(DocumentPaymentMean pm : document.getPaymentMeans()){
            String payMeans;
            payMeans = new DecimalFormat("#0.00").format(pm.amount);
            String paymentCommand = "5/"+pm.paymentMeanId+"/"+payMeans+"////";


            boolean success = SendCommand(paymentCommand);
            int retry = 0;
            // After the first try, it resends up to six times, 200 ms apart, so at most seven
            // attempts; each attempt repeats the full ENQ exchange inside SendCommand.
            while(!success && retry <= 5){

                Thread.sleep(200);

                success = SendCommand(paymentCommand);
                retry ++;
            }
            if(!success){
                CloseConnection();
                return  false;
            }
        }

        // Reached only when every command was accepted.
        CloseConnection();
        return true;
    }

    /**
     * Runs the same sequence as MakeSale but without the bill print or payment retries. Item
     * prices come from netAmount instead of price, and it ends with one fixed payment command of
     * amount 0 instead of the document's payment means. Each refused command closes the socket and
     * returns false.
     */
    @Override
    public boolean MakeDeltioParagelias(Document document, int invoiceNumber,  int docType, int autoDelivery,  String tableNo,
                                        String captainNo) throws InterruptedException, IOException {

        OpenConnection();

        if(!isConnected){
            ErrorMessage = "Αδύνατη επικοινωνία με την ταμειακή!";
            CloseConnection();
            return false;
        }

        List<DocumentLine> documentLines = document.getLines();
        // Check if any return line is higher than sum of sales per VAT %
        for (DocumentLine line : documentLines) {
            if (line.units < 0) {

                // read vat of the return line
                int lineVat = line.getTaxes().get(0).taxID;

                // Calculate sum of sales for the return line vat
                double sumOfSalesIntheVatPercent = 0.0d;
                for (DocumentLine currLine : documentLines) {
                    if (currLine.units > 0 && currLine.getTaxes().get(0).taxID == lineVat) {
                        sumOfSalesIntheVatPercent += currLine.units * currLine.price.doubleValue();
                    }
                }

                // check if return line is higher than sum of sales per VAT %
                if ((line.units * -1) * line.price.doubleValue() > sumOfSalesIntheVatPercent) {
                    CloseConnection();
                    ErrorMessage = "Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                    return false;
                }
            }
        }

        List<DocumentLine> orderedLines = document.getLines();
        Collections.sort(orderedLines, new Comparator<DocumentLine>(){
            public int compare(DocumentLine line1, DocumentLine line2) {
                // Largest units first, so sales are sent before returns; Collections.sort is
                // stable, so lines with equal units keep their order.
                return Double.compare(line2.units, line1.units);
            }
        });

        for(DocumentLine line: orderedLines){
            // As in MakeSale, tax ID 0 on the first tax entry is sent as VAT code 1.
            int vatId = (line.getTaxes().get(0).taxID!=0)?line.getTaxes().get(0).taxID:1;

            //change the price
            if (line.getModifiers() != null) {
                for (DocumentLine mod : line.getModifiers()) {
                    // Modifiers raise line.price as in MakeSale, but here that price only chooses
                    // the branch below, because the price sent comes from netAmount.
                    if (mod.price.doubleValue() > 0) {
                        line.price = line.price.add(BigDecimal.valueOf((mod.price.doubleValue() * mod.units) / line.units));
                    }
                }
            }
            String commandDescription = line.name;
            if(commandDescription.length() > 20){
                commandDescription = commandDescription.substring(0,20);
            }


            String linePrice;
            // For a positive price, the unit price sent is netAmount divided by units: netAmount
            // 9.00 over 3 units gives 3.00. Both branches compute the same quotient.
            if(line.price.doubleValue() > 0) {
                if (line.units > 0)
                    linePrice = new DecimalFormat("#0.00").format(line.netAmount.doubleValue() / line.units);
                else
                    linePrice = new DecimalFormat("#0.00").format(line.netAmount.doubleValue() / line.units);
            }else{
                // A non-positive price sends netAmount negated, without dividing by units.
                linePrice = new DecimalFormat("#0.00").format(line.netAmount.doubleValue() * -1);
            }

            String lineUnits;
            if(line.units > 0)
                lineUnits = new DecimalFormat("#0.000").format(line.units);
            else
                lineUnits = new DecimalFormat("#0.000").format(line.units * -1);

            if(line.units > 0){
                String linecommand = "3/S/"+commandDescription+"//"+lineUnits+"/"+linePrice+"/"+vatId+"/"+new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage)+"/";
                if(!SendCommand(linecommand)){
                    CloseConnection();
                    return false;
                }
            }else{
                String linecommand = "3/R/"+commandDescription+"//"+lineUnits+"/"+linePrice+"/"+vatId+"/"+new DecimalFormat("#0.00").format(line.getTaxes().get(0).percentage)+"/";
                if(!SendCommand(linecommand)){
                    CloseConnection();
                    return false;
                }
            }

            if(line.discountPercentage > 0){
                // Line discount as in MakeSale, with the percentage given two decimals, but this
                // command ends with one slash fewer.
                String disLaCmd = "4/"+new DecimalFormat("#0.00").format(line.discountPercentage)+"///0/0/0/";
                if(!SendCommand(disLaCmd)){
                    CloseConnection();
                    return false;
                }
            }

        }

        Discount discount = document.getHeader().getDiscount();
        if(discount.percentage > 0) {
            // The document-level discount has 1 in its sixth field, against 0 in the per-line
            // form.
            String disLaCmd = "4/"+new DecimalFormat("#0.00").format(discount.percentage)+"///0/1/0/";
            if(!SendCommand(disLaCmd)){
                CloseConnection();
                return false;
            }
        }

        String payMeans = "0";
        // Payment code 1 with amount 0 and a fixed Greek description, sent once without retries.
        String paymentCommand = "5/"+1+"/"+payMeans+"/"+"ΜΕΤΡΗΤΑ"+"////";
        if(!SendCommand(paymentCommand)){
            CloseConnection();
            return false;
        }
        CloseConnection();

        return true;
    }

    /**
     * Voiding is not done by this driver; the call always reports failure without touching the
     * network.
     */
    @Override
    public boolean VoidSale(Document document, int invoiceNumber,  int docType, int autoDelivery, String tableNo,
                            String captainNo) throws InterruptedException, IOException {
        return false;
    }

    /**
     * Subtotals are not done by this driver, matching canDoSubTotal false in GetBehavior.
     */
    @Override
    public boolean MakeSubtotal(Document document, int invoiceNumber, int autoDelivery, int nSubtCnt)
            throws InterruptedException, IOException {
        return false;
    }


    /**
     * Reports success without contacting the register.
     */
    @Override
    public boolean TransferWholeTable(Document document, int invoiceNumber, int docType, int autoDelivery, String tableNo,
                                      String captainNo) throws InterruptedException, IOException {
        return true;
    }

    /**
     * Sends the X report command from a new thread and joins it, so the result is ready on return.
     * Android forbids socket calls on its main thread, and the worker avoids that even though the
     * caller still waits. The worker writes completed, and join makes that write visible to the
     * caller.
     */
    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        // Running in a separate thread and waiting until finish
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    OpenConnection();


                    // isConnected is not checked here. If OpenConnection hit an exception it
                    // closed the socket, so SendCommand fails inside its own catch and completed
                    // becomes false.
                    completed = SendCommand("x/1/0/0/0/");
                    CloseConnection();
                } catch (IOException e) {
                    completed = false;
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        // Blocks until the worker finishes; for an unreachable register that can take the receive
        // timeout of 10 s, or longer when OpenConnection and SendCommand both time out.
        thread.join();
        return completed;
    }

    /**
     * Same pattern as GetXReport, with 7 in place of 1 as the second field of the x command.
     */
    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        // Running in a separate thread and waiting until finish
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OpenConnection();
                    completed = SendCommand("x/7/0/0/0/");
                    CloseConnection();
                } catch (IOException e) {
                    completed = false;
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        thread.join();
        return completed;
    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    /**
     * Sends the drawer command q// from a worker thread and waits for it, in the same way as the
     * reports.
     */
    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        // Running in a separate thread and waiting until finish
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OpenConnection();
                    completed = SendCommand("q//");
                    CloseConnection();
                } catch (IOException e) {
                    completed = false;
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        thread.join();
        return completed;
    }

    /**
     * Returns fixed capabilities. Sale printing, drawer opening and customer data reading are
     * advertised; copies, subtotals, cash in/out and user log in/out are not. The X, Z and
     * order-ticket entries follow the caller's flags.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean OpenX, Boolean OpenZ, Boolean canPrintOrderTickets) {
        HashMap<String, Object> behav = new HashMap<String, Object>();
        behav.put("canPrintSale", true);
        behav.put("canPrintCopy", false);
        behav.put("canOpenCashDrawer", true);
        behav.put("canDoSubTotal", false);
        behav.put("canPrintsSubTotal", false);
        behav.put("canPrintXReport", OpenX);
        behav.put("canPrintZReport", OpenZ);
        behav.put("canRegisterCashIn", false);
        behav.put("canRegisterCashOut", false);
        behav.put("canRegisterUserLogIn", false);
        behav.put("canRegisterUserLogOut", false);
        behav.put("canPrintOrderTickets", canPrintOrderTickets);
        behav.put("canReadCustomerData",true);

        return behav;
    }

    /**
     * Writes the same flags as the map variant, as extras on the given Intent; a capability change
     * needs both lists updated to stay consistent.
     */
    @Override
    public void GetBehavior(Boolean OpenX, Boolean OpenZ, Boolean canPrintOrderTickets, Intent data) {
        data.putExtra("canPrintSale", true);
        data.putExtra("canPrintCopy", false);
        data.putExtra("canOpenCashDrawer", true);
        data.putExtra("canDoSubTotal", false);
        data.putExtra("canPrintsSubTotal", false);
        data.putExtra("canPrintXReport", OpenX);
        data.putExtra("canPrintZReport", OpenZ);
        data.putExtra("canRegisterCashIn", false);
        data.putExtra("canRegisterCashOut", false);
        data.putExtra("canRegisterUserLogIn", false);
        data.putExtra("canRegisterUserLogOut", false);
        data.putExtra("canPrintOrderTickets", canPrintOrderTickets);
        data.putExtra("canReadCustomerData", true);

    }

    /**
     * Maps a numeric register error code to a user message in Greek or English. The switch covers
     * codes 1 to 152 except 59, and codes outside it get the default text.
     */
    private String getErrorMessage(int errorCode){

        // Returned for any code that has no case or whose case does not assign a message.
        String errorMessage = "Unkown error";

        switch(errorCode){
            case(1):
                errorMessage = "Η εντολή πρωτοκόλλου αναμένει περισσότερα πεδία";
                break;
            case(2):
                errorMessage = "Ένα πεδίο εντολής πρωτοκόλλου είναι μεγαλύτερο από το αναμενόμενο";
                break;
            case(3):
                errorMessage = "Ένα πεδίο εντολής πρωτοκόλλου είναι μικρότερο από το αναμενόμενο";
                break;
            case(4):
            case(5):
                errorMessage = "Ελέγξτε τα πεδία εντολών πρωτοκόλλου";
                break;
            case(6):
                errorMessage = "Η εντολή πρωτοκόλλου δεν υποστηρίζεται";
                break;
            case(7):
                errorMessage = "Ο κωδικός είδους δεν υπάρχει";
                break;
            case(8):
                errorMessage = "Ο κωδικός τμήματος δεν υπάρχει";
                break;
            case(9):
                errorMessage = "Λάθος κωδικός Φ.Π.Α.";
                break;
            case(10):
                errorMessage = "The Clerk’s index number doesn’t exist";
                break;
            case(11):
                errorMessage = "Λάθος κωδικός υπαλλήλου";
                break;
            case(12):
                errorMessage = "Ο κωδικός πληρωμής δεν υπάρχει";
                break;
            case(13):
                errorMessage = "Το δημοσιονομικό αρχείο που ζητήθηκε δεν υπάρχει";
                break;
            case(14):
                errorMessage = "Ο τύπος δημοσιονομικής εγγραφής που ζητήθηκε δεν υπάρχει";
                break;
            case(15):
                errorMessage = "Σφάλμα τύπου εκτύπωσης";
                break;
            case(16):
                errorMessage = "Η μέρα είναι ανοιχτή, εκδώστε πρώτα αναφορά Ζ";
                break;
            case(17):
                errorMessage = "Disconnect Jumpers first";
                break;
            case(18):
                errorMessage = "Λάθος ώρα, δεν επιτρέπεται η λειτουργία";
                break;
            case(19):
                errorMessage = "Δεν μπορεί να εκτελέσει πωλήσεις";
                break;
            case(20):
                errorMessage = "Μια συναλλαγή είναι ανοιχτή, κλείστε πρώτα τη συναλλαγή";
                break;
            case(21):
                errorMessage = "Απόδειξη κατά την πληρωμή";
                break;
            case(22):
                errorMessage = "CASH IN/OUT transaction in progress";
                break;
            case(23):
                errorMessage = "Λάθος αντιστοίχιση Φ.Π.Α.";
                break;
            case(24):
                errorMessage = "Σφάλμα τιμής";
                break;
            case(25):
                errorMessage = "The online communication of the ECR is ON";
                break;
            case(26):
                errorMessage = "Το ταμειακή είναι απασχολημένη, δοκιμάστε ξανά αργότερα";
                break;
            case(27):
                errorMessage = "Μη έγκυρη λειτουργία πωλήσεων";
                break;
            case(28):
                errorMessage = "Μη έγκυρος τύπος Έκπτωσης/Σήμανσης";
                break;
            case(29):
                errorMessage = "Δεν μπορούν να προγραμματιστούν άλλες κεφαλίδες";
                break;
            case(30):
            case(31):
                errorMessage = "Η αναφορά ενός χρήστη είναι ανοιχτή";
                break;
            case(32):
                errorMessage = "Η Δημοσιονομική Μνήμη δεν έχει συναλλαγές";
                break;
            case(33):
                errorMessage = "Discount/Markup index number Error";
                break;
            case(34):
                errorMessage = "Δεν μπορείτε να προγραμματίσετε άλλα είδη";
                break;
            case(35):
                errorMessage = "Error in BMP Data";
                break;
            case(36):
                errorMessage = "The BMP index number doesn’t exist";
                break;
            case(37):
                errorMessage = "Ο αριθμός ευρετηρίου κατηγορίας δεν υπάρχει";
                break;
            case(38):
                errorMessage = "Σφάλμα ευρετηρίου αναγνωριστικού εκτυπωτή";
                break;
            case(39):
                errorMessage = "Σφάλμα τύπου εκτύπωσης";
                break;
            case(40):
                errorMessage = "Σφάλμα ευρετηρίου αναγνωριστικού μονάδας";
                break;
            case(41):
                errorMessage = "Δεν μπορούν να πραγματοποιηθούν άλλες πωλήσεις";
                break;
            case(42):
                errorMessage = "Σφάλμα πληκτρολογίου ή το πληκτρολόγιο αποσυνδέθηκε";
                break;
            case(43):
                errorMessage = "Σφάλμα μπαταρίας";
                break;
            case(44):
                errorMessage = "Τέλος χαρτιού. Τοποθετήστε νέο και πατήστε το κουμπί ακύρωση στην ταμειακή";
                break;
            case(45):
                errorMessage = "Σφάλμα με τον κόφτη";
                break;
            case(46):
                errorMessage = "Ο εκτυπωτής έχει αποσυνδεθεί";
                break;
            case(47):
                errorMessage = "Ο εκτυπωτής υπερθερμάνθηκε";
                break;
            case(48):
                errorMessage = "Η δημοσιονομική μνήμη είναι εκτός σύνδεσης";
                break;
            case(49):
                errorMessage = "Fatal Error";
                break;
            case(50):
                errorMessage = "Jumpers are still ON";
                break;
            case(51):
                errorMessage = "Το κάλυμμα του εκτυπωτή είναι ανοικτό";
                break;
            case(52):
                errorMessage = "Δεν μπορούν να προγραμματιστούν άλλοι ΦΠΑ";
                break;
            case(53):
                errorMessage = "Όχι άλλες γραμμές";
                break;
            case(54):
                errorMessage = "Επέμβαση χειριστή σε εξέλιξη";
                break;
            case(55):
                errorMessage = "No Ticket Discount";
                break;
            case(56):
                errorMessage = "Not supported";
                break;
            case(57):
                errorMessage = "Access not allowed for current clerk";
                break;
            case(58):
                errorMessage = "Wrong Baud Rate";
                break;
            case(60):
                errorMessage = "Inactive PLU";
                break;
            case(61):
                errorMessage = "Fiscal Memory is full";
                break;
            case(62):
                errorMessage = "Wrong Coupon Index";
                break;
            case(63):
                errorMessage = "Larger Quantity Value than the one allowed";
                break;
            case(64):
                errorMessage = "Inactive payment type";
                break;
            case(65):
                errorMessage = "Inactive DPT";
                break;
            case(66):
                errorMessage = "No more Stock";
                break;
            case(67):
                errorMessage = "Serial port error";
                break;
            case(68):
                errorMessage = "Cannot open Drawer";
                break;
            case(69):
                errorMessage = "Open ticket";
                break;
            case(70):
                errorMessage = "There is not an open receipt";
                break;
            case(71):
                errorMessage = "Error in SD reports";
                break;
            case(72):
                errorMessage = "Inactive ticket";
                break;
            case(73):
                errorMessage = "Wrong coupon";
                break;
            case(74):
                errorMessage = "Discount/Markup limit is exceeded";
                break;
            case(75):
                errorMessage = "Zero Discount/Markup";
                break;
            case(76):
                errorMessage = "Description is blank";
                break;
            case(77):
                errorMessage = "Wrong barcode";
                break;
            case(78):
                errorMessage = "Wrong Key code";
                break;
            case(79):
                errorMessage = "EJ Transfer";
                break;
            // Codes 80, 103 and 131 break without assigning, so they return the default text.
            case(80):
                break;
            case(81):
                errorMessage = "The SD is full";
                break;
            case(82):
                errorMessage = "The SD is old";
                break;
            case(83):
                errorMessage = "Negative Receipt total";
                break;
            case(84):
                errorMessage = "Clientindex Error";
                break;
            case(85):
                errorMessage = "Wrong Client code";
                break;
            case(86):
                errorMessage = "Out of limits bonus";
                break;
            case(87):
                errorMessage = "Wrong Promotion link index";
                break;
            case(88):
                errorMessage = "WORD NOT ALLOWED";
                break;
            case(89):
                errorMessage = "Error in barcode data";
                break;
            case(90):
                errorMessage = "Change is not allowed for this Payment type";
                break;
            case(91):
                errorMessage = "Must insert the payment amount";
                break;
            case(92):
                errorMessage = "Same Header lines";
                break;
            case(93):
                errorMessage = "In Error Message";
                break;
            case(94):
                errorMessage = "Not found SD data";
                break;
            case(95):
                errorMessage = "There is no more data to read from SD";
                break;
            case(96):
                errorMessage = "Set the limit to read SD data";
                break;
            case(97):
                errorMessage = "Receipt sales amount exceeded";
                break;
            case(98):
                errorMessage = "Daily sales amount exceeded";
                break;
            case(99):
                errorMessage = "The SD is full";
                break;
            case(100):
                errorMessage = "Wrong ticket index";
                break;
            case(101):
                errorMessage = "Fiscal Communication problem";
                break;
            case(102):
                errorMessage = "Cannot transfer payment amount";
                break;
            case(103):
                break;
            case(104):
                errorMessage = "LCD disconnection";
                break;
            case(105):
                errorMessage = "SD disconnection";
                break;
            case(106):
                errorMessage = "Battery Error";
                break;
            case(107):
                errorMessage = "NAND Memory full";
                break;
            case(108):
                errorMessage = "Wrong TIN";
                break;
            case(109):
                errorMessage = "Empty EJ";
                break;
            case(110):
                errorMessage = "Invalid IP";
                break;
            case(111):
                errorMessage = "Invalid refund";
                break;
            case(112):
                errorMessage = "Invalid void";
                break;
            case(113):
                errorMessage = "Exceed amount limit";
                break;
            case(114):
                errorMessage = "Null header";
                break;
            case(115):
                errorMessage = "Inactive clerk";
                break;
            case(116):
                errorMessage = "Barcode error";
                break;
            case(117):
                errorMessage = "Need program TIN";
                break;
            case(118):
                errorMessage = "SD memory need format";
                break;
            case(119):
                errorMessage = "Wrong Date";
                break;
            case(120):
                errorMessage = "Wrong Time";
                break;
            case(121):
                errorMessage = "Call technician";
                break;
            case(122):
                errorMessage = "Cannot open EJ file";
                break;
            case(123):
                errorMessage = "Cannot write EJ file";
                break;
            case(124):
                errorMessage = "Cannot read EJ file";
                break;
            case(125):
                errorMessage = "Wrong GSIS AES Key";
                break;
            case(126):
                errorMessage = "Cannot change";
                break;
            case(127):
                errorMessage = "Ethernet communication error";
                break;
            case(128):
                errorMessage = "Send GSIS error";
                break;
            case(129):
                errorMessage = "Fiscal Blank";
                break;
            case(130):
                errorMessage = "Web Services file error";
                break;
            case(131):
                break;
            case(132):
                errorMessage = "Active GPRS";
                break;
            case(133):
                errorMessage = "Wrong Activate Services Key";
                break;
            case(134):
                errorMessage = "Cannot open file in SD";
                break;
            case(135):
                errorMessage = "Cannot write file in SD";
                break;
            case(136):
                errorMessage = "Need quantity";
                break;
            case(137):
                errorMessage = "Receipt closed";
                break;
            case(138):
                errorMessage = "Unauthorized function";
                break;
            case(139):
                errorMessage = "Already used coupon";
                break;
            case(140):
                errorMessage = "Invalid key for services’ activation or already activated";
                break;
            case(141):
                errorMessage = "Invalid client coupon";
                break;
            case(142):
                errorMessage = "Inactive client";
                break;
            case(143):
                errorMessage = "Barcode error (not valid EAN)";
                break;
            case(144):
                errorMessage = "Same client code";
                break;
            case(145):
                errorMessage = "Reserved";
                break;
            case(146):
                errorMessage = "Error in header FM write";
                break;
            case(147):
                errorMessage = "No more clients";
                break;
            case(148):
                errorMessage = "Reserved";
                break;
            case(149):
                errorMessage = "Error in I-BANK Pay";
                break;
            case(150):
                errorMessage = "Reserved";
                break;
            case(151):
                errorMessage = "Client not found";
                break;
            case(152):
                errorMessage = "Need to confirm new invoice row";
                break;


        }

        return errorMessage;
    }

    /**
     * Nothing is held between operations, since each operation closes its own socket.
     */
    @Override
    public void Destroy() {

    }

    /**
     * Signature tokens are not produced by this driver; callers receive null.
     */
    @Override
    public PaymentResponse GetSignatureToken(Document document, String amount, String date, String payerVatId) throws InterruptedException, IOException {
        return null;
    }
}
