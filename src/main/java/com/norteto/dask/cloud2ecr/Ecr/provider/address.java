/*
 * Street address whose four fields start as empty strings rather than null.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class address {
    public String street = "";
    public String number = "";
   public String postalCode = "";
    public String city = "";
}
