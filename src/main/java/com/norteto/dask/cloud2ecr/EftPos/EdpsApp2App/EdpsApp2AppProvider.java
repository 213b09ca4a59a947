/*
 * Carries the fixed provider id "019" plus the clear text and signature copied from each request.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppProvider {
    public String id;
    public String input;
    public String signature;

    public EdpsApp2AppProvider() {
        this.id = "019";
    }
}
