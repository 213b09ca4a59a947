/*
 * Amounts for a sale. Sale sets amount, and sets tip only when it is positive, while installments
 * stays 0.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppTransaction {
    public EdpsApp2AppTransaction(){

    }
    public int amount;
    public int tip;
    public int installments;
}
