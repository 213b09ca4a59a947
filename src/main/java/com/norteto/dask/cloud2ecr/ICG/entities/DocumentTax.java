/*
 * Records one tax total for a document as a percentage, line number, tax id, and BigDecimal amount
 * and base.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.math.BigDecimal;

public class DocumentTax {
    public double percentage;
    public int lineNumber;
    public int taxID;
    public BigDecimal taxAmount;
    public BigDecimal taxBase;
}
