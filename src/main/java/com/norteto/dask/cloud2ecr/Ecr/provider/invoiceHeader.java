/*
 * Invoice header with series, number, dates, type, currency, point of service and delivery-note
 * data. CancelConnected and otherDeliveryNoteHeader start as null and isDeliveryNote as false. The
 * Time and Date copies are transient, so Java serialization and Gson skip them by default and only
 * the string dates are written.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.sql.Time;
import java.util.Date;

public class invoiceHeader {
    public Integer CancelConnected=null;
    public OtherDeliveryNoteHeader otherDeliveryNoteHeader=null;
    public int movePurpose;
    public boolean isDeliveryNote=false;
    public String otherMovePurposeTitle;
    public String vehicleNumber;
    public String dispatchDate;
    public String series;
    public long aa;
    public String issueDate;
    public String invoiceType;
    public String invoiceTypeUbl;
    public transient Time issueTimeDate;
     public transient Date issueDateDate;
    public String currency;
    public String PointOfService;
}
