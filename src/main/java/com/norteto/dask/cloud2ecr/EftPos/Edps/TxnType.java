/*
 * Transaction kinds with the numeric codes the device expects; Sale and Refund send getValue() as
 * a string in txnType.
 */
package com.norteto.dask.cloud2ecr.EftPos.Edps;

public enum TxnType {
    Sale(1),
    Refund(2),
    VoidTxn(4),
    Preauth(6),
    Postauth(7),
    OfflineSale(8),
    PreloadedSale(9);

    private final int value;

    TxnType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant; an unlisted code such as 3 throws IllegalArgumentException.
     */
    public static TxnType fromValue(int value) {
        for (TxnType type : TxnType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid TxnType value: " + value);
    }
}
