/*
 * Holds optional document settings in unchecked public fields. Each String stays null and
 * DocumentSizeCode stays 0 until a caller sets it.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider;

public class API_Additionals {

    public String paymentMethodInvoiceLabel;

    public String DocumentLabel;

//Γλώσσα παραστατικού
    public String DocumentLanguageCode;

    public String DocumentComments;

    public int DocumentSizeCode;

    public String Logo_ID;




    public String docTime;

    public String DispatchPlaceFrom;
    public String DispatchPlaceTo;

    public String recipientEmails;
    public String newInvoiceNotifyEmails;




    /**
     * Digit counts are kept as text, not numbers.
     */
    public String Digits_ItemPrice;

    public String Digits_Qty;



}
