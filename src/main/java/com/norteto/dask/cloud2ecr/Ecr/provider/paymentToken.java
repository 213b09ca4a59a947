/*
 * Token in a payment reply: timestamp, amount, and the signature with its clear text.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.Date;

public class paymentToken {
    public Date timestamp;
    public double amount;
    public String signatureClearText;
    public String signature;
}
