/*
 * Provider details that Sale and Refund serialise with Gson into the ProviderData query value;
 * providerId, epwnymia_paroxoy and mark carry fixed defaults.
 */
package com.norteto.dask.cloud2ecr.EftPos.NbgApp2App;

public class NbgApp2AppProviderData {

    public String vatAmount;
    public String netAmount;
    public String totalAmount;
    public String paidAmount;
    public String uid;
    public String tid;
    public String providerId = "019";
    public String epwnymia_paroxoy = "ΠΑΡΟΧΟΣ Α.Ε.";
    public String signature;
    public String mark = "";
    public String signatureTimestamp;


}
