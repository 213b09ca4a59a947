/*
 * Describes the seller in public fields only: an int id plus name, fiscal and contact strings.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

public class Seller {
    public int sellerId;
    public String name;
    public String fiscalId;
    public String address;
    public String postalCode;
    public String city;
    public String email;
    public String state;
    public String phone;
}
