/*
 * JSON body that Gson builds for sale and refund posts, using the field names as keys. The
 * defaults cover fields the device class never sets: currencyCode, preauth and maxInstalments.
 * Null fields such as isvDetails and customerTrns are left out by Gson's defaults.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware;

public class VivaMidlewareTransactionRequest {

    public int amount = 0;
    public String currencyCode = "978";
    public boolean preauth = false;
    public int maxInstalments = 0;
    public int tipAmount = 0;
    public boolean showTransactionResult = false;
    public boolean showReceipt = false;

    public VivaMidlewareIsvDetails isvDetails = null;
    public String cashRegisterId;
    public String sessionId;

    public String merchantReference;
    public String terminalId;
    public String customerTrns;

    public boolean aadePreloaded;
    public String aadeProviderSignature;
    public String aadeProviderSignatureData;
    public String aadeProviderId;
    public String parentSessionId;
}
