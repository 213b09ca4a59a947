/*
 * Holds the issuer's name, address, registry, tax and contact details as public Strings, each null
 * until a caller assigns it.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider;

public class API_Issuer  {


/*
Στοιχεία Εκδότη
*/

    public String IssuerName;

    public String IssuerAddressStreet;

    public String IssuerAddressNumber;

    public String IssuerAddressCity;

    public String IssuerAddressPostalCode;

    public String IssuerAddressCountry;

    public String IssuerFax ;

    public String IssuerWebSite;

    /**
     * Stored as text, so no number format is enforced here.
     */
    public String IssuerRegistryNumber;

    public String IssuerTaxOffice;

    public String IssuerProfession;

    public String IssuerPhone;

    public String IssuerEmail;






//Κενό στοιχείο
    public String IssuerEmtyLine;
//Κενό στοιχείο 2
    public String IssuerEmtyLine2;


}
