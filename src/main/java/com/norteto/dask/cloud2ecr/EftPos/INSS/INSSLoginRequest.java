/*
 * Login body serialized by Gson; timeout defaults to 30 unless changed.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

public class INSSLoginRequest {
    public String username;
    public String password;
    public String vatNumber;
    public int timeout = 30;
}
