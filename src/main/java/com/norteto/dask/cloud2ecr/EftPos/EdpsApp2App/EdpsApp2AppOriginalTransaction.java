/*
 * Carries the transaction id that a refund request points back to.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppOriginalTransaction {
    public String transactionId;

    public EdpsApp2AppOriginalTransaction(){
    }
}
