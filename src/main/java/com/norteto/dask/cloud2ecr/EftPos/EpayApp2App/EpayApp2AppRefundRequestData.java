/*
 * Refund fields for SoftPOS; extras holds already serialized JSON text.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

 public class EpayApp2AppRefundRequestData {

    public String amount;
    public String transaction_id;
    public String extras;

}
