/*
 * Plain holder for the receiving company's header data and a print line, with no logic.
 */
package com.norteto.dask.cloud2ecr.Ecr.RbsModels;

public class ReceiverHeader {
    public String CompanyTitle;
    public String Address;
    public String TaxID;
    public String TaxOffice;
    public String Profession;
    public String PhoneNumber;
    public String PrintLine;
}
