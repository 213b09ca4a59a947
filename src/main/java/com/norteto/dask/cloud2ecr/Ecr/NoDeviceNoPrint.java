/*
 * Fills in the Ecr base class without a fiscal device and behaves like NoDevice, except that a
 * sale can trigger a printed bill on a network printer. Connection methods do nothing. Both
 * GetBehavior forms report the same capabilities, with only order tickets following the argument,
 * and every other operation returns a fixed result. MakeSale reads the document's header flags and
 * the shared Settings values to decide whether to design a bill with DocumentDesigner and send it
 * through PosPrinter.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.Signbox.DocumentDesigner;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.Printer.PosPrinter;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

public class NoDeviceNoPrint extends Ecr {
    public NoDeviceNoPrint(String ip, int port, boolean doPrintSignBoxBill, boolean doPrintCopyBill) {
        super(ip, port, doPrintSignBoxBill, doPrintCopyBill);
    }

    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {

    }

    @Override
    protected void CloseConnection() {

    }

    /**
     * The second parameter here is named showTables, but like printBillOnTableClose it has no
     * effect on the result.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean printBillOnTableClose, Boolean showTables, Boolean printOrderTickets) {
        HashMap<String, Object> result = new HashMap<>();

        result.put("canPrintSale", false);
        result.put("canPrintCopy", false);
        result.put("canOpenCashDrawer", false);
        result.put("canDoSubTotal", false);
        result.put("canPrintsSubTotal", false);
        result.put("canPrintXReport", false);
        result.put("canPrintZReport", false);
        result.put("canRegisterCashIn", false);
        result.put("canRegisterCashOut", false);
        result.put("canRegisterUserLogIn", false);
        result.put("canRegisterUserLogOut", false);
        result.put("canPrintOrderTickets", printOrderTickets);
        result.put("canReadCustomerData", true);

        return result;
    }

    /**
     * Must stay in step with the map form above: the same keys and values, written as intent
     * extras.
     */
    @Override
    public void GetBehavior(Boolean printBillOnTableClose, Boolean showTables, Boolean printOrderTickets, Intent intent) {
        intent.putExtra("canPrintSale", false);
        intent.putExtra("canPrintCopy", false);
        intent.putExtra("canOpenCashDrawer", false);
        intent.putExtra("canDoSubTotal", false);
        intent.putExtra("canPrintsSubTotal", false);
        intent.putExtra("canPrintXReport", false);
        intent.putExtra("canPrintZReport", false);
        intent.putExtra("canRegisterCashIn", false);
        intent.putExtra("canRegisterCashOut", false);
        intent.putExtra("canRegisterUserLogIn", false);
        intent.putExtra("canRegisterUserLogOut", false);
        intent.putExtra("canPrintOrderTickets", printOrderTickets);
        intent.putExtra("canReadCustomerData", true);
    }

    /**
     * The serviceTypeID parameter is ignored; the service type that is tested comes from the
     * document header instead.
     */
    @Override
    public boolean MakeSale(com.norteto.dask.cloud2ecr.ICG.entities.Document document, int serviceTypeID, int numberOfGuests, int tableNumber, String customerName, String customersPhoneNumber) throws InterruptedException, IOException {

        // Without this header flag no bill is printed at all, and the method simply returns true.
        if(document.getHeader().getAdditionalFields().HasDeltiaParaggelias){

            // With service-type checking on, a bill prints only when the header's serviceTypeId is
            // 1 and printing on table close is enabled. For example, with the flag set, checking
            // on and serviceTypeId 2, nothing prints.
            if(Settings.getCheckServiceType()){

                if(document.getHeader().serviceTypeId == 1){
                    if(Settings.getPrintBillOnTableClose()){
                        String text = new DocumentDesigner().DesignBill(document);
                        // Sends the designed text to the bill printer address from Settings on the
                        // fixed port 9100; any exception from designing or printing reaches the
                        // caller, since nothing here catches it.
                        new PosPrinter().PrintString(text, Settings.getBillPrinterIp(), 9100);
                    }
                }

            } else {

                // With service-type checking off, the table-close setting alone decides whether
                // the bill prints.
                if(Settings.getPrintBillOnTableClose()){
                    String text = new DocumentDesigner().DesignBill(document);
                    new PosPrinter().PrintString(text, Settings.getBillPrinterIp(), 9100);
                }
            }

        }

        // True is returned whether or not a bill was printed, so callers cannot tell the two cases
        // apart.
        return true;
    }

    @Override
    public boolean VoidSale(com.norteto.dask.cloud2ecr.ICG.entities.Document document, int serviceTypeID, int numberOfGuests, int tableNumber, String customerName, String customersPhoneNumber) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse GetSignatureToken(com.norteto.dask.cloud2ecr.ICG.entities.Document document, String signboxTransType, String offlineId, String paymentMethod) throws InterruptedException, IOException {
        // No signature token is produced, so callers get null.
        return null;
    }

    @Override
    public boolean MakeDeltioParagelias(com.norteto.dask.cloud2ecr.ICG.entities.Document document, int serviceTypeID, int numberOfGuests, int tableNumber, String customerName, String customersPhoneNumber) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean MakeSubtotal(com.norteto.dask.cloud2ecr.ICG.entities.Document document, int windowTitle, int numberOfGuests, int tableNumber) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean TransferWholeTable(com.norteto.dask.cloud2ecr.ICG.entities.Document document, int serviceTypeID, int numberOfGuests, int tableNumber, String customerName, String customersPhoneNumber) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        // Reports failure, matching the false canOpenCashDrawer capability.
        return false;
    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public void Destroy() {

    }
}
