/*
 * Sale fields for SoftPOS; extras holds already serialized JSON text.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

public class EpayApp2AppRequestData {

    public String amount;
    public String tip;
    public boolean show_result;
    public String order_reference;
    public String extras;

    }
