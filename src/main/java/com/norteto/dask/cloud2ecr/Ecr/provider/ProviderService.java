/*
 * Gives Provider one method per provider API call, each run through call, which passes
 * IOException, InterruptedException and unchecked exceptions through unchanged and wraps any other
 * checked exception in an IOException that keeps it as cause. Invoice and payment services are
 * built anew on each call over an anonymous auth service that returns the caller's url1 and jwt,
 * so the only state shared between calls is httpClient. Login has to come first, since it is what
 * yields the url1 and jwt the other calls expect. setState is the one method that narrows its
 * failures to UnknownHostException.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stateless front of the provider API for Provider: each call takes url1 and jwt from the login
 * response that Provider keeps, and is served by the Parochos services on a session built from
 * them. Failures other than IOException and InterruptedException come back as IOException.
 */
public class ProviderService {

    /**
     * Only Login uses this client directly; the other calls go through services built per call.
     */
    private final ParochosHttpClient httpClient = new ParochosHttpClient();

    public LoginResponse Login(LoginRequest request, String loginUrl) throws IOException, InterruptedException {
        // The path is appended as is, so a trailing slash on loginUrl gives a doubled slash. This
        // call carries no token.
        return call(() -> httpClient.postNoAuth(loginUrl + "/api/Account/LoginToSubscription", request, LoginResponse.class));
    }

    public SendResponse Send(SendRequest request, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> invoices(url1, jwt).send(request));
    }

    public SendResponse Get(getPost request, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> invoices(url1, jwt).get(request));
    }

    public OfflineResponse IssueOffline(SendRequest request, String jwt) throws IOException, InterruptedException {
        // No url1 is passed here, so the session's getApiUrl returns null for this call and only
        // the token is supplied.
        return call(() -> invoices(null, jwt).issueOffline(request));
    }

    public TablesList GetOpenTablesWithDetails(String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> invoices(url1, jwt).getOpenTables());
    }

    public ParochosTable GetParochosTable(String pointOfService, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> invoices(url1, jwt).getTable(pointOfService));
    }

    public boolean PointOfServiceExists(String pointOfService, String url1, String jwt) throws IOException, InterruptedException {
        // Existence means a non-null table; a failing lookup throws instead of returning false.
        return GetParochosTable(pointOfService, url1, jwt) != null;
    }

    /**
     * Every IOException other than UnknownHostException is turned into an UnknownHostException
     * with the same message, so callers handle one exception type for any network failure. The
     * original exception is not kept as cause.
     */
    public PointOfServiceResponse setState(PointOfService request, String url1, String jwt) throws UnknownHostException, InterruptedException {
        try {
            return call(() -> invoices(url1, jwt).setState(request));
        } catch (UnknownHostException | InterruptedException e) {
            throw e;
        } catch (IOException e) {
            throw new UnknownHostException(e.getMessage());
        }
    }

    public TransferTableResponse TransferTable(TransferTableRequest request, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> invoices(url1, jwt).transferTable(request));
    }

    public List<ParochosBalance> GetParochosBalance(String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> payments(url1, jwt).getBalance());
    }

    public PaymentResponse CancelPayment(String token, String cancelCode, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> payments(url1, jwt).cancelPayment(token, cancelCode));
    }

    public PaymentResponse Payment(PaymentRequest request, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> payments(url1, jwt).payment(request));
    }

    public PrepaidPaymentResponse GetPrepaidTransactions(String id, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> payments(url1, jwt).getPrepaidTransactions(id));
    }

    public SubmitPaymentResponse SubmitPayment(SubmitPaymentRequest request, String url1, String jwt) throws IOException, InterruptedException {
        return call(() -> payments(url1, jwt).submitPayment(request));
    }

    /**
     * An auth service that hands out the given url1 and jwt instead of logging in itself.
     */
    private static ParochosAuthService session(String url1, String jwt) {
        // Both getters are overridden to return the captured values, so each service built on this
        // session uses the caller's url1 and jwt.
        return new ParochosAuthService(null) {
            @Override
            public String getApiUrl() {
                return url1;
            }

            @Override
            public String getToken() {
                return jwt;
            }
        };
    }

    private static ParochosInvoiceService invoices(String url1, String jwt) {
        return new ParochosInvoiceService(session(url1, jwt));
    }

    private static ParochosPaymentService payments(String url1, String jwt) {
        return new ParochosPaymentService(session(url1, jwt));
    }

    private static <T> T call(Callable<T> request) throws IOException, InterruptedException {
        try {
            return request.call();
        } catch (IOException | InterruptedException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
