/*
 * Holds the shipping details of a moved shipment: date, vehicle, purpose, and loading and delivery
 * addresses, all as plain strings.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class ShippingInfo {
    public String date;
    public String vehicleNumber;
    public String purpose;
    public String otherMovePurposeTitle;
    public String loadingStreet;
    public String loadingNumber;
    public String loadingPostalCode;
    public String loadingCity;
    public String deliveryStreet;
    public String deliveryNumber;
    public String deliveryPostalCode;
    public String deliveryCity;

    /**
     * Copies each of the twelve arguments into the field of the same name without checks, so nulls
     * and empty strings are kept as given. Every argument is a String, so swapping two of them,
     * such as loading and delivery street, still compiles; keep the order exact. The fields stay
     * public and can be changed after construction.
     */
    public ShippingInfo(String date, String vehicleNumber, String purpose,
            String otherMovePurposeTitle, String loadingStreet, String loadingNumber, String loadingPostalCode,
            String loadingCity, String deliveryStreet, String deliveryNumber, String deliveryPostalCode,
            String deliveryCity) {
        this.date = date;
        this.vehicleNumber = vehicleNumber;
        this.purpose = purpose;
        this.otherMovePurposeTitle = otherMovePurposeTitle;
        this.loadingStreet = loadingStreet;
        this.loadingNumber = loadingNumber;
        this.loadingPostalCode = loadingPostalCode;
        this.loadingCity = loadingCity;
        this.deliveryStreet = deliveryStreet;
        this.deliveryNumber = deliveryNumber;
        this.deliveryPostalCode = deliveryPostalCode;
        this.deliveryCity = deliveryCity;
    }
}
