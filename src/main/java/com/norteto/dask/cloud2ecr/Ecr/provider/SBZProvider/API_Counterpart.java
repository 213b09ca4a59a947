/*
 * Holds the customer's identity, address and contact details as plain public Strings, each null
 * until set, with no validation or defaults.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider;

public class API_Counterpart {

/*
Στοιχεία Πελάτη
 */



    public String CounterpartName;


    public String CounterpartProfession;


    /**
     * Kept as text, so any leading zeros survive.
     */
    public String CounterpartVat;



    public String CounterpartAddressStreet;


    public String CounterpartAddressNumber;



    public String CounterpartAddressCity;

    public String CounterpartAddressCountry ;



    public String CounterpartAddressPostalCode;


    public String CounterpartPhone;

    public String  CounterpartEmail;

    public String  CounterpartCode;

    public String  CounterpartTaxOffice;


}
