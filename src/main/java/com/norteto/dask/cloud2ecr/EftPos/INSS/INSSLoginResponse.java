/*
 * Token pair from login; INSSApiClient uses only the access token and its lifetime.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

public class INSSLoginResponse {
    public String access_token;
    public int access_token_expires_in;  // seconds
    public String refresh_token;
    public int refresh_token_expires_in; // seconds
}
