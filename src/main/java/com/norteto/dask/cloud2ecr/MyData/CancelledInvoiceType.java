/*
 * Records one cancellation as a JAXB-bound element carrying the cancelled invoice's mark, the
 * cancellation's own mark and the cancellation date, written in that order.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CancelledInvoiceType", propOrder = {
    "invoiceMark",
    "cancellationMark",
    "cancellationDate"
})
public class CancelledInvoiceType {

    // Primitive longs default to 0 and are always written, so an unset mark appears as 0 rather
    // than being omitted.
    protected long invoiceMark;
    protected long cancellationMark;
    // Bound to the schema date type rather than dateTime.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar cancellationDate;

    public long getInvoiceMark() {
        return invoiceMark;
    }


    public void setInvoiceMark(long value) {
        this.invoiceMark = value;
    }


    public long getCancellationMark() {
        return cancellationMark;
    }


    public void setCancellationMark(long value) {
        this.cancellationMark = value;
    }


    public XMLGregorianCalendar getCancellationDate() {
        return cancellationDate;
    }


    public void setCancellationDate(XMLGregorianCalendar value) {
        this.cancellationDate = value;
    }

}
