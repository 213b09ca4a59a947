/*
 * Sends a sale to a signing device through an SMB share and reads back its signature and QR text.
 * MakeSale runs the document through DocumentDesigner and sums net amounts and VAT per tax rate
 * into one slash-separated header line. It then passes the header and the document text to
 * save2Samba. save2Samba writes a timestamp-named .txt file to the share and polls the same folder
 * for out.res. It splits the response into SignResult and QrResult, then deletes out.res.
 * ErrorMessage, SignResult and QrResult are the fields through which results reach the caller, and
 * most other operations do nothing and return a fixed value or null.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Customer;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentTax;
import com.norteto.dask.cloud2ecr.ICG.entities.Shop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Γράφει το παραστατικό ως αρχείο .txt σε κοινόχρηστο φάκελο SMB για το SIGNBOX
 * και διαβάζει την απάντηση (υπογραφή και QR) από το αρχείο out.res.
 */
public class WindowsSignbox extends  Ecr {

    /**
     * Result of the last MakeSale call; MakeSale is the only method in this class that writes it.
     */
    private boolean completed = false;

    public WindowsSignbox(String ecrType, int sellerId, boolean isPostVoucher, boolean maskCustomers) {
        super(ecrType, sellerId, isPostVoucher, maskCustomers);
    }

    /**
     * No connection is held here because every upload opens its own SMB file inside save2Samba, so
     * open, close and destroy have empty bodies.
     */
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
     * Reports tables as null rather than an empty list, so callers must check for null before
     * iterating.
     */
    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    /**
     * Returns true without sending anything for the table.
     */
    @Override
    public boolean TransferWholeTable(Document document, int tableNumber, int posId, int waiter, String signature, String caption)
            throws InterruptedException, IOException {
        return  true;
    }

    @Override
    public boolean MakeSale(Document document, int tableNumber, int posId, int waiter, String signature, String caption) throws InterruptedException, IOException {
        // The designed text is built before the try, so a failure inside DocumentDesigner
        // propagates to the caller instead of being stored in ErrorMessage.
        DocumentDesigner designer = new DocumentDesigner();
        designer.DesignDocument(document);
        String Txt = designer.CleanDocumentString;
        ErrorMessage = "";
        // Inside this try, any exception is caught: its message goes to ErrorMessage and false is
        // returned. This includes a null header, shop or customer, or a failed upload.
        try {

            String finhead = new String();

            DocumentHeader documentHeader = document.getHeader();
            Shop sh = documentHeader.getShop();
            Customer cu = documentHeader.getCustomer();

            double b1 = 0D;
            double b2 = 0D;
            double b3 = 0D;
            double b4 = 0D;
            double b5 = 0D;
            double d1 = 0D;
            double d2 = 0D;
            double d3 = 0D;
            double d4 = 0D;

            // Καθαρές αξίες (b) και ΦΠΑ (d) ανά συντελεστή 6%, 13%, 24%, 36% και 0%
            for (DocumentTax dTax : document.getTaxes()) {
                // Entries with the same rate are added together. A rate outside these five matches
                // no branch, so its amounts are left out of the header and out of Total.
                if (dTax.percentage == 6) {
                    b1 = b1 + dTax.taxBase.doubleValue();
                    d1 = d1 + dTax.taxAmount.doubleValue();
                } else if (dTax.percentage == 13) {
                    b2 = b2 + dTax.taxBase.doubleValue();
                    d2 = d2 + dTax.taxAmount.doubleValue();
                } else if (dTax.percentage == 24) {
                    b3 = b3 + dTax.taxBase.doubleValue();
                    d3 = d3 + dTax.taxAmount.doubleValue();
                } else if (dTax.percentage == 36) {
                    b4 = b4 + dTax.taxBase.doubleValue();
                    d4 = d4 + dTax.taxAmount.doubleValue();
                } else if (dTax.percentage == 0) {
                    b5 = b5 + dTax.taxBase.doubleValue();
                }

            }

            // Total is gross: all five net sums plus all four VAT sums. Example: a 24% entry with
            // base 10.00 and VAT 2.40 plus a 0% entry with base 5.00 give b3=10, d3=2.4, b5=5 and
            // Total=17.40.
            double Total = b1 + b2 + b3 + b4 + b5 + d1 + d2 + d3 + d4;
            // A customer without a fiscal id yields an empty field, so the field count stays the
            // same; cu itself must not be null.
            String customerFiscalId = cu.fiscalId!=null ? cu.fiscalId: "";
            //<FINHEAD>
            finhead = sh.fiscalId + "/" + customerFiscalId + "//173/" + documentHeader.serie + "/" + documentHeader.number + "/"
                    + String.format("%.2f", b1) + "/" + String.format("%.2f", b2) + "/" + String.format("%.2f", b3) + "/"
                    + String.format("%.2f", b4) + "/" + String.format("%.2f", b5) + "/" + String.format("%.2f", d1) + "/"
                    + String.format("%.2f", d2) + "/" + String.format("%.2f", d3) + "/" + String.format("%.2f", d4) + "/"
                    + String.format("%.2f", Total) + "/0";
            // The header comes first, then one line feed, then the designed text; the document
            // number becomes part of the file name.
            this.completed = this.save2Samba(finhead + "\n" + Txt, SharedFileOutputFolder, document.getHeader().number, SharedFileUsername, SharedFilePassword);
        } catch (Exception ex) {
            this.completed = false;
            ErrorMessage = ex.getMessage();
        }
        return this.completed;
    }

    /**
     * Returns false without changing ErrorMessage, so a message from an earlier call stays in
     * place.
     */
    @Override
    public boolean VoidSale(Document document, int tableNumber, int posId, int waiter, String signature, String caption) throws InterruptedException, IOException {
        return false;
    }

    /**
     * Sale and copy printing, cash drawer, cash in and out, and user log in and out are off.
     * Subtotal and customer reading are on, and the X, Z and order-ticket flags pass the caller's
     * values through.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("canPrintSale", false); //Print a Sale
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

    /**
     * Writes the same keys and values as the map version into the intent's extras.
     */
    @Override
    public void GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets, Intent intent) {
        intent.putExtra("canPrintSale", false); //Print a Sale
        intent.putExtra("canPrintCopy", false);//Print a Copy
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

    /**
     * Order tickets are not sent to this device; the method always returns false.
     */
    @Override
    public boolean MakeDeltioParagelias(Document document, int tableNumber, int posId, int waiter, String signature, String caption) throws InterruptedException, IOException {
        return false;
    }

    /**
     * @param txt  η εγγραφή στο αρχείο
     * @param host η κοινόχρηστη διαδρομή SMB (χωρίς το "smb://") όπου γράφεται το αρχείο
     * @param num  ο αριθμός του παραστατικού
     * @param user ο χρήστης του κοινόχρηστου φακέλου
     * @param psw  ο κωδικός του κοινόχρηστου φακέλου
     * @return false αν αποτύχει η εγγραφή ή η ανάγνωση της απάντησης, αλλιώς true
     */
    public boolean save2Samba(String txt, String host, int num, String user, String psw) {
        String tfaText;
        try {
            // The file name is the current time in ddMMyyyyHHmmss form followed by the document
            // number, e.g. fourteen timestamp digits then 42. Two calls in the same second with
            // the same number therefore produce the same name.
            SimpleDateFormat formatDate = new SimpleDateFormat("ddMMyyyyHHmmss");
            String stDate = formatDate.format(new Date(System.currentTimeMillis()));
            String name = stDate + num;
            try {
                // host is joined directly to the file name with no slash added, so it must end
                // with a separator for the file to land inside the folder. out.res is looked for
                // in that same folder.
                String address = "smb://" + host + name + ".txt";
                String outResFile = "smb://" + host + "out.res";
                // The domain is passed as null, so only the user name and password are supplied.
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, user, psw);
                SmbFile smbFile = new SmbFile(address, auth);

                // The try-with-resources closes the stream before polling starts, so the whole
                // request is written first; getBytes uses the platform default charset.
                try (SmbFileOutputStream sout = new SmbFileOutputStream(smbFile)) {
                    sout.write(txt.getBytes());
                    sout.flush();
                }
                SmbFile smbOutResFile = new SmbFile(outResFile, auth);

                // Αναμονή έως 10 δευτερόλεπτα για την απάντηση out.res
                if (!smbOutResFile.exists()) {
                    boolean returnResult = false;
                    int count = 100;
                    while (count != 0) {
                        Thread.sleep(100);
                        count--;
                        if (smbOutResFile.exists()) {
                            returnResult = true;
                            break;
                        }
                    }
                    if (!returnResult) {
                        ErrorMessage = "Δεν ελήφθη απάντηση out.res από το SIGNBOX";
                        return false;
                    }
                }

                // All lines are joined with no separator between them. An empty file leaves
                // tfaText null, which later counts as an unparsed response.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbOutResFile)))) {
                    String line = br.readLine();
                    tfaText = line;

                    while (line != null) {
                        line = br.readLine();
                        if (line != null) {
                            tfaText += line;
                        }
                    }
                    br.close();
                }
                // Η απάντηση έχει τη μορφή <υπογραφή>-...-<QR>
                boolean parsed = false;
                if (tfaText != null) {
                    String[] strArr;
                    // split treats "-" as a regular expression that matches itself and drops
                    // trailing empty parts. So "S-X-Q" gives SignResult S and QrResult Q, with the
                    // middle part ignored, while "S-X-" gives two parts and fails the length
                    // check.
                    String strDelimiter = "-";
                    strArr = tfaText.split(strDelimiter);
                    if (strArr != null && strArr.length > 2) {
                        SignResult = strArr[0];
                        QrResult = strArr[2];
                        parsed = true;
                    }
                }

                // After a 200 ms pause, out.res is deleted whether or not parsing succeeded, so
                // the next call waits for a new response instead of reading this one.
                Thread.sleep(200);
                if (smbOutResFile.exists()) smbOutResFile.delete();

                if (!parsed) {
                    ErrorMessage = "Μη έγκυρη απάντηση out.res από το SIGNBOX";
                    return false;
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
     * Subtotal, X and Z reports, signature token and cash drawer are not performed here: each
     * returns false or null without touching ErrorMessage.
     */
    @Override
    public boolean MakeSubtotal(Document document, int tableNumber, int posId, int waiter) throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document document, String tableNumber, String caption, String signature) throws InterruptedException, IOException {
        return null;
    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }
}
