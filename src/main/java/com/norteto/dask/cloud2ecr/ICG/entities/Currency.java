/*
 * Describes a currency in public fields only, with no behaviour.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

public class Currency {
    public int currencyId;
    public String name;
    public String isoCode;
    public int decimalCount;
    public String initials;
    public boolean initialsBefore;
}
