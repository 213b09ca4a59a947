/*
 * Groups a request's restaurant flag, false by default, with a newly built provider.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppAade {
    public boolean isRestaurant=false;
    public EdpsApp2AppProvider provider;
    public EdpsApp2AppAade(){
        provider=new EdpsApp2AppProvider();
    }
}
