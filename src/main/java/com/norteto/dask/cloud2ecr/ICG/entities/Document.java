/*
 * Gathers one sales document: a header and lists of lines, taxes, payment means and order-ticket
 * strings. Each sits in a private field behind a plain getter and setter. Three public fields sit
 * beside them. Every list stays null until its setter runs. Each getter returns the stored
 * reference itself, so a caller who changes a returned list changes the document.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.util.List;

public class Document {
    //Header
    private DocumentHeader header;

    public DocumentHeader getHeader() {
        return header;
    }

    public void setHeader(DocumentHeader header) {
        this.header = header;
    }

    //Lines
    private List<DocumentLine> lines;

    /**
     * Returns the stored list, or null if setLines was never called.
     */
    public List<DocumentLine> getLines() {
        return lines;
    }

    public void setLines(List<DocumentLine> lines) {
        this.lines = lines;
    }

    //Taxes
    private List<DocumentTax> taxes;

    public List<DocumentTax> getTaxes() {
        return taxes;
    }

    public void setTaxes(List<DocumentTax> taxes) {
        this.taxes = taxes;
    }

    //PaymentMeans
    private List<DocumentPaymentMean> paymentMeans;

    public List<DocumentPaymentMean> getPaymentMeans() {
        return paymentMeans;
    }

    public void setPaymentMeans(List<DocumentPaymentMean> paymentMeans) {
        this.paymentMeans = paymentMeans;
    }

    //Order tickets
    private List<String> orderTickets;

    public List<String> getOrderTickets() {
        return orderTickets;
    }

    public void setOrderTickets(List<String> orderTickets) {
        this.orderTickets = orderTickets;
    }
    
    /**
     * Unlike the parts above, this flag is a public field with no accessor and defaults to false.
     */
    public boolean isDeliveryNote;
    
    /**
     * These two strings are public and stay null until assigned.
     */
    public String providerQrCode;
    public String providerSignature;
}
