/*
 * Response part holding only the reporting app's version string.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppResponseApplicationData {
    public String appVersion;
}
