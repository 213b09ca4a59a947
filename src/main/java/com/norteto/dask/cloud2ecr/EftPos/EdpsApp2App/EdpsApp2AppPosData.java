/*
 * Holds a request's data body. The constructor builds the transaction, properties and aade parts
 * with their defaults and leaves originalTransaction null until a refund fills it in.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppPosData {
    public EdpsApp2AppTransaction transaction;
    public EdpsApp2AppProperties properties;
    public EdpsApp2AppAade aade;
    public EdpsApp2AppOriginalTransaction originalTransaction;
    public EdpsApp2AppPosData(){
        transaction=new EdpsApp2AppTransaction();
        properties=new EdpsApp2AppProperties();
        aade=new EdpsApp2AppAade();
        originalTransaction=null;
    }
}
