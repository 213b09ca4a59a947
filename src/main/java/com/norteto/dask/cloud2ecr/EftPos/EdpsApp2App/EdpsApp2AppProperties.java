/*
 * Request settings that default to language "el" with receipt printing on; Sale and Refund
 * overwrite printReceipt.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppProperties {
    public String language;
    public boolean printReceipt;

    public EdpsApp2AppProperties(){
        language="el";
        printReceipt=true;
    }
}
