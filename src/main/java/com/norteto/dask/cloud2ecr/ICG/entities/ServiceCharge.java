/*
 * Describes a service charge as a double percentage and BigDecimal amounts before and after tax.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.math.BigDecimal;

public class ServiceCharge {
    public double percentage;
    public BigDecimal amount;
    public BigDecimal amountWithTaxes;
}
