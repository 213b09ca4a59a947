/*
 * Card details in a response; the parser copies type and cardNumber onto the result.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppResponseCardData {
    public String type;
    public String captureType;
    public String cardNumber;
}
