/*
 * Extra sale or refund fields taken from the provider clear text; field names become JSON keys as
 * written, and the constructor presets provider_id.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

public class EpayApp2AppRequestDataExtras {

    public String net_value;
    public String vat_value;
    public String payment_amount;
    public String tid;
    public String signature;
    public String time_stamp;
    public String uid;
    public String total_value;
    public String provider_id;

    public EpayApp2AppRequestDataExtras () {
        provider_id = "019"; //Default provider_id
    }
}
