/*
 * Delivers a caller-supplied XML string to an SMB share as a timestamp-named .xml file. The caller
 * sets XmlString first. MakeSale and MakeDeltioParagelias both pass it to save2Samba along with
 * the document number and the share folder and credentials held in fields. MakeSale skips the
 * upload for service-type-1 documents with order tickets when order-ticket printing is on, and
 * prints the bill to a network printer instead if that setting is on. The subtotal, report and
 * drawer methods only set completed to true and return it.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * Γράφει το XmlString ως αρχείο .xml σε κοινόχρηστο φάκελο SMB.
 */
public class XmlBridge extends  Ecr {
    /**
     * Content of the next upload; nothing in this class builds it. If it is null, save2Samba's
     * getBytes throws, and the inner catch returns false.
     */
    public String XmlString ;
    /**
     * Last result stored by MakeSale, MakeSubtotal, the X and Z report methods and OpenCashDrawer.
     */
    private boolean completed = false;

    public XmlBridge(String ecrType, int sellerId, boolean isPostVoucher, boolean maskCustomers) {
        super(ecrType, sellerId, isPostVoucher, maskCustomers);
    }

    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {

    }

    @Override
    protected void CloseConnection() {

    }

    @Override
    public void Destroy() {

    }

    /**
     * Returns true with no upload.
     */
    @Override
    public boolean TransferWholeTable(Document document, int tableNumber, int posId, int waiter, String signature, String caption) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean MakeSale(Document document, int tableNumber, int posId, int waiter, String signature, String caption) throws InterruptedException, IOException {
        ErrorMessage = "";
        // Για παραγγελία με τύπο υπηρεσίας 1 και δελτίο παραγγελίας δεν γράφεται XML, τυπώνεται μόνο ο λογαριασμός
        if ((document.getHeader().serviceTypeId == 1) &&(document.getHeader().getAdditionalFields().HasDeltiaParaggelias) && (Settings.getPrintOrderTicket())) {

            // Τύπωσε το λογαριασμό αν έχουμε τσεκάρει τύπωση λογαριασμού στο κλείσιμο τραπεζιού
            if (Settings.getPrintBillOnTableClose()) {
                DocumentDesigner dd = new DocumentDesigner();
                // The bill is sent as plain text to the configured printer address on port 9100.
                // These calls sit outside any try in this method, so an exception from them
                // reaches the caller.
                String billText = dd.DesignBill(document);
                PosPrinter pp = new PosPrinter();
                pp.PrintString(billText, Settings.getBillPrinterIp(), 9100);
            }
            this.completed = true;
        } else {
            try {
                // The upload result is returned directly and completed keeps its previous value;
                // on failure, save2Samba sets ErrorMessage itself.
                return this.save2Samba(this.XmlString, SharedFileOutputFolder, document.getHeader().number, SharedFileUsername, SharedFilePassword);
            } catch (Exception ex) {
                this.completed = false;
                ErrorMessage = ex.getMessage();
            }
        }
        return this.completed;
    }

    @Override
    public boolean VoidSale(Document document, int tableNumber, int posId, int waiter, String signature, String caption) throws InterruptedException, IOException {
        // Returns are always refused: the method sets a fixed message and returns false.
        ErrorMessage = "Δεν μπορεί να πραγματοποιηθεί απόδειξη επιστροφής σε ταμειακή";
        return false;
    }

    @Override
    public boolean MakeDeltioParagelias(Document document, int tableNumber, int posId, int waiter, String signature, String caption) throws InterruptedException, IOException {
        // Uploads XmlString without MakeSale's service-type check and without clearing
        // ErrorMessage first.
        return this.save2Samba(this.XmlString, this.SharedFileOutputFolder, document.getHeader().number, this.SharedFileUsername, this.SharedFilePassword);
    }

    /**
     * Only writes the file and waits for no response; it returns true once the stream has been
     * closed without error.
     */
    public boolean save2Samba(String txt, String host, int num, String user, String psw) {
        try {
            SimpleDateFormat formatDate = new SimpleDateFormat("ddMMyyyyHHmmss");
            String stDate = formatDate.format(new Date(System.currentTimeMillis()));
            String name = stDate + num;
            String address = "smb://" +host.toLowerCase() + "/"+ name + ".xml";
            try {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, user, psw);
                SmbFile smbFile = new SmbFile(address, auth);

                // The finally block closes the stream even when the write fails; the exception
                // then reaches the catch below, which stores its message in ErrorMessage.
                SmbFileOutputStream sout = new SmbFileOutputStream(smbFile);
                try {
                    sout.write(txt.getBytes());
                    sout.flush();
                } finally {
                    sout.close();
                }
                return true;
            } catch (Exception ex) {
                ErrorMessage = ex.getMessage();
                ex.printStackTrace();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * OpenConnection and CloseConnection have empty bodies here, so this sets completed to true
     * and returns it without sending anything.
     */
    @Override
    public boolean MakeSubtotal(Document document, int tableNumber, int posId, int waiter) throws InterruptedException, IOException {
        ErrorMessage = "";
        try {
            this.OpenConnection();
            this.CloseConnection();
            this.completed = true;
        }catch (IOException ex){
            this.completed = false;
            ErrorMessage = ex.getMessage();
        }
        return this.completed;
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        // The X report, Z report and OpenCashDrawer methods only clear ErrorMessage and set
        // completed to true; no command is sent anywhere.
        this.completed = false;
        ErrorMessage = "";

        try {
            this.completed = true;
        } catch (Exception ex) {
            this.completed = false;
            ErrorMessage = ex.getMessage();
        }
        return completed;
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        this.completed = false;
        ErrorMessage = "";
        try {
            this.completed = true;
        } catch (Exception ex) {
            this.completed = false;
            ErrorMessage = ex.getMessage();
        }
        return completed;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document document, String tableNumber, String caption, String signature) throws InterruptedException, IOException {
        // No signature token or table list is produced; both methods return null.
        return null;
    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        this.completed = false;
        ErrorMessage = "";

        try {
            this.completed = true;
        } catch (Exception ex) {
            this.completed = false;
            ErrorMessage = ex.getMessage();
        }
        return completed;
    }

    @Override
    public   HashMap<String, Object> GetBehavior(Boolean canPrintXReport , Boolean canPrintZReport , Boolean canPrintOrderTickets) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("canPrintSale", true); //Print a Sale
        hashMap.put("canPrintCopy", false);//Print a Copy
        hashMap.put("canOpenCashDrawer", false); //Operate Cash Drawer
        hashMap.put("canDoSubTotal", true);  //Perform SubTotal in a Sale
        hashMap.put("canPrintsSubTotal", false); //Print SubTotal
        hashMap.put("canPrintXReport", canPrintXReport); //Print X-Reports
        hashMap.put("canPrintZReport", canPrintZReport); //Print Z-Reports
        hashMap.put("canRegisterCashIn", false); //Register a Cash In
        hashMap.put("canRegisterCashOut", false); //Register a Cash Out
        hashMap.put("canRegisterUserLogIn", false); // Register a User LogIn
        hashMap.put("canRegisterUserLogOut", false); //Register a User LogOut
        hashMap.put("canPrintOrderTickets", canPrintOrderTickets); //Print Order Tickets
        hashMap.put("canReadCustomerData", true); //Login a Customer from ECR
        return hashMap;
    }

    @Override
    public void GetBehavior(Boolean canPrintXReport , Boolean canPrintZReport , Boolean canPrintOrderTickets, Intent intent) {
        intent.putExtra("canPrintSale", true); //Print a Sale
        intent.putExtra("canPrintCopy", false );//Print a Copy
        intent.putExtra("canOpenCashDrawer", false); //Operate Cash Drawer
        intent.putExtra("canDoSubTotal", true);  //Perform SubTotal in a Sale
        intent.putExtra("canPrintsSubTotal", false); //Print SubTotal
        intent.putExtra("canPrintXReport", canPrintXReport); //Print X-Reports
        intent.putExtra("canPrintZReport", canPrintZReport); //Print Z-Reports
        intent.putExtra("canRegisterCashIn", false); //Register a Cash In
        intent.putExtra("canRegisterCashOut", false); //Register a Cash Out
        intent.putExtra("canRegisterUserLogIn", false); // Register a User LogIn
        intent.putExtra("canRegisterUserLogOut", false); //Register a User LogOut
        intent.putExtra("canPrintOrderTickets", canPrintOrderTickets); //Print Order Tickets
        intent.putExtra("canReadCustomerData", true); //Login a Customer from ECR
    }

    private String NewLine() {
        return "\n" ;
    }
}
