/*
 * Describes a discount as a double percentage and BigDecimal amounts before and after tax, plus a
 * reason id.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.math.BigDecimal;

public class Discount {
    public double percentage;
    public BigDecimal amount;
    public BigDecimal amountWithTaxes;
    public int discountReasonId;
}
