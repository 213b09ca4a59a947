/*
 * Sends fiscal receipts to a signing device over a TCP socket as "/"-separated text commands, then
 * prints the signed document and a QR code on a network printer. MakeSale and VoidSale run the
 * same sequence: OpenConnection, totals per tax rate, "^", the header as "{/...", the body as one
 * or more "@/..." commands, "}" to close, then "$/0" and printing through PosPrinter on port 9100.
 * Every exchange goes through SendCommand, which needs the streams that OpenConnection sets up,
 * and each status check reads the first "/" field of the reply. The socket, its streams, the
 * completed flag and the inherited ErrorMessage are shared by all calls, so GetZReport, run in the
 * middle of a sale, reuses the open connection and overwrites both results before the sale
 * continues.
 */
package com.norteto.dask.cloud2ecr.Ecr.Signbox;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.Ecr;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Customer;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentTax;
import com.norteto.dask.cloud2ecr.ICG.entities.Shop;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

/**
 * Only MakeSale, VoidSale, GetZReport and GetSerialNumber exchange commands with the device; the
 * other overridden operations return fixed values without contacting it.
 */
public class Rbs101 extends Ecr {
    /**
     * Set once in the constructor and read only by OpenConnection when it builds the endpoint.
     */
    private String _ipAddress;
    private int _port;
    /**
     * Holds the outcome of the last operation and is also its return value; GetZReport writes it
     * too, so after a nested Z report it briefly reflects that report until the sale sets it
     * again.
     */
    private boolean completed;

    /**
     * Created unconnected together with the instance; OpenConnection replaces it after a failed
     * connect.
     */
    private Socket _socket = new Socket();
    private OutputStream _outStream;
    private InputStream _inStream;

    /**
     * Written only by GetSerialNumber, holding the serial field of the last "a/" reply.
     */
    public String ReceivedMessage;

    /**
     * Both boolean flags are only forwarded to the base class; this class keeps just the address
     * and port for its own socket.
     */
    public Rbs101 (String address, int port, boolean SingleItemDelivery, boolean singleItemReception){
        super (address, port, SingleItemDelivery,singleItemReception);
        this._ipAddress = address;
        this._port = port;
    }

    @Override
    public void Destroy()
    {

    }

    /**
     * One Socket is kept for the life of this instance and connected on the first call that
     * succeeds. Later calls, including the one inside GetZReport, reuse the same streams because
     * CloseConnection does nothing; a connection the device drops later is not noticed.
     */
    @Override
    public void OpenConnection(){

        InetSocketAddress endpoint;

        try
        {
            if(_socket.isConnected() == false){
                endpoint = new InetSocketAddress(_ipAddress,_port);
                // An unreachable address gives up after 5 s. A failure is only printed, which leaves
                // the streams null, so SendCommand returns null until a later call connects.
                _socket.connect(endpoint, 5000);
                _outStream = _socket.getOutputStream();
                _inStream = _socket.getInputStream();
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
            // A Socket whose connect failed cannot be connected again, so the next call gets a new one.
            _socket = new Socket();
        }
    }

    @Override
    public void CloseConnection()
    {

    }

    /**
     * Commands are encoded in the Greek code page cp1253, but the reply is decoded with the
     * platform default charset. After writing, it waits 100 ms and then polls every 100 ms, about
     * 5.1 s in all, reading the bytes available at the first non-empty poll. Returns null when
     * nothing arrived, and also on any exception, which is printed and swallowed.
     */
    private String SendCommand(String command)
    {
        // Characters that cp1253 cannot represent are replaced by the charset's replacement byte,
        // so the device receives a substitute instead of an error being raised.
        byte[] inputArray = command.getBytes(Charset.forName("cp1253"));
        String response=null;
        try {

            // The command is written exactly as given, with no terminator or length prefix added,
            // so each caller's string is the whole frame.
            _outStream.write(inputArray, 0, inputArray.length);

            Thread.sleep(100);
            for (int i = 0; i < 50 && _inStream.available() == 0; i++) {
                Thread.sleep(100);
            }

            // A reply still arriving at the first non-empty poll is returned cut short. Callers
            // split it on "/" and treat field 0 as the status code.
            if(_inStream.available() > 0)
            {
                int len = _inStream.available();
                byte[] data = new byte[len];
                _inStream.read(data, 0, len);

                response = new String(data, 0, len);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return response;
    }

    /**
     * Opens the connection if needed, sends "a/" and keeps the fourth "/" field (index 3); for a
     * reply "A/B/C/D/E" it returns "D". A null reply makes split throw, and that exception leaves
     * the method because nothing here catches it.
     */
    public String GetSerialNumber() throws Exception
    {
        this.OpenConnection();

         String result = SendCommand("a/");

        this.ReceivedMessage = result.split("/")[3];

         return this.ReceivedMessage;
    }

    @Override
    public boolean VoidSale(Document document, int TotalPaymentMethod1, int TotalPaymentMethod2, int TotalPaymentMethod3, String sii_qr_url, String ipadress) throws InterruptedException, IOException {
        // The designed string is what gets printed, with placeholders filled in later;
        // CleanDocumentString, read from the same designer after the design call, is the text sent
        // to the device in the "@/" body commands.
        DocumentDesigner designer = new DocumentDesigner();
        String designedVoidDocument = designer.DesignVoidDocument(document);
        String differenceString = designer.CleanDocumentString;

        try {
            this.OpenConnection();

            DocumentHeader header = document.getHeader();
            Shop shop = header.getShop();
            Customer customer = header.getCustomer();
            double TotalTaxBase0x = .0;
            double TotalTaxBase6x = .0;
            double TotalTaxBase13x = .0;
            double TotalTaxBase24x = .0;
            double TotalTaxBase36x = .0;
            double TotalTax6x = 0.0;
            double TotalTax13x = 0.0;
            double TotalTax24x = 0.0;
            double TotalTax36x = 0.0;

            // Taxes are grouped by their exact percentage; only 0, 6, 13, 24 and 36 are counted,
            // and a line with any other rate adds nothing to the bases or to the total. Example: a
            // 24% line with base 10.00 and tax 2.40 plus a 6% line with base 5.00 and tax 0.30
            // give totalWithTax 17.70.
            for (DocumentTax tax : document.getTaxes()){
                if(tax.percentage == 6){
                    TotalTaxBase6x += tax.taxBase.doubleValue();
                    TotalTax6x += tax.taxAmount.doubleValue();

                }
                else if(tax.percentage == 13){
                    TotalTaxBase13x += tax.taxBase.doubleValue();
                    TotalTax13x += tax.taxAmount.doubleValue();
                }
                else if(tax.percentage == 24){
                    TotalTaxBase24x += tax.taxBase.doubleValue();
                    TotalTax24x += tax.taxAmount.doubleValue();
                }
                else if(tax.percentage == 36){
                    TotalTaxBase36x += tax.taxBase.doubleValue();
                    TotalTax36x += tax.taxAmount.doubleValue();
                }
                else if(tax.percentage== 0){
                    // At 0% only the base is added; any tax amount on such a line is not counted.
                    TotalTaxBase0x += tax.taxBase.doubleValue();
                }
            }
            // The total is summed from the unrounded values and only then formatted, so it is the
            // rounding of the sum, which can differ by a cent from the sum of the separately
            // rounded fields in the header.
            double totalWithTax = TotalTaxBase6x + TotalTaxBase13x + TotalTaxBase24x + TotalTaxBase36x + TotalTaxBase0x + TotalTax6x + TotalTax13x + TotalTax24x + TotalTax36x;

            // A missing customer tax id becomes an empty field so the header keeps its field
            // count.
            String clientTaxId = customer.fiscalId;
            if (null == clientTaxId){ clientTaxId = "";}

            // The invoice type is the only header value that differs from MakeSale, which sends
            // "173".
            String invoiceType = "175";
            String valTotalPeel = "0";

            // The third header field is always sent empty.
            String afm_customer_client = "";

            // The header has 17 "/"-separated fields, so no value may contain "/". Every amount
            // has a "." as decimal separator, whatever the default locale.
            String WholeReceipt = shop.fiscalId + "/"
                    + clientTaxId + "/"
                    + afm_customer_client + "/"
                    + invoiceType + "/"
                    + header.serie + "/"
                    + header.number + "/"
                    + String.format("%.2f",TotalTaxBase6x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase13x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase24x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase36x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase0x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax6x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax13x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax24x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax36x).replace(",", ".") + "/"
                    + String.format("%.2f",totalWithTax).replace(",", ".") + "/"
                    + valTotalPeel;




            // Sent before every header; its reply is read and discarded.
            SendCommand("^");

            String res = SendCommand("{/" + WholeReceipt);

            // A null reply means nothing arrived within SendCommand's polling window, which is
            // also the result when no connection could be made and the streams are null.
            if (null == res){
                this.completed = false;
                this.ErrorMessage = "Πρόβλημα με τον φορολογικό μηχανισμό!";
                return false;
            }

            // Z closing deadline reached: run a Z report and resend the header
            if (res.split("/")[0].equals("14")){

                // GetZReport reuses the open connection because OpenConnection does nothing on a
                // connected socket and CloseConnection does nothing at all. Its return value and
                // the reply to the resent header are not inspected; the body is sent next in
                // either case.
                this.GetZReport();

                SendCommand("{/"+WholeReceipt);
            }

            // Bodies of up to 500 characters go in one "@/" command, an empty body included, which
            // sends "@/" alone.
            int differenceLength = differenceString.length();

            if(differenceLength <= 500){
                res = SendCommand("@/"+ differenceString);

                // A null reply here makes split throw, and the outer catch then records the
                // exception message instead of a device status text.
                if(res.split("/")[0].equals("00") == false){
                    this.completed = false;
                    this.ErrorMessage = GetErrorMessage(res.split("/")[0]);
                    return false;
                }
            }
            else{
                // Send the document body in parts of 500 characters
                int counter = 0;
                String part;

                // Trace for 1234 characters: parts [0,500), [500,1000) and then substring(1000),
                // three commands. For exactly 1000 characters the second part brings the remaining
                // length to 0 and the loop ends without sending an empty part.
                while (differenceLength != 0){
                    if(differenceLength >= 500){
                        part = differenceString.substring(counter, counter + 500);
                        differenceLength = differenceLength - 500;
                        counter += 500;
                    }
                    else {
                        part = differenceString.substring(counter);
                        differenceLength = 0;
                    }

                    res = SendCommand("@/"+ part);

                    // The first part not answered with "00" stops the loop and returns false;
                    // parts already sent stay with the device.
                    if(res.split("/")[0].equals("00") == false){
                        this.completed = false;
                        this.ErrorMessage = GetErrorMessage(res.split("/")[0]);
                        return false;
                    }
                }
            }

            // Closes the receipt; on success the reply carries the signature data read below.
            res = SendCommand("}");


            if(res.split("/")[0].equals("00") == false){
                this.completed = false;
                this.ErrorMessage = GetErrorMessage(res.split("/")[0]);
                return false;
            }

            // The reply must have at least ten "/" fields, and field 8 split on ";" at least 23
            // entries, or the indexing below throws and the outer catch reports the failure.
            String[] aryResult = res.split("/");

            StringBuilder receivedMessageForUser = new StringBuilder();

            // The user line is field 7, entries 5 and 6 of field 8 (6 padded to eight digits),
            // field 5 without its first two characters joined to field 6, and field 9, separated
            // by spaces.
            receivedMessageForUser.append(aryResult[7] + " ");

            String[] aryExtra = aryResult[8].split(";");

            receivedMessageForUser.append(aryExtra[5] + " ");
            receivedMessageForUser.append(PadZeros(aryExtra[6]) + " ");
            receivedMessageForUser.append(aryResult[5].substring(2)+ aryResult[6] + " ");
            receivedMessageForUser.append(aryResult[9]);

            designedVoidDocument = designedVoidDocument.replace("<SP1>","");
            // The first 40 characters fill "$*40" and the text from index 41 fills "$*37", so the
            // character at index 40 appears in neither; the message needs at least 41 characters
            // or substring throws. replace fills every occurrence of each placeholder.
            designedVoidDocument = designedVoidDocument.replace("$*40",receivedMessageForUser.toString().substring(0,40));
            designedVoidDocument = designedVoidDocument.replace("$*37",receivedMessageForUser.toString().substring(41));

            // Sent after the receipt is closed and before printing; the reply is stored but not
            // checked.
            res = SendCommand("$/0");

            this.CloseConnection();

            PosPrinter printer = new PosPrinter();

            // The printer is reached at the address passed in by the caller, separate from the
            // device address this instance connects to.
            printer.PrintString(designedVoidDocument, ipadress, 9100);

            // The QR payload is the given URL followed by field 9, the padded entry 6, then entry
            // 22 and entry 20, in that order.
            printer.PrintQrCode(sii_qr_url + aryResult[9] + PadZeros(aryExtra[6]) + aryExtra[22] + aryExtra[20], ipadress,9100);

            // Success is recorded only after the device closed the receipt and both print calls
            // returned without an exception.
            this.completed = true;
        }
        catch (Exception ex){
            this.completed = false;

            // An exception whose getMessage returns null leaves ErrorMessage null.
            this.ErrorMessage = ex.getMessage();
        }

        return completed;
    }

    @Override
    public boolean MakeDeltioParagelias(Document document, int TotalPaymentMethod1, int TotalPaymentMethod2, int TotalPaymentMethod3, String sii_qr_url, String ipaddress) throws InterruptedException, IOException {
        return false;
    }

    /**
     * Runs the same command sequence, checks and placeholder filling as VoidSale; only the
     * designer call (DesignDocument) and the invoice type differ.
     */
    @Override
    public boolean MakeSale(Document document, int TotalPaymentMethod1, int TotalPaymentMethod2, int TotalPaymentMethod3, String sii_qr_url , String ipaddress) throws InterruptedException, IOException {
        DocumentDesigner documentDesigner = new DocumentDesigner();
        String designedDocument = documentDesigner.DesignDocument(document);
        String differenceString = documentDesigner.CleanDocumentString;

        try {
            this.OpenConnection();

            DocumentHeader header = document.getHeader();
            Shop shop = header.getShop();
            Customer customer = header.getCustomer();
            double TotalTaxBase0x = .0;
            double TotalTaxBase6x = .0;
            double TotalTaxBase13x = .0;
            double TotalTaxBase24x = .0;
            double TotalTaxBase36x = .0;
            double TotalTax6x = 0.0;
            double TotalTax13x = 0.0;
            double TotalTax24x = 0.0;
            double TotalTax36x = 0.0;

            for (DocumentTax tax : document.getTaxes()){
                if(tax.percentage == 6){
                    TotalTaxBase6x += tax.taxBase.doubleValue();
                    TotalTax6x += tax.taxAmount.doubleValue();
                }
                else if(tax.percentage == 13){
                    TotalTaxBase13x += tax.taxBase.doubleValue();
                    TotalTax13x += tax.taxAmount.doubleValue();

                }
                else if(tax.percentage == 24){
                    TotalTaxBase24x += tax.taxBase.doubleValue();
                    TotalTax24x += tax.taxAmount.doubleValue();
                }
                else if(tax.percentage == 36){
                    TotalTaxBase36x += tax.taxBase.doubleValue();
                    TotalTax36x += tax.taxAmount.doubleValue();
                }
                else if(tax.percentage== 0){
                    TotalTaxBase0x += tax.taxBase.doubleValue();
                }
            }
            double totalWithTax = TotalTaxBase6x + TotalTaxBase13x + TotalTaxBase24x + TotalTaxBase36x + TotalTaxBase0x + TotalTax6x + TotalTax13x + TotalTax24x + TotalTax36x;

            String clientTaxId = customer.fiscalId;
            if (null == clientTaxId){ clientTaxId = "";}

            // Differs from the "175" used by VoidSale; the rest of the header is built the same
            // way.
            String invoiceType = "173";
            String valTotalPeel = "0";

            String afm_customer_client = "";

            // The header has the same 17 fields as in VoidSale, and the same rules on "/" and
            // the decimal separator apply.
            String WholeReceipt = shop.fiscalId + "/"
                    + clientTaxId + "/"
                    + afm_customer_client + "/"
                    + invoiceType + "/"
                    + header.serie + "/"
                    + header.number + "/"
                    + String.format("%.2f",TotalTaxBase6x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase13x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase24x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase36x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTaxBase0x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax6x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax13x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax24x).replace(",", ".") + "/"
                    + String.format("%.2f",TotalTax36x).replace(",", ".") + "/"
                    + String.format("%.2f",totalWithTax).replace(",", ".") + "/"
                    + valTotalPeel;

            SendCommand("^");

            // The same null, "14" and "00" handling as in VoidSale follows, so the two methods
            // need to be changed together.
            String res = SendCommand("{/" + WholeReceipt);

            if (null == res){
                this.completed = false;
                this.ErrorMessage = "Πρόβλημα με τον φορολογικό μηχανισμό!";
                return false;
            }

            // Z closing deadline reached: run a Z report and resend the header
            if (res.split("/")[0].equals("14")){

                this.GetZReport();

                SendCommand("{/"+WholeReceipt);
            }


            // Same split into 500-character parts as VoidSale, with the same stop on the first
            // part not answered with "00".
            int differenceLength = differenceString.length();

            if(differenceLength <= 500){
                res = SendCommand("@/"+ differenceString);

                if(res.split("/")[0].equals("00") == false){
                    this.completed = false;
                    this.ErrorMessage = GetErrorMessage(res.split("/")[0]);
                    return false;
                }
            }
            else{
                // Send the document body in parts of 500 characters
                int counter = 0;
                String part;

                while (differenceLength != 0){
                    if(differenceLength >= 500){
                        part = differenceString.substring(counter, counter + 500);
                        differenceLength = differenceLength - 500;
                        counter += 500;
                    }
                    else {
                        part = differenceString.substring(counter);
                        differenceLength = 0;
                    }

                    res = SendCommand("@/"+ part);

                    if(res.split("/")[0].equals("00") == false){
                        this.completed = false;
                        this.ErrorMessage = GetErrorMessage(res.split("/")[0]);
                        return false;
                    }
                }
            }

            res = SendCommand("}");


            if(res.split("/")[0].equals("00") == false){
                this.completed = false;
                this.ErrorMessage = GetErrorMessage(res.split("/")[0]);
                return false;
            }

            // Same field positions as in VoidSale; a reply with fewer fields or entries throws
            // here and is reported through the outer catch.
            String[] aryResult = res.split("/");

            StringBuilder receivedMessageForUser = new StringBuilder();

            receivedMessageForUser.append(aryResult[7] + " ");

            String[] aryExtra = aryResult[8].split(";");

            receivedMessageForUser.append(aryExtra[5] + " ");
            receivedMessageForUser.append(PadZeros(aryExtra[6]) + " ");
            receivedMessageForUser.append(aryResult[5].substring(2)+ aryResult[6] + " ");
            receivedMessageForUser.append(aryResult[9]);

            designedDocument = designedDocument.replace("<SP1>","");
            designedDocument = designedDocument.replace("$*40",receivedMessageForUser.toString().substring(0,40));
            designedDocument = designedDocument.replace("$*37",receivedMessageForUser.toString().substring(41));

            // Sent after a successful close and before printing, with its reply ignored, as in
            // VoidSale.
            res = SendCommand("$/0");

            this.CloseConnection();

            PosPrinter printer = new PosPrinter();

            printer.PrintString(designedDocument,ipaddress, 9100);

            printer.PrintQrCode(sii_qr_url + aryResult[9] + PadZeros(aryExtra[6]) + aryExtra[22] + aryExtra[20], ipaddress, 9100);

            // Reached only when the receipt was closed with "00" and both print calls completed.
            this.completed = true;
        }
        catch (Exception ex){
            this.completed = false;

            this.ErrorMessage = ex.getMessage();
        }

        return completed;
    }



    /**
     * Left-pads with '0' to eight characters: "1234" becomes "00001234", while input of eight or
     * more characters, such as "123456789", is returned unchanged. The input must not be null.
     */
    private String PadZeros(String input){
        StringBuilder outputString = new StringBuilder();

        if(input.length() >= 8){
            return input;
        }
        else {
            for (int j = 0;j < 8 - input.length(); j++){
                outputString.append("0");
            }

            return outputString.append(input).toString();
        }
    }

    private String print_sii_Qr_code(String input, int size){

        int _countHTML = input.length();
        int first = _countHTML%256;
        int second = _countHTML/256;

        // Size
        byte[] _qrSize = new byte[] { 0x12,0x3b,(byte) size };

        // Print QR
        byte[] _printQR = input.getBytes();
        byte[] _printArray = new byte[_printQR.length + 9];

        _printArray[0] = 29;
        _printArray[1] = 112;
        _printArray[2] = 1;
        _printArray[3] = 2;
        _printArray[4] = 76;
        _printArray[5] = 0;
        _printArray[6] = 77;
        _printArray[7] = (byte)_printQR.length;
        _printArray[8] = 0;


        // Combine the 2
        System.arraycopy(_printQR, 0, _printArray, 9, _printQR.length);

        return "" + (char)0x1b + "a1" + _qrSize +_printArray+ (char)0x1b + "a0";

    }

    private String print_qr_code(String input, int size){

        int dataLength = input.length() + 3;
        byte lengthLowByte = (byte)(dataLength % 256);
        byte lengthHighByte = (byte)(dataLength / 256);

        byte[] qrCodeSpecifications = new byte[8];
        //module Size
        qrCodeSpecifications[0] = (byte)29;
        qrCodeSpecifications[1] = (byte)40;
        qrCodeSpecifications[2] = (byte)107;
        qrCodeSpecifications[3] = (byte)3;
        qrCodeSpecifications[4] = (byte)0;
        qrCodeSpecifications[5] = (byte)49;
        qrCodeSpecifications[6] = (byte)67;
        qrCodeSpecifications[7] = (byte)size;


        //Length
        byte[] bytDataLength = new byte[8];
        bytDataLength[0] = (byte)29;
        bytDataLength[1] = (byte)40;
        bytDataLength[2] = (byte)107;
        bytDataLength[3] = lengthLowByte;
        bytDataLength[4] = lengthHighByte;
        bytDataLength[5] = (byte)49;
        bytDataLength[6] = (byte)80;
        bytDataLength[7] = (byte)48;


        byte[] modelCommand = new byte[]{(byte) 29, (byte) '(', (byte) 'k', 0x04, 0x00, (byte) '1', (byte) 'A', 0x32, 0x00};
        //Error correction code level M
        byte[] correctionCodeSetting = new byte[8];
        correctionCodeSetting[0] = (byte)29;
        correctionCodeSetting[1] = (byte)40;
        correctionCodeSetting[2] = (byte)107;
        correctionCodeSetting[3] = (byte)3;
        correctionCodeSetting[4] = (byte)0;
        correctionCodeSetting[5] = (byte)49;
        correctionCodeSetting[6] = (byte)69;
        correctionCodeSetting[7] = (byte)49;

        //Prints
        byte[] printCommand = new byte[8];
        printCommand[0] = (byte)29;
        printCommand[1] = (byte)40;
        printCommand[2] = (byte)107;
        printCommand[3] = (byte)3;
        printCommand[4] = (byte)0;
        printCommand[5] = (byte)49;
        printCommand[6] = (byte)81;
        printCommand[7] = (byte)48;

        return (char)0x1b + "a1" + modelCommand + qrCodeSpecifications + correctionCodeSetting + bytDataLength + input + printCommand + (char)0x1b + "a0";
    }


    /**
     * Sale printing and customer data reading are always reported as available, the X report, Z
     * report and order ticket flags are passed through from the caller, and every other capability
     * is false.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("canPrintSale" , true);
        map.put("canPrintCopy" , false);
        map.put("canOpenCashDrawer" , false);
        map.put("canDoSubTotal" , false);
        map.put("canPrintsSubTotal" , false);
        map.put("canPrintXReport" ,  canPrintXReport);
        map.put("canPrintZReport" ,  canPrintZReport);
        map.put("canRegisterCashIn" , false);
        map.put("canRegisterCashOut" , false);
        map.put("canRegisterUserLogIn" , false);
        map.put("canRegisterUserLogOut" , false);
        map.put("canPrintOrderTickets" ,  canPrintOrderTickets);
        map.put("canReadCustomerData", true);

        return map;
    }

    /**
     * Writes the same thirteen keys and values as the map overload into the Intent's extras; the
     * two overloads must be changed together for both to report the same capabilities.
     */
    @Override
    public void GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets, Intent intent){

        intent.putExtra("canPrintSale" , true);
        intent.putExtra("canPrintCopy" , false);
        intent.putExtra("canOpenCashDrawer" , false);
        intent.putExtra("canDoSubTotal" , false);
        intent.putExtra("canPrintsSubTotal" , false);
        intent.putExtra("canPrintXReport" ,  canPrintXReport);
        intent.putExtra("canPrintZReport" ,  canPrintZReport);
        intent.putExtra("canRegisterCashIn" , false);
        intent.putExtra("canRegisterCashOut" , false);
        intent.putExtra("canRegisterUserLogIn" , false);
        intent.putExtra("canRegisterUserLogOut" , false);
        intent.putExtra("canPrintOrderTickets" ,  canPrintOrderTickets);
        intent.putExtra("canReadCustomerData", true);


    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean MakeSubtotal(Document document, int TotalPaymentMethod1, int TotalPaymentMethod2, int TotalPaymentMethod3) throws InterruptedException, IOException {
        return false;
    }

    /**
     * Reports success without sending anything to the device.
     */
    @Override
    public boolean TransferWholeTable(Document document, int TotalPaymentMethod1, int TotalPaymentMethod2, int TotalPaymentMethod3, String sii_qr_url, String ipaddress) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document doc, String bankName, String payMgrVersion, String peripheralBankName) throws InterruptedException, IOException {

        return null;
    }

    /**
     * Maps the status code taken from field 0 of a reply to a Greek message for the user. Matching
     * is by exact string, so a lowercase code such as "0a" falls through to the default message,
     * as does any code not listed.
     */
    private String GetErrorMessage(String errorCode)
    {
        String result = "";

        switch (errorCode)
        {
            case "01":
                result = "Λάθος πλήθος πεδίων";
                break;
            case "02":
                result = "Πεδίο πολύ μεγάλο";
                break;
            case "03":
                result = "Πεδίο πολύ μικρό";
                break;
            case "04":
                result = "Λάθος μέγεθος πεδίου";
                break;
            case "05":
                result = "Λάθος εύρος πεδίων";
                break;
            case "06":
                result = "Λάθος τύπος αιτήματος";
                break;
            case "09":
                result = "Λάθος τύπος εκτύπωσης";
                break;
            case "0A":
                result = "Δεν είναι δυνατή η εκτέλεση με ανοιχτή ημέρα";
                break;
            case "0B":
                result = "Ο προγραμματισμός της ώρας απαιτεί επέμβαση τεχνικού";
                break;
            case "0C":
                result = "Μη έγκυρη ημερομηνία ή ώρα";
                break;
            case "0D":
                result = "Δεν υπαρχουν στοιχεία κατά την διάρκεια της περιόδου";
                break;
            case "0E":
                result = "Η συσκευή είναι απασχολημένη σε άλλη εργασία";
                break;
            case "0F":
                result = "Δεν επιτρέπονται πλέον εγγραφές κεφαλίδας";
                break;
            case "10":
                result = "Δεν είναι δυνατή η εκτέλεση με ανοιχτό το μπλοκ";
                break;
            case "11":
                result = "Το μπλοκ δεν είναι ανοιχτό";
                break;
            case "12":
                result = "Λάθος ροή δεδομένων";
                break;
            case "13":
                result = "Λάθος πεδία υπογραφής";
                break;
            case "14":
                // Code "14" is handled before this method is reached on the header reply, by
                // running a Z report, so its text shows only when it comes back for another
                // command.
                result = "Ζ Χρονικό όριο κλεισίματος";
                break;
            case "15":
                result = "Το κλείσιμο Ζ δεν βρέθηκε";
                break;
            case "16":
                result = "Λάθος καταγραφή κλεισίματος Ζ";
                break;
            case "17":
                result = "Η περιήγηση χρήστη βρίσκεται σε εξέληξη";
                break;
            case "18":
                result = "Πλήρωση ορίου ημερήσιων υπογραφών";
                break;
            case "19":
                result = "Τέλος χαρτιού! Τοποθετήστε χαρτί και πατήστε ακύρωση!";
                break;
            case "1A":
                result = "Ο εκτυπωτής βρίσκεται εκτός σύνδεσης";
                break;
            case "1B":
                result = "Η φορολογική μνήμη βρίσκεται εκτός σύνδεσης";
                break;
            case "1C":
                result = "Πρόβλημα με τον φορολογικό μηχανισμό";
                break;
            case "1D":
                result = "Η φορολογική μνήμη είναι πλήρης";
                break;
            case "1E":
                result = "Δεν υποβλήθηκαν δεδομένα για υπογραφή";
                break;
            case "1F":
                result = "Η υπογραφή δεν υπάρχει";
                break;
            case "20":
                result = "Εντοπίστηκε σφάλμα μπαταρίας";
                break;
            case "21":
                result = "Η ανάκτηση βρίσκεται σε εξέλιξη";
                break;
            case "22":
                result = "Ανάκτηση μόνο μετά την επαναφορά του CMOS";
                break;
            case "23":
                result = "Χρειάζεται προγραμματισμό η ώρα";
                break;
            case "24":
                result = "Ζ Προειδοποίηση ημερομηνίας κλεισίματος";
                break;
            case "25":
                result = "Λάθος χαρακτήρας στη ροή δεδομένων";
                break;
            default:
                result = "Άγνωστο σφάλμα";
                break;
        }

        return result;
    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    /**
     * Called from the sale paths while a receipt header is being sent. True only when the reply to
     * "x/2/0" starts with the status "00".
     */
    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        try {
            this.OpenConnection();

            String res = SendCommand("x/2/0");

            // Leaves the connection in place, so a sale that called this can keep sending its
            // receipt on the same streams.
            this.CloseConnection();

            this.completed = res != null && res.split("/")[0].equals("00");
            // A missing reply gets the same fixed device-problem text the sale paths use; any
            // other failing status is translated through GetErrorMessage.
            if (!completed)
                this.ErrorMessage = null == res ? "Πρόβλημα με τον φορολογικό μηχανισμό!" : GetErrorMessage(res.split("/")[0]);
        }
        catch (Exception ex){
            this.completed = false;

            this.ErrorMessage = ex.getMessage();
        }

        return completed;
    }

    /**
     * Always reports failure without contacting the device.
     */
    @Override
    public boolean GetXReport() throws InterruptedException, IOException {

        return false;
    }

}
