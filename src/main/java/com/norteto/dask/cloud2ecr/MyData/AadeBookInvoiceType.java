/*
 * Holds one invoice as a JAXB-bound XML element. With field access, each non-transient field maps
 * to a child element, written in the propOrder sequence. qrCodeUrl and API_invoiceDetails are
 * carried in memory but never appear in the XML. Scalar parts are set through setters. The
 * invoiceDetails array and the lists inside the two wrapper classes have no setters. JAXB fills
 * them by field on unmarshal, and code builds the lists by adding to the list a getter returns.
 * Those three getters create an empty container when none is set, so they never return null.
 */
package com.norteto.dask.cloud2ecr.MyData;

import com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider.API_InvoiceDetails;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder must name every bound field. JAXB rejects the class when the context is created if a
 * non-transient field is missing from it or a listed name matches no field, so keep it in step
 * when adding or renaming fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AadeBookInvoiceType", propOrder = {
    "uid",
    "mark",
    "cancelledByMark",
    "authenticationCode",
    "transmissionFailure",
    "issuer",
    "counterpart",
    "invoiceHeader",
    "paymentMethods",
    "invoiceDetails",
    "taxesTotals",
    "invoiceSummary"
})
public class AadeBookInvoiceType {

    protected String uid;
    protected Long mark;
    protected Long cancelledByMark;
    protected String authenticationCode;
    protected Byte transmissionFailure;
    protected PartyType issuer;
    protected PartyType counterpart;
    // required = true marks the element as mandatory in the schema JAXB derives; invoiceDetails
    // and invoiceSummary are marked the same way.
    @XmlElement(required = true)
    protected InvoiceHeaderType invoiceHeader;
    protected PaymentMethods paymentMethods;
    @XmlElement(required = true)
    protected InvoiceRowType[] invoiceDetails;
    protected TaxesTotals taxesTotals;
    @XmlElement(required = true)
    protected InvoiceSummaryType invoiceSummary;
    // @XmlTransient keeps this out of the XML, so it is lost on a marshal/unmarshal round trip and
    // must be set again on an unmarshalled object.
    @XmlTransient
    protected String qrCodeUrl;
    @XmlTransient
    protected API_InvoiceDetails API_invoiceDetails;

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }


    public void setAPI_invoiceDetails(API_InvoiceDetails API_invoiceDetails){
        this.API_invoiceDetails = API_invoiceDetails;
    }

    public API_InvoiceDetails getAPI_invoiceDetails(){
        return this.API_invoiceDetails;
    }

    public Long getMark() {
        return mark;
    }


    public void setMark(Long value) {
        this.mark = value;
    }


    public Long getCancelledByMark() {
        return cancelledByMark;
    }


    public void setCancelledByMark(Long value) {
        this.cancelledByMark = value;
    }


    public String getAuthenticationCode() {
        return authenticationCode;
    }


    public void setAuthenticationCode(String value) {
        this.authenticationCode = value;
    }


    public Byte getTransmissionFailure() {
        return transmissionFailure;
    }


    public void setTransmissionFailure(Byte value) {
        this.transmissionFailure = value;
    }


    public PartyType getIssuer() {
        return issuer;
    }


    public void setIssuer(PartyType value) {
        this.issuer = value;
    }


    public PartyType getCounterpart() {
        return counterpart;
    }


    public void setCounterpart(PartyType value) {
        this.counterpart = value;
    }


    public InvoiceHeaderType getInvoiceHeader() {
        return invoiceHeader;
    }


    public void setInvoiceHeader(InvoiceHeaderType value) {
        this.invoiceHeader = value;
    }


    public PaymentMethods getPaymentMethods() {
        return paymentMethods;
    }


    public void setPaymentMethods(PaymentMethods value) {
        this.paymentMethods = value;
    }


    public InvoiceRowType[] getInvoiceDetails() {
        // An unset array becomes a zero-length array stored in the field, so later calls return
        // that same instance. Being length zero it holds no rows; rows get in through direct field
        // access such as JAXB unmarshalling.
        if (invoiceDetails == null) {
            invoiceDetails = new InvoiceRowType[0];
        }
        return this.invoiceDetails;
    }


    public TaxesTotals getTaxesTotals() {
        return taxesTotals;
    }


    public void setTaxesTotals(TaxesTotals value) {
        this.taxesTotals = value;
    }


    public InvoiceSummaryType getInvoiceSummary() {
        return invoiceSummary;
    }


    public void setInvoiceSummary(InvoiceSummaryType value) {
        this.invoiceSummary = value;
    }


    // Anonymous wrapper type (empty name) that produces a paymentMethods element holding one
    // paymentMethodDetails element per list item.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "paymentMethodDetails"
    })
    public static class PaymentMethods {

        @XmlElement(required = true)
        protected List<PaymentMethodDetailType> paymentMethodDetails;

        public List<PaymentMethodDetailType> getPaymentMethodDetails() {
            // Creates and stores the list on the first call and returns the stored list itself, so
            // items the caller adds become part of this object and are marshalled.
            if (paymentMethodDetails == null) {
                paymentMethodDetails = new ArrayList<>();
            }
            return this.paymentMethodDetails;
        }

    }


    // Same wrapper pattern as PaymentMethods: a taxesTotals element holding one taxes element per
    // TaxTotalsType in the list, filled by adding to the list getTaxes returns.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "taxes"
    })
    public static class TaxesTotals {

        @XmlElement(required = true)
        protected List<TaxTotalsType> taxes;

        public List<TaxTotalsType> getTaxes() {
            if (taxes == null) {
                taxes = new ArrayList<>();
            }
            return this.taxes;
        }

    }

}
