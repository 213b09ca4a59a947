/*
 * Calls the provider's invoice and point-of-service endpoints. Each call fetches the API base and
 * a bearer token from the shared ParochosAuthService and posts through ParochosHttpClient. send
 * first stores the invoice issuer in Settings. If the invoice carries a point of service and its
 * type is not "8.6", send looks up that table and links each "8.6" entry with a positive mark as a
 * correlated invoice, then posts to api/Send.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import com.norteto.dask.cloud2ecr.Settings;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ParochosInvoiceService {

    private final ParochosHttpClient httpClient = new ParochosHttpClient();
    private final ParochosAuthService authService;

    public ParochosInvoiceService(ParochosAuthService authService) {
        this.authService = authService;
    }

    public SendResponse send(SendRequest request) throws Exception {

        // The issuer is saved before any network call, so it persists even when sending fails.
        Settings.setIssuer(request.source.invoice.issuer);
        Settings.saveSettings();
        String apiUrl = authService.getApiUrl();
        String token = authService.getToken();
        if(request.source.invoice.invoiceHeader.PointOfService!=null&&!request.source.invoice.invoiceHeader.PointOfService.isEmpty()&&!request.source.invoice.invoiceHeader.invoiceType.equals("8.6")) {
            // Any correlated invoices the caller had set are replaced by the list built from the
            // table.
            request.source.invoice.correlatedInvoices = new ArrayList<>();
            ParochosTable parochosTable = getTable(request.source.invoice.invoiceHeader.PointOfService);
            if (parochosTable != null) {
                for (TableDetail prochosTableDetails : parochosTable.details) {
                    // Only table entries of type "8.6" with a mark greater than zero are linked;
                    // the rest are skipped.
                    if (prochosTableDetails.invoiceType.equals("8.6") && prochosTableDetails.mark > 0) {
                        correlatedInvoice inv = new correlatedInvoice();
                        inv.externalSystemId = prochosTableDetails.externalSystemId;
                        request.source.invoice.correlatedInvoices.add(inv);
                    }
                }
            }else{
                // If no matching table is found, the point of service is cleared so the invoice is
                // sent without one.
                request.source.invoice.invoiceHeader.PointOfService =null;
            }
        }
        try{
            return httpClient.post(apiUrl + "api/Send", request, SendResponse.class, token);
        } catch ( UnknownHostException | SocketTimeoutException e) {
                throw e;
        }
    }
    public ParochosTable getTable(String pointOfService) throws Exception {
        String apiUrl = authService.getApiUrl();
        String token = authService.getToken();
        PointOfService pos = new PointOfService();
        pos.pointOfService = pointOfService;
        // The lookup body carries only the point-of-service name; other PointOfService fields keep
        // their defaults.
        TablesList response = httpClient.post(apiUrl + "api/pointOfService/ListDetails", pos, TablesList.class, token);

        if (response != null  && response.data != null && !response.data.isEmpty()) {
            // Returns the first table whose name matches exactly and case-sensitively; an empty or
            // missing list gives null.
            for ( ParochosTable table: response.data ) {
                if(table.pointOfService != null && table.pointOfService.equals(pointOfService))
                    return table;
            }
        }
        return null;
    }


    public SendResponse get(getPost request) throws Exception {
        String apiUrl = authService.getApiUrl();
        String token = authService.getToken();
        return httpClient.post(apiUrl + "api/Get", request, SendResponse.class, token);
    }

    public TablesList getOpenTables() throws Exception {
        String apiUrl = authService.getApiUrl();
        String token = authService.getToken();
        PointOfService request = new PointOfService();
        // Lists the tables with actionKind 3 for the branch configured in Settings and returns the
        // whole response unfiltered.
        request.actionKind = 3;
        request.companyBranchCode = String.valueOf(Settings.getMyDataBranch());

        return httpClient.post(apiUrl + "api/pointOfService/ListDetails", request, TablesList.class, token);
    }

    public TransferTableResponse transferTable(TransferTableRequest request) throws Exception {
        String apiUrl = authService.getApiUrl();
        String token = authService.getToken();
        return httpClient.post(apiUrl + "api/pointOfService/TransferTable", request, TransferTableResponse.class, token);
    }

    public PointOfServiceResponse setState(PointOfService request) throws Exception {
        String apiUrl = authService.getApiUrl();
        String token = authService.getToken();
        return httpClient.post(apiUrl + "api/pointOfService/SetState", request, PointOfServiceResponse.class, token);
    }

    public OfflineResponse issueOffline(SendRequest request) throws Exception{
        String token = authService.getToken();
        // Offline approval goes to a fixed absolute address rather than the API base, but with the
        // same bearer token.
        return httpClient.post("https://offline-approval.example/api/ApproveOfflineIssue", request, OfflineResponse.class, token);
    }
}
