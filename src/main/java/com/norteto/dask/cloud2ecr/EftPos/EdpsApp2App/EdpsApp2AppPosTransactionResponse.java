/*
 * Top-level response from the other app; the parser treats a result of "0" as approval.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppPosTransactionResponse {
    public String result;
    public String operation;
    public int version;
    public EdpsApp2AppResponseData data;
}
