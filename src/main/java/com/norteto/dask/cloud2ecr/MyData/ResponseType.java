/*
 * Holds one response entry: its position, identifiers, marks, authentication code, reception
 * details, an optional error list and a required status code. All fields but one bind to XML in
 * propOrder sequence. invoiceQrCode is kept out of binding and set only by Java code.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * invoiceQrCode is absent here because it is transient. Adding it to propOrder while it is still
 * transient would fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseType", propOrder = {"index", "invoiceUid", "invoiceMark", "classificationMark", "cancellationMark", "authenticationCode", "receptionProviders", "receptionEmails", "errors", "statusCode"})
public class ResponseType {

    protected Integer index;
    protected String invoiceUid;
    // Never read or written by JAXB, so it is lost on a marshal and unmarshal round trip. It is
    // filled only through setInvoiceQrCode.
    @XmlTransient
    protected String invoiceQrCode;
    // Long wrappers, unlike primitives, stay null when the element is missing, so absence can be
    // told apart from zero.
    protected Long invoiceMark;
    protected Long classificationMark;
    protected Long cancellationMark;
    protected String authenticationCode;
    protected ReceptionProvidersType receptionProviders;
    protected ReceptionEmailsType receptionEmails;
    // Null when the response carries no errors. Otherwise the wrapper holds one or more error
    // entries.
    protected ResponseType.Errors errors;
    // The only field marked required; it stays null until set or read.
    @XmlElement(required = true)
    protected String statusCode;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer value) {
        index = value;
    }

    public String getInvoiceUid() {
        return invoiceUid;
    }

    public String getInvoiceQrCode() {
        return invoiceQrCode;
    }

    public void setInvoiceUid(String value) {
        invoiceUid = value;
    }

    public void setInvoiceQrCode(String value) {
        invoiceQrCode = value;
    }

    public Long getInvoiceMark() {
        return invoiceMark;
    }

    public void setInvoiceMark(Long value) {
        invoiceMark = value;
    }

    public Long getClassificationMark() {
        return classificationMark;
    }

    public void setClassificationMark(Long value) {
        classificationMark = value;
    }

    public Long getCancellationMark() {
        return cancellationMark;
    }

    public void setCancellationMark(Long value) {
        cancellationMark = value;
    }

    public String getAuthenticationCode() {
        return authenticationCode;
    }

    public void setAuthenticationCode(String value) {
        authenticationCode = value;
    }

    public ReceptionProvidersType getReceptionProviders() {
        return receptionProviders;
    }

    public void setReceptionProviders(ReceptionProvidersType value) {
        receptionProviders = value;
    }

    public ReceptionEmailsType getReceptionEmails() {
        return receptionEmails;
    }

    public void setReceptionEmails(ReceptionEmailsType value) {
        receptionEmails = value;
    }

    public ResponseType.Errors getErrors() {
        return errors;
    }

    public void setErrors(ResponseType.Errors value) {
        errors = value;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String value) {
        statusCode = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"error"})
    public static class Errors {

        @XmlElement(required = true)
        protected List<ErrorType> error;

        // Lazily created live list; entries added here are marshalled inside the errors element.
        public List<ErrorType> getError() {
            if (error == null) {
                error = new ArrayList<ErrorType>();
            }
            return this.error;
        }

    }

}
