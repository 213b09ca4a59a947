/*
 * Issues a sale as an electronic invoice through a provider service instead of a local device.
 * MakeSale converts the document with InvoiceDocParser, attaches issuer, counterpart and label
 * details to the first invoice, uploads every resulting invoice and uses only the first response
 * to fill QrResult and SignResult. Every other operation is a stub that returns false, true or
 * null, or does nothing.
 */
package com.norteto.dask.cloud2ecr.Ecr;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider.API_Additionals;
import com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider.API_Counterpart;
import com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider.API_InvoiceDetails;
import com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider.API_Issuer;
import com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider.SBZProviderService;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICGDocumentType;
import com.norteto.dask.cloud2ecr.ICGSeries;
import com.norteto.dask.cloud2ecr.MyData.AadeBookInvoiceType;
import com.norteto.dask.cloud2ecr.MyData.InvoiceDocParser;
import com.norteto.dask.cloud2ecr.MyData.InvoicesDoc;
import com.norteto.dask.cloud2ecr.MyData.ResponseDoc;
import com.norteto.dask.cloud2ecr.MyData.ResponseType;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SBZProvider extends Ecr
{
    @Override
    public boolean MakeSale(Document document, int terminalNumber, int cashierNumber, int receiptNumber,
                            String bcode, String wscode) throws InterruptedException, IOException
    {
        try
        {
            SBZProviderService sbz=new SBZProviderService();
            // Parsing uses the header's InvoiceType; the details below go only to the first
            // invoice of the first document, and an empty result throws and ends as a
            // RuntimeException.
            List<InvoicesDoc> companyInvoices = InvoiceDocParser.CreateInvoiceDocs(document, document.getHeader().InvoiceType);
            AadeBookInvoiceType myInvoiceType = companyInvoices.get(0).getInvoice().get(0);

            API_InvoiceDetails invoiceDetails = new API_InvoiceDetails();
            // Issuer data comes from the shop; profession, tax office, registry and street number
            // are sent empty and the country is fixed to GR.
            API_Issuer apiIssuer = new API_Issuer();
            apiIssuer.IssuerAddressCity = document.getHeader().getShop().city;
            apiIssuer.IssuerAddressPostalCode = document.getHeader().getShop().postalCode;
            apiIssuer.IssuerAddressStreet = document.getHeader().getShop().address;
            apiIssuer.IssuerProfession = "";
            apiIssuer.IssuerTaxOffice = "";
            apiIssuer.IssuerRegistryNumber = "";
            apiIssuer.IssuerAddressNumber = "";
            apiIssuer.IssuerAddressCountry = "GR";
            apiIssuer.IssuerEmail = document.getHeader().getShop().email;
            apiIssuer.IssuerName = document.getHeader().getShop().name;

            invoiceDetails.API_Issuer = apiIssuer;

            // The counterpart is sent blank apart from country GR, so no customer data reaches the
            // invoice.
            API_Counterpart apiCounterpart = new API_Counterpart();
            apiCounterpart.CounterpartAddressCity ="";
            apiCounterpart.CounterpartAddressPostalCode ="";
            apiCounterpart.CounterpartAddressStreet ="";
            apiCounterpart.CounterpartAddressCountry ="GR";
            apiCounterpart.CounterpartTaxOffice ="";
            apiCounterpart.CounterpartAddressNumber = "";
            apiCounterpart.CounterpartProfession = "";
            apiCounterpart.CounterpartCode = "";
            apiCounterpart.CounterpartEmail = "";
            apiCounterpart.CounterpartPhone = "";
            apiCounterpart.CounterpartName = "";

            invoiceDetails.API_Counterpart = apiCounterpart;
            API_Additionals apiAdditionals = new API_Additionals();

            // Dispatch places are fixed labels meaning our premises and their premises.
            apiAdditionals.DispatchPlaceFrom ="Έδρα μας";
            apiAdditionals.DispatchPlaceTo = "Έδρα τους";

            // The label follows the document type: retail receipt, retail credit note, order slip,
            // sales invoice or credit invoice; any other type leaves DocumentLabel unset.
            ICGDocumentType myDocType = ICGSeries.GetDocumentType(document.getHeader().documentTypeId);
            switch(myDocType)
            {
                case Receipt:
                    apiAdditionals.DocumentLabel = "Απόδειξη Λιανικής";
                    break;
                case VoidReceipt:
                    apiAdditionals.DocumentLabel ="Πιστωτικό Στοιχ. Λιανικής";
                    break;
                case  SaleOrder:
                    apiAdditionals.DocumentLabel ="Δελτίο Παραγγελίας";
                    break;
                case Invoice:
                    apiAdditionals.DocumentLabel ="Τιμολόγιο Πώλησης";
                    break;
                case CancelInvoice:
                    apiAdditionals.DocumentLabel ="Πιστωτικό Τιμολόγιο";
                    break;
            }

            apiAdditionals.DocumentComments = "";
            apiAdditionals.paymentMethodInvoiceLabel = "";
            apiAdditionals.Logo_ID = "";

            invoiceDetails.API_Additionals = apiAdditionals;
            myInvoiceType.setAPI_invoiceDetails(invoiceDetails);

            List<ResponseDoc> responses = new ArrayList<ResponseDoc>();
            // Each invoice is uploaded with the same key and its response kept in upload order.
            for (InvoicesDoc inv : companyInvoices)
            {
                responses.add(sbz.UploadInvoice(inv, "YOUR_SBZ_API_KEY"));
            }

            // Only the first response decides the result; a null one fails the sale with QrResult
            // untouched.
            ResponseDoc response = responses.get(0);
            if (response == null)
            {
                return false;
            }

            // Success means the exact status text Success on the first entry of the response.
            if (response.getResponse().get(0).getStatusCode().equals("Success"))
            {
                // Mark, UID and authentication code go on separate lines, then the provider's name
                // and web line, then the QR payload after the #QR marker.
                QrResult = "Μ.ΑΡ.Κ.:"+response.getResponse().get(0).getInvoiceMark()+"\nUID:"+response.getResponse().get(0).getInvoiceUid()+"\nAuthID:"+ response.getResponse().get(0).getAuthenticationCode()+"\nSBZ Ι.Κ.Ε.\nhttps://www.sbz.gr/\n#QR"+response.getResponse().get(0).getInvoiceQrCode();
                // The same three values joined with ' - '.
                SignResult = response.getResponse().get(0).getInvoiceMark() + " - " + response.getResponse().get(0).getInvoiceUid()+" - "+response.getResponse().get(0).getAuthenticationCode();
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (UnknownHostException e)
        {
            // When the host cannot be resolved the sale still reports success, with QrResult
            // holding a transmission-failure text instead of a mark.
            QrResult ="Απώλεια Διασύνδεσης Οντότητας Παρόχου-Transmission Failure_1";
            return true;
        }
        catch (Exception e)
        {
            // Any other failure is rethrown unchecked, so callers get an exception rather than
            // false.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean MakeDeltioParagelias(Document document, int terminalNumber, int cashierNumber, int receiptNumber,
                                        String bcode, String wscode) throws InterruptedException, IOException {
        // Order slips report failure.
        return false;
    }

    @Override
    public boolean VoidSale(Document document,int terminalNumber, int cashierNumber, int receiptNumber,
                            String bcode, String wscode) throws InterruptedException, IOException
    {
        // Void sales report failure.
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
        return null;
    }

    @Override
    public PaymentResponse GetSignatureToken(Document document, String filename, String bcode, String wscode) throws InterruptedException, IOException
    {
        return null;
    }

    @Override
    public boolean MakeSubtotal(Document document, int terminalNumber, int cashierNumber, int receiptNumber) throws InterruptedException, IOException {
        // Subtotal, X and Z reports and the cash drawer all report failure.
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
    protected void OpenConnection() throws UnknownHostException, IOException {

    }

    @Override
    protected void CloseConnection() {

    }

    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }

    @Override
    public void Destroy()
    {

    }

    @Override
    public HashMap<String,Object> GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets)
    {
        // Returns null rather than a capability map, and the Intent version below adds no extras.
        return null;
    }

    @Override
    public void GetBehavior(Boolean canPrintXReport, Boolean canPrintZReport, Boolean canPrintOrderTickets,Intent resultIntent)
    {

    }

    public SBZProvider(String _ipaddress, int _port, boolean _isSAMBA, boolean _hasPinCad)
    {
        // Connection settings go to Ecr unchanged.
        super(_ipaddress, _port, _isSAMBA, _hasPinCad);
    }
}
