/*
 * Invoice send payload; the transmission type and identifier default to 5 and a fixed name.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class SendRequest {
    public int transmissionType = 5;
    public String identifier = "Parochos";
    public String externalSystemId;
    public String αttachments;
    public invoiceBase source;
}
