/*
 * Contract for payment terminal drivers: sale and refund from a request, preloaded transactions
 * fetched by id or all at once, and a terminal listing, each able to throw.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.util.List;

public interface IPosDevice {
    PosTransactionResponse Sale(PosTransactionRequest posTransactionRequest) throws Exception;
    PosTransactionResponse Refund(PosTransactionRequest posTransactionRequest) throws Exception;
    PosTransactionResponse GetPreloadedTransaction(String id) throws Exception;
    List<PosTransactionResponse> GetPreloaded() throws Exception;
    List<WebEcrTerminal> getTerminals() throws Exception;
}
