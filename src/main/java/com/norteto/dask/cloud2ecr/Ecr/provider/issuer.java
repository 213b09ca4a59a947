/*
 * Invoice issuer: branch number, country, tax number and street address.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class issuer {
    public int branch;
    public String country;
    public String vatNumber;
    public String street;
     public String streetNumber;
    public String postalCode;
    public String city;
}
