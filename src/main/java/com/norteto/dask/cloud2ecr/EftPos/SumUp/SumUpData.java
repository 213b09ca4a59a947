/*
 * Holds one field, the client transaction id, as a string.
 */
package com.norteto.dask.cloud2ecr.EftPos.SumUp;

public class SumUpData {

    public String client_transaction_id;

}
