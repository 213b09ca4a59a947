/*
 * Single entry point that forwards invoice, table, point-of-service and payment calls to two
 * services, passing arguments and results through unchanged. Both services are built in the
 * constructor around one shared auth service, so they read the same base URL and token. Exceptions
 * from the services propagate unchanged to the caller.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.List;

public class ParochosProvider {
    
    private final ParochosAuthService authService;
    private final ParochosInvoiceService invoiceService;
    private final ParochosPaymentService paymentService;
    
    public ParochosProvider(String storageDir) {
        // The auth service is built first because both other services take it in their
        // constructors; storageDir goes only to it.
        this.authService = new ParochosAuthService(storageDir);
        this.invoiceService = new ParochosInvoiceService(authService);
        this.paymentService = new ParochosPaymentService(authService);
    }

    // --- Invoice Service Methods ---

    public SendResponse send(SendRequest request) throws Exception {
        // Invoice-side calls go straight to invoiceService with no checks or wrapping, so a null
        // request reaches the service as is.
        return invoiceService.send(request);
    }
    
    public SendResponse get(getPost post) throws Exception {
        return invoiceService.get(post);
    }
    
    public ParochosTable getTable(String tableNumber) throws Exception {
        return invoiceService.getTable(tableNumber);
    }
    
    public TablesList getOpenTables() throws Exception {
        return invoiceService.getOpenTables();
    }
    
    /**
     * The fully qualified names point into this same package, so they are the same types as the
     * short names.
     */
    public com.norteto.dask.cloud2ecr.Ecr.provider.TransferTableResponse transferTable(com.norteto.dask.cloud2ecr.Ecr.provider.TransferTableRequest request) throws Exception {
        return invoiceService.transferTable(request);
    }
    
    public PointOfServiceResponse setState(PointOfService pos) throws Exception {
        return invoiceService.setState(pos);
    }
    
    public OfflineResponse issueOffline(SendRequest request) throws Exception {
        return invoiceService.issueOffline(request);
    }

    // --- Payment Service Methods ---

    public PaymentResponse payment(PaymentRequest request) throws Exception {
        // Payment-side calls go to paymentService, which builds each URL and fetches the token on
        // every call.
        return paymentService.payment(request);
    }
    
    public SubmitPaymentResponse submitPayment(SubmitPaymentRequest request) throws Exception {
        return paymentService.submitPayment(request);
    }
    
    public PaymentResponse cancelPayment(String signature, String externalSystemId) throws Exception {
        return paymentService.cancelPayment(signature, externalSystemId);
    }
    
    public PrepaidPaymentResponse getPrepaidTransactions(String id) throws Exception {
        return paymentService.getPrepaidTransactions(id);
    }
    
    /**
     * The list from the payment service is returned directly.
     */
    public List<ParochosBalance> getBalance() throws Exception {
        return paymentService.getBalance();
    }
}
