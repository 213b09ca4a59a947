/*
 * Records one cash movement for a point of sale, and reading its amount never returns null.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.math.BigDecimal;

public class CashTransaction {
    private BigDecimal amount;
    public int posId;
    public int type;

    public BigDecimal getAmount() {
        // An amount that was never set, or was set to null, reads as BigDecimal.ZERO, so totals
        // can add it without a null check.
        return this.amount == null ? BigDecimal.ZERO : this.amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
