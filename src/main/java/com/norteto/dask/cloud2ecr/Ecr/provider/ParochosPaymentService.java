/*
 * Sends payment calls to a remote HTTP API. Each public method reads the base URL and token from
 * the shared auth service on every call, appends a fixed endpoint path and hands the request and
 * token to the HTTP client this instance owns, returning the typed reply. No state is kept between
 * calls besides these two collaborators, so a token change in the auth service applies to the next
 * call.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.List;

public class ParochosPaymentService {
    /**
     * Created here rather than injected, so each service instance uses its own client.
     */
    private final ParochosHttpClient httpClient = new ParochosHttpClient();
    private final ParochosAuthService authService;
    
    public ParochosPaymentService(ParochosAuthService authService) {
        this.authService = authService;
    }
    
    public PaymentResponse payment(PaymentRequest request) throws Exception {
        String apiUrl = authService.getApiUrl();
        String apiKey = authService.getToken();
        
        String endpoint = "api/requestPayment";
        // The base URL and the endpoint are joined with no separator, so the URL from the auth
        // service must end in a slash; base "B/" gives "B/api/requestPayment".
        String url = apiUrl + endpoint;
        
        return httpClient.post(url, request, PaymentResponse.class, apiKey);
    }
    
    public SubmitPaymentResponse submitPayment(SubmitPaymentRequest request) throws Exception {
        String apiUrl = authService.getApiUrl();
        String apiKey = authService.getToken();
        
        String endpoint = "api/SubmitPayment";
        String url = apiUrl + endpoint;
        
        return httpClient.post(url, request, SubmitPaymentResponse.class, apiKey);
    }
    
    public PaymentResponse cancelPayment(String signature, String externalSystemId) throws Exception {
        String apiUrl = authService.getApiUrl();
        String apiKey = authService.getToken();
        
        // Only signature and externalSystemId are set here, and the reply is parsed into the same
        // type that payment returns.
        CancelPaymentRequest request = new CancelPaymentRequest();
        request.signature = signature;
        request.externalSystemId = externalSystemId;
        
        String endpoint = "api/cancelPayment";
        String url = apiUrl + endpoint;
        
        return httpClient.post(url, request, PaymentResponse.class, apiKey);
    }
    
    public PrepaidPaymentResponse getPrepaidTransactions(String id) throws Exception {
        String apiUrl = authService.getApiUrl();
        String apiKey = authService.getToken();
        
        // The id is appended to the path as given, with no encoding here, so id "ab" yields
        // "api/getPayments/ab".
        String endpoint = "api/getPayments/" + id;
        String url = apiUrl + endpoint;
        
        return httpClient.get(url, PrepaidPaymentResponse.class, apiKey);
    }
    
    public List<ParochosBalance> getBalance() throws Exception {
        String apiUrl = authService.getApiUrl();
        String apiKey = authService.getToken();
        
        String endpoint = "api/Credits/UsageInfo";
        String url = apiUrl + endpoint;
        
        // Uses the list variant of the client because this reply is parsed as a list of balances,
        // not as one object.
        return httpClient.getList(url, ParochosBalance.class, apiKey);
    }
}
