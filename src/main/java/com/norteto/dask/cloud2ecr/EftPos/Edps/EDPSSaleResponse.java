/*
 * Gson fills this from the device's reply; Sale and Refund copy its txn, tid and ecrRefNo.
 */
package com.norteto.dask.cloud2ecr.EftPos.Edps;

public class EDPSSaleResponse {
    public String eid;
    public String tid;
    public TransactionData txn;
    public EMVData emv;
    public String ecrRefNo;
}
