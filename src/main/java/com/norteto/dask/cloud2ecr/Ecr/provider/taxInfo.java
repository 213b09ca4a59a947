/*
 * Tax on one line: the category as a number and as UBL text, the rate and the base value.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class taxInfo {
    public int taxCategory;
    public String taxCategoryUbl; 
    public double taxPercent;
    public double underlyingValue; 
}
