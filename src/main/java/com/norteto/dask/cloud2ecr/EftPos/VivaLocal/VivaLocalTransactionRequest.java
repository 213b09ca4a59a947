/*
 * JSON body POSTed for sales and refunds. Gson writes each public field: null strings are left out
 * by default, while primitives are always sent, so unset numbers go out as 0 and unset flags as
 * false.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaLocal;

public class VivaLocalTransactionRequest {

    public String sessionId;
    public String transactionId;
    public String aadeProviderId;
    public String aadeProviderSignature;
    public String aadeProviderSignatureData;
    public boolean aadePreloaded;
    public int aadePreloadedDuration;
    public int amount;
    public int tipAmount;
    /**
     * Never changed by Sale or Refund, so every request carries 978.
     */
    public int currencyCode = 978;
    public String merchantReference;
    public boolean preauth;
    public int maxInstalments;
    public String customerTrns;
    public long orderCode;
    public long shortOrderCode;
    public boolean showTransactionResult;
    public boolean showReceipt;
    public String txnDateFrom;
    public String txnDateTo;
}
