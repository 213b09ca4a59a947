/*
 * Invoice counterpart: branch defaults to 0, plus country, tax number, address, name and email.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class counterpart {
    public int branch=0;
    public String country;
    public String vatNumber;
    public String street;
    public String streetNumber;
    public String postalCode;
    public String city;
    public String name;
    public String email;
}
