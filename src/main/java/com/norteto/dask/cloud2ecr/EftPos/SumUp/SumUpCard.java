/*
 * Card summary: last four digits and card type, both strings.
 */
package com.norteto.dask.cloud2ecr.EftPos.SumUp;

public class SumUpCard {

    public String last_4_digits;
    public String type;

}
