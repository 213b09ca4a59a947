/*
 * Wrapper that holds the terminal's reply, read for both sales and refunds.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaLocal;

public class VivalLocalPayloadData {
    public VivaLocalTransactionResponse saleResponse;
}
