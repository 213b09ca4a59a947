/*
 * Value holder for a request's isvDetails. Passing true presets the source code and merchant id,
 * while false leaves them null and amount at 0.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware;

public class VivaMidlewareIsvDetails {
    public VivaMidlewareIsvDetails(boolean askDefaults) {
        if(askDefaults) {
            sourceCode = "6858";
            terminalMerchantId = "YOUR_TERMINAL_MERCHANT_ID";
        }
    }
    public String sourceCode;
    public String terminalMerchantId;
    public int amount;
}
