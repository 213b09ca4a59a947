/*
 * Carries one invoice header for JAXB: series, aa, issue date, invoice type code and currency are
 * written as XML elements in the propOrder sequence. Each field is read and set through a plain
 * getter and setter pair. Every element except currency is marked required, and currency is
 * written as the CurrencyType constant's text.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

/**
 * JAXB matches each propOrder entry to a field by name, so a renamed field must be renamed here
 * too or the context fails to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceHeaderType", propOrder = {
    "series",
    "aa",
    "issueDate",
    "invoiceType",
    "currency"
})
public class InvoiceHeaderType {

    // Both series and aa are Strings, so a numeric sequence such as 42 is written exactly as the
    // caller formats it.
    @XmlElement(required = true)
    protected String series;
    @XmlElement(required = true)
    protected String aa;
    // The upload writes only the date part (yyyy-MM-dd) of this Date.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected Date issueDate;
    // The myDATA code of the invoice type, such as "11.1".
    @XmlElement(required = true)
    protected String invoiceType;
    // Makes JAXB write the enum as plain text, e.g. EUR for CurrencyType.EUR; with no required
    // flag it may be left null.
    @XmlSchemaType(name = "string")
    protected CurrencyType currency;

    public String getSeries() {
        return series;
    }

    public void setSeries(String value) {
        this.series = value;
    }

    public String getAa() {
        return aa;
    }

    public void setAa(String value) {
        this.aa = value;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    // Stores the caller's Date object itself, not a copy.
    public void setIssueDate(Date value) {
        this.issueDate = value;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String value) {
        this.invoiceType = value;
    }

    public CurrencyType getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyType value) {
        this.currency = value;
    }
}
