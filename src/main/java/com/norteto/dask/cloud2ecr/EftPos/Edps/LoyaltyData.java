/*
 * Loyalty block that Gson fills from txn.loy in the reply; every field is a String, so numeric
 * values arrive as text.
 */
package com.norteto.dask.cloud2ecr.EftPos.Edps;

public class LoyaltyData {
    public String loyRC;
    public String loyScheme;
    public String merchantPoints;
    public String awardedPoints;
    public String masterMerchantPoints;
    public String consumedPoints;
    public String adjustedAmount;
    public String balance;
    public String promoCode;
}
