/*
 * Top-level request that is serialized to JSON. Its defaults are operation SALE, version 1 and a
 * fully built data body.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppPosTransactionRequest {
    public String operation;
    public int version;
    public EdpsApp2AppPosData data;
    public EdpsApp2AppPosTransactionRequest(){
        operation="SALE";
        version=1;
        data=new EdpsApp2AppPosData();
    }
}
