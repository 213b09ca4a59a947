/*
 * Implements the Ecr operations over a WebSocket connection to a signing device. The constructor
 * builds a SignWebSocket for the same host and port the base class receives, and OpenConnection
 * and CloseConnection wrap its Connect and Disconnect. Sales and voids follow one sequence: render
 * the document to JSON with DocumentDesigner, open the socket, send a command, hand the latest
 * received text to AppendSign, then close. Each records success in the shared completed flag and a
 * failure's message in ErrorMessage. The Z report only opens and closes the socket. The capability
 * methods advertise sales and customer-data reading, while the remaining operations return fixed
 * values without touching the socket.
 */
package com.norteto.dask.cloud2ecr.Ecr.Signbox;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.Ecr;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

public class RBS extends Ecr {
    /**
     * Result of the most recent Z report, sale or void; each of those methods overwrites it before
     * returning it.
     */
    private boolean completed;
    /**
     * Created once in the constructor and reused; every operation opens and closes this same
     * socket.
     */
    private SignWebSocket signer;

    public RBS(String server, int port, boolean fiscal, boolean printerLine){
        super( server,  port,  fiscal, printerLine);
        signer = new SignWebSocket(server, port, fiscal);

    }



    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {
        signer.Connect();
    }

    @Override
    protected void CloseConnection() {
        signer.Disconnect();
    }

    @Override
    public HashMap<String, Object> GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets) {
        // Only sales and customer-data reading are fixed to true; the X report, Z report and
        // order-ticket flags echo the arguments, and every other flag is false. The Intent
        // overload below writes the same keys and values, so a change here should be mirrored
        // there.
        HashMap<String, Object> behavior = new HashMap<String, Object>();
        behavior.put("canPrintSale", true);
        behavior.put("canPrintCopy", false);
        behavior.put("canOpenCashDrawer", false);
        behavior.put("canDoSubTotal", false);
        behavior.put("canPrintsSubTotal", false); // TODO: check CanPrintSubTotal
        behavior.put("canPrintXReport", canPrintXReport);
        behavior.put("canPrintZReport", canPrintZReport);
        behavior.put("canRegisterCashIn", false);
        behavior.put("canRegisterCashOut", false);
        behavior.put("canRegisterUserLogIn", false);
        behavior.put("canRegisterUserLogOut", false);
        behavior.put("canPrintOrderTickets", canPrintOrderTickets);
        behavior.put("canReadCustomerData", true);
        return behavior;
    }

    @Override
    public void GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets,Intent intent) {
        intent.putExtra("canPrintSale",true);
        intent.putExtra("canPrintCopy",false);
        intent.putExtra("canOpenCashDrawer",false);
        intent.putExtra("canDoSubTotal",false);
        intent.putExtra("canPrintsSubTotal",false); // TODO: check CanPrintSubTotal
        intent.putExtra("canPrintXReport",canPrintXReport);
        intent.putExtra("canPrintZReport",canPrintZReport);
        intent.putExtra("canRegisterCashIn", false);
        intent.putExtra("canRegisterCashOut",false);
        intent.putExtra("canRegisterUserLogIn",false);
        intent.putExtra("canRegisterUserLogOut",false);
        intent.putExtra("canPrintOrderTickets",canPrintOrderTickets);
        intent.putExtra("canReadCustomerData",true);
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        // No command is sent, so true only means the open and close round trip finished without an
        // IOException.
        try{
            OpenConnection();

            CloseConnection();
            completed = true;
        }catch(IOException ex)
        {
            completed = false;
            this.ErrorMessage = ex.getMessage();
        }
        return completed;
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        // X reports are not supported; this always reports failure.
        return false;
    }

    @Override
    public boolean MakeSale(Document document, int documentClass, int documentId, int documentNumber, String reference, String comment) throws InterruptedException, IOException {
        // The document is rendered before the try, so an exception from DesignDocument reaches the
        // caller instead of being recorded in ErrorMessage.
        DocumentDesigner designer = new DocumentDesigner();
        String jsonData = designer.DesignDocument(document);
        try {

            OpenConnection();
            // The literal text "command" is what goes over the socket; the document JSON is not
            // sent.
            signer.SendCommand("command");
            // Combines the document JSON with whatever text the socket's message listener last
            // stored in signer.Responce.
            designer.AppendSign(jsonData,signer.Responce);

            CloseConnection();
            completed = true;
        }catch(Exception ex)
        {
            completed = false;
            this.ErrorMessage = ex.getMessage();
            // Closing again here releases the socket when a step after OpenConnection fails.
            CloseConnection();
        }
        return completed;
    }

    @Override
    public boolean MakeDeltioParagelias(Document document, int documentClass, int documentId, int documentNumber, String reference, String comment) throws InterruptedException, IOException {
        // Not supported; always returns false.
        return false;
    }

    @Override
    public boolean TransferWholeTable(Document document, int documentClass, int documentId, int documentNumber, String reference, String comment) throws InterruptedException, IOException {
        // Reports success without contacting the device.
        return true;
    }

    @Override
    public boolean VoidSale(Document document, int documentClass, int documentId, int documentNumber, String reference, String comment) throws InterruptedException, IOException {

        // Same sequence as MakeSale, including the same command text, so changes to one usually
        // apply to both.
        DocumentDesigner designer = new DocumentDesigner();
        String jsonData = designer.DesignDocument(document);

        try {
            OpenConnection();
            signer.SendCommand("command");
            designer.AppendSign(jsonData,signer.Responce);

            CloseConnection();
            completed = true;
        }catch(Exception ex)
        {
            completed = false;
            this.ErrorMessage = ex.getMessage();
            CloseConnection();
        }
        return completed;
    }

    @Override
    public boolean MakeSubtotal(Document document, int documentClass, int documentId, int documentNumber) throws InterruptedException, IOException {
        // Subtotals are not supported; always false.
        return false;
    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        // There is no cash drawer control here; always false.
        return false;
    }





    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document document, String reference,String comment,String baseUri) throws InterruptedException, IOException {
        // No token is produced here; callers receive null.
        return null;
    }

    @Override
    public void Destroy() {

    }
}
