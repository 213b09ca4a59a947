/*
 * Turns a sale document into a slash-separated text file of records and writes it to a network
 * share over SMB, or, for table service with the order flag set, optionally prints a bill instead.
 * MakeSale checks refunds against sales per tax department, writes an HL header, then SL or RF
 * item lines with optional D% line discounts, a T% total discount and CR payment records, and
 * hands the text to save2Samba. The shared completed flag carries each operation's result, and
 * ErrorMessage holds the reason on failure. X and Z reports, subtotal and the cash drawer only
 * report success, while void sale, order slip, tables and signature token are refused or return
 * null.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Discount;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentTax;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class RbsFile extends Ecr
{
    /**
     * Result of the latest operation; each method sets it before returning it, and it keeps its
     * value between calls.
     */
    private boolean completed=false;

    @Override
    public boolean MakeSale(Document document, int terminalNumber, int cashierNumber, int receiptNumber,
                            String bcode, String wscode) throws InterruptedException, IOException
    {
        // Cleared first so a message from an earlier call does not survive a successful sale.
        ErrorMessage="";

        // Table service (type 1) with HasDeltiaParaggelias set writes no file at all; the sale
        // counts as completed whether or not a bill is printed.
        if (document.getHeader().serviceTypeId==1 && document.getHeader().getAdditionalFields().HasDeltiaParaggelias)
        {
            if (Settings.getPrintBillOnTableClose())
            {
                //Η εκτύπωση θα γίνει στον εκτυπωτή που έχει δηλωθεί στις ρυθμίσεις με τον τύπο Λογαριασμός
                String content=new DocumentDesigner().DesignBill(document);

                // The bill goes as raw text to the configured bill printer on port 9100.
                PosPrinter printer=new PosPrinter();
                printer.PrintString(content, Settings.getBillPrinterIp(),9100);

            }
            completed=true;
        }
        else
        {
            try
            {
                StringBuilder content=new StringBuilder();

                // Fields are separated by '/' and every record ends with NewLine; the header
                // record carries the seller name.
                content.append("HL/"+document.getHeader().getSeller().name+"//"+NewLine());

                List<DocumentLine> lines=document.getLines();

                for (DocumentLine line : lines)
                {
                    // Refund lines are checked before any item record is built, so a rejected sale
                    // writes nothing.
                    if (line.units<0)
                    {
                        double sum=0;
                        //Σιγουρέψου ότι το ποσό επιστροφής δεν υπερβαίνει την αξία αγοράς στο ίδιο τμήμα.

                        for (DocumentLine line1 : lines)
                        {
                            // Only the first tax of each line is compared, acting as the
                            // department. Example: a sale of 2 × 5.00 in tax 1 gives sum 10.00, so
                            // a refund of 3 × 4.00 = 12.00 in tax 1 is rejected. A line with no
                            // taxes throws here and ends in the catch.
                            if (line1.units>0 && line1.getTaxes().get(0).taxID == line.getTaxes().get(0).taxID)
                                sum += line1.units * line1.price.doubleValue();
                        }

                        if (line.units * -1 *  line.price.doubleValue() > sum)
                        {
                            // CloseConnection is empty in this class; the message says the refund
                            // value may not exceed the purchase value in the same department.
                            CloseConnection();
                            completed=false;
                            ErrorMessage="Η αξία της επιστροφής δεν μπορεί να είναι μεγαλύτερη απο την αξία αγοράς στο ίδιο τμήμα.";
                            return completed;
                        }

                    }
                }

                for (DocumentLine line : document.getLines())
                {
                    int mydept=line.getTaxes().get(0).taxID;

                    // Positive-priced modifiers are folded into the parent's unit price so they
                    // share its tax: the modifier total is divided by the parent quantity.
                    // Example: parent 2 units, modifier 0.50 × 2 units adds 0.50 per unit. The new
                    // price is written into the document line itself. A parent quantity of zero
                    // gives infinity, BigDecimal.valueOf throws and the catch fails the sale.
                    if (line.getModifiers()!=null)
                    {
                        for (DocumentLine ml : line.getModifiers())
                        {
                            //Προσθήκες που αυξάνουν το κόστος προστίθενται στην τιμή του προϊόντος ώστε να έχουν το ίδιο ΦΠΑ.
                            if (ml.price.doubleValue()>0)
                            {
                                double linePrice=ml.price.doubleValue()*ml.units/line.units; //Ανηγμένο σε προϊόν
                                line.price=line.price.add(BigDecimal.valueOf(linePrice));
                            }
                        }
                    }

                    String myNetAmount;

                    // Amount and quantity are written as absolute values; the record type, not the
                    // sign, marks a refund. Commas become dots because DecimalFormat uses the
                    // default locale's decimal separator.
                    if (line.price.doubleValue()>0)
                        myNetAmount=new DecimalFormat("#0.00").format(line.price).replace(",",".");
                    else
                        myNetAmount=new DecimalFormat("#0.00").format(line.price.doubleValue()*-1).replace(",",".");

                    // Three decimals, so 1.5 units is written as 1.500.
                    String myQuantity;
                    if (line.units>0)
                        myQuantity=new DecimalFormat("#0.000").format(line.units).replace(",",".");
                    else
                        myQuantity=new DecimalFormat("#0.000").format(line.units*-1).replace(",",".");


                    //Get TAX rate
                    DocumentLineTax line_tax=line.getTaxes().get(0);
                    // The rate stays 0 if no document tax matches the line's first tax; if several
                    // match, the last one wins.
                    double taxRate=0;
                    for (DocumentTax dt : document.getTaxes())
                    {
                        if (dt.taxID==line_tax.taxID)
                            taxRate=dt.percentage;
                    }

                    String taxRateS=new DecimalFormat("#0.00").format(taxRate).replace(",",".");

                    // Positive quantities become SL records and zero or negative ones RF, laid out
                    // as type/name//quantity/amount/tax id/rate, e.g.
                    // SL/Coffee//2.000/1.50/1/24.00. '/' is removed from the name so it cannot
                    // split the record.
                    if (line.units>0)
                        content.append("SL/"+line.name.replace("/","")+"//"+myQuantity+"/"+myNetAmount+"/"+line.getTaxes().get(0).taxID +"/"+taxRateS +NewLine() );
                    else
                        content.append("RF/"+line.name.replace("/","")+"//"+myQuantity+"/"+myNetAmount+"/"+line.getTaxes().get(0).taxID +"/"+taxRateS +NewLine());

                    // A line discount follows its own item record as D%.
                    if (line.discountPercentage>0)
                    {
                        String percentageS=new DecimalFormat("#0.00").format(line.discountPercentage).replace(",",".");
                        content.append("D%/"+ percentageS+NewLine());
                    }

                }

                //Αν υπάρχει έκπτωση
                Discount head_discount=document.getHeader().getDiscount();
                // The document discount is written once, after all items, as T%.
                if (head_discount.percentage>0)
                {
                    String discountPercentageS=new DecimalFormat("#0.00").format(head_discount.percentage).replace(",",".");
                    content.append("T%/"+discountPercentageS+NewLine());
                }

                // One CR record per payment mean: id, amount with two decimals, description.
                for (DocumentPaymentMean pm : document.getPaymentMeans())
                {
                    String amountS=new DecimalFormat("#0.00").format(pm.amount).replace(",",".");
                    content.append("CR/"+pm.paymentMeanId+"/"+amountS+"/"+pm.description+NewLine());
                }

                // The write result decides success; a failed write returns false with ErrorMessage
                // still empty.
                boolean saved=save2Samba(content.toString(),SharedFileOutputFolder,document.getHeader().number,SharedFileUsername,SharedFilePassword);

                completed=saved;
            }
            catch (Exception e)
            {
                // Any exception while building or writing fails the sale with the exception's
                // message.
                completed =false;
                ErrorMessage=e.getMessage();
            }
        }

        return completed;
    }

    /**
     * Record terminator for the file: a single line feed.
     */
    private String NewLine()
    {
        return "\n";
    }
    @Override
    public boolean MakeDeltioParagelias(Document document, int terminalNumber, int cashierNumber, int receiptNumber,
                                        String bcode, String wscode) throws InterruptedException, IOException {
        // Order slips always report failure here.
        return false;
    }

    @Override
    public boolean VoidSale(Document document,int terminalNumber, int cashierNumber, int receiptNumber,
                            String bcode, String wscode) throws InterruptedException, IOException
    {
        // Refused with a message saying a refund receipt cannot be issued on the cash register.
        ErrorMessage="Δεν μπορεί να πραγματοποιηθεί απόδειξη επιστροφής σε ταμειακή";
        return false;
    }

    @Override
    public boolean TransferWholeTable(Document document, int terminalNumber, int cashierNumber, int receiptNumber, String bcode, String wscode) throws InterruptedException, IOException {
        // Reports success without doing anything.
        return true;
    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException
    {
        // No table list; callers get null.
        return null;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document document, String filename, String bcode, String wscode) throws InterruptedException, IOException
    {
        // No signature token; callers get null.
        return null;
    }

    @Override
    public boolean MakeSubtotal(Document document, int terminalNumber, int cashierNumber, int receiptNumber) throws InterruptedException, IOException {
        ErrorMessage="";
        // OpenConnection and CloseConnection are empty here, so the subtotal succeeds without any
        // output.
        try
        {
            //TODO εκτύπωση subtotal
            OpenConnection();

            CloseConnection();
            completed=true;
        }
        catch (IOException e) {
            completed =false;
            ErrorMessage=e.getMessage();
        }
        return completed;
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        completed=false;
        ErrorMessage = "";
        // Nothing in the try block can throw, so the X report always reports success.
        try {
            completed = true;
        }
        catch(Exception e)
        {
            completed =false;
            ErrorMessage =e.getMessage();
        }
        return completed;
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        completed=false;
        ErrorMessage = "";
        // Same as the X report: success without any output.
        try {
            completed = true;
        }
        catch(Exception e)
        {
            completed =false;
            ErrorMessage =e.getMessage();
        }
        return completed;
    }

    /**
     * Empty: output goes through save2Samba, not a device connection.
     */
    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {

    }

    @Override
    protected void CloseConnection() {

    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        completed=false;
        ErrorMessage = "";
        try {
            // Reports success although GetBehavior declares no cash drawer.
            completed = true;
        }
        catch(Exception e)
        {
            completed =false;
            ErrorMessage =e.getMessage();
        }
        return completed;
    }

    /**
     * Writes the text as a new file in the share named by networkname (lowercased), named from the
     * current day, month, year, hour, minute and second digits followed by the document number and
     * .txt, so two saves of one document within the same second use the same name. Credentials go
     * with a null domain. Returns true only after write, flush and close; every exception is
     * printed and gives false.
     */
    public boolean save2Samba(String strToWrite,String networkname,int documentNumber,String username,String pwd)
    {
        try
        {
            String storedate = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date (System.currentTimeMillis()));
            String myURL="smb://"+networkname.toLowerCase()+"/"+storedate+documentNumber+".txt";

            try {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, username, pwd);
                SmbFile smbFile2 = new SmbFile(myURL, auth);
                SmbFileOutputStream smbfos = new SmbFileOutputStream(smbFile2);
                try
                {
                    // getBytes without a charset encodes with the platform default.
                    smbfos.write(strToWrite.getBytes());
                    smbfos.flush();
                }
                finally
                {
                    // Closed in finally so the stream is released even when write or flush throws.
                    smbfos.close();
                }
                return true;
            }
            catch (Exception sfe)
            {
                sfe.printStackTrace();
                return false;
            }

        }
        catch (Exception e)
        {
            // Catches failures before the SMB steps, such as a null networkname.
            e.printStackTrace();
            return false;
        }


    }

    @Override
    public void Destroy()
    {

    }

    @Override
    public HashMap<String,Object> GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets)
    {
        // Sale and subtotal are allowed; copies, cash drawer, printed subtotal and cash and user
        // registration are not; X, Z and order-ticket flags pass through from the caller.
        HashMap<String,Object> hm=new HashMap<String, Object>();

        hm.put("canPrintSale",true);
        hm.put("canPrintCopy",false);
        hm.put("canOpenCashDrawer",false);
        hm.put("canDoSubTotal",true);
        hm.put("canPrintsSubTotal",false);
        hm.put("canPrintXReport",canPrintXReport);
        hm.put("canPrintZReport",canPrintZReport);
        hm.put("canRegisterCashIn",false);
        hm.put("canRegisterCashOut",false);
        hm.put("canRegisterUserLogIn",false);
        hm.put("canRegisterUserLogOut",false);
        hm.put("canPrintOrderTickets",canPrintOrderTickets);
        hm.put("canReadCustomerData",true);

        return hm;
    }

    @Override
    public void GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets,Intent resultIntent)
    {
        // Same flags as the map version, written as extras into the caller's Intent.
        resultIntent.putExtra("canPrintSale", true);
        resultIntent.putExtra("canPrintCopy", false);
        resultIntent.putExtra("canOpenCashDrawer", false);
        resultIntent.putExtra("canDoSubTotal",true);
        resultIntent.putExtra("canPrintsSubTotal",false);
        resultIntent.putExtra("canPrintXReport",canPrintXReport);
        resultIntent.putExtra("canPrintZReport",canPrintZReport);
        resultIntent.putExtra("canRegisterCashIn",false);
        resultIntent.putExtra("canRegisterCashOut",false);
        resultIntent.putExtra("canRegisterUserLogIn",false);
        resultIntent.putExtra("canRegisterUserLogOut",false);
        resultIntent.putExtra("canPrintOrderTickets",canPrintOrderTickets);
        resultIntent.putExtra("canReadCustomerData",true);
    }

    public RbsFile(String _ipaddress, int _port, boolean _isSAMBA, boolean _hasPinCad)
    {
        // Connection settings go to Ecr unchanged; this class does not read them itself.
        super(_ipaddress, _port, _isSAMBA, _hasPinCad);
    }
}
