/*
 * Fills in the Ecr base class for a setup with no fiscal device attached. Opening and closing the
 * connection do nothing. The behaviour report marks sale, copy, report, drawer and register
 * actions unavailable. Each sale, void, order, subtotal, transfer and report call returns success
 * without doing any work, so callers proceed as if the operation went through. The signature token
 * and open-table calls return null, and the cash drawer call reports failure.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.provider.Table;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

public class NoDevice extends Ecr {
    /**
     * Forwards all settings to Ecr; this class keeps no state of its own.
     */
    public NoDevice(String ip, int port, boolean doPrintSignBoxBill, boolean doPrintCopyBill) {
        super(ip, port, doPrintSignBoxBill, doPrintCopyBill);
    }

    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {

    }

    @Override
    protected void CloseConnection() {

    }

    /**
     * printBillOnTableClose and useRoomLayout are ignored; only printOrderTickets changes the
     * result, and it is copied straight into its entry.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean printBillOnTableClose, Boolean useRoomLayout, Boolean printOrderTickets) {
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
        // Customer data is the one capability reported as available whatever the arguments.
        result.put("canReadCustomerData", true);

        return result;
    }

    /**
     * Writes the same thirteen keys and values as the map form onto the given intent; change both
     * methods together so the two ways of reading capabilities agree.
     */
    @Override
    public void GetBehavior(Boolean printBillOnTableClose, Boolean useRoomLayout, Boolean printOrderTickets, Intent intent) {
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
     * Returns true without using the document, so the caller treats the sale as done even though
     * nothing was sent anywhere.
     */
    @Override
    public boolean MakeSale(com.norteto.dask.cloud2ecr.ICG.entities.Document document, int serviceTypeID, int numberOfGuests, int tableNumber, String customerName, String customersPhoneNumber) throws InterruptedException, IOException {
        return true;
    }

    @Override
    public boolean VoidSale(com.norteto.dask.cloud2ecr.ICG.entities.Document document, int serviceTypeID, int numberOfGuests, int tableNumber, String customerName, String customersPhoneNumber) throws InterruptedException, IOException {
        return true;
    }

    /**
     * Null means no token, so callers must check for it before reading a payment response.
     */
    @Override
    public com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse GetSignatureToken(com.norteto.dask.cloud2ecr.ICG.entities.Document document, String signboxTransType, String offlineId, String paymentMethod) throws InterruptedException, IOException {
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

    /**
     * The one action that returns false, matching the false canOpenCashDrawer entry reported
     * above.
     */
    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers must null-check before iterating.
     */
    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return null;
    }

    /**
     * Nothing is held open, so there is nothing to release.
     */
    @Override
    public void Destroy() {

    }
}
