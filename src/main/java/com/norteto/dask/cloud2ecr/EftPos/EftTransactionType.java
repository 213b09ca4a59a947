/*
 * Names the three kinds of card transaction: sale, void and refund.
 */
package com.norteto.dask.cloud2ecr.EftPos;

public enum EftTransactionType
{
    Sale,
    Void,
    Refund;
}
