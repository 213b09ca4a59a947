/*
 * JAXB-bound holder for the expenses classification of one invoice, in the namespace named in its
 * XmlType. Fields are bound directly and written in the propOrder sequence, and its getters and
 * setters only read and write those fields.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder fixes the element order, so any new field must be added to this list as well as
 * declared.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceExpensesClassificationType", namespace = "https://www.aade.gr/myDATA/expensesClassificaton/v1.0", propOrder = {
    "invoiceMark",
    "classificationMark",
    "entityVatNumber",
    "transactionMode",
    "invoicesExpensesClassificationDetails"
})

public class InvoiceExpensesClassificationType {
   
    
    // invoiceMark is a primitive and always has a value, 0 if never set. The boxed fields stay
    // null until set.
    protected long invoiceMark;
    protected Long classificationMark;
    protected String entityVatNumber; 
    protected Integer transactionMode; 
    protected List<InvoicesExpensesClassificationDetailType> invoicesExpensesClassificationDetails;
    
    public long getInvoiceMark() {
        return invoiceMark;
    }

    public void setInvoiceMark(long value) {
        this.invoiceMark = value;
    }
    public Long getClassificationMark() {
        return classificationMark;
    }

    public void setClassificationMark(Long value) {
        this.classificationMark = value;
    }
    
    public String getEntityVatNumber() {
        return entityVatNumber;
    }

    public void setEntityVatNumber(String value) {
        this.entityVatNumber = value;
    }
    public Integer getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(Integer value) {
        this.transactionMode = value;
    }
    
    // The list is created on first access and has no setter, so callers add details to the
    // returned live list; this getter never returns null.
    public List<InvoicesExpensesClassificationDetailType> getInvoicesExpensesClassificationDetails() {
        if (invoicesExpensesClassificationDetails == null) {
            invoicesExpensesClassificationDetails = new ArrayList<InvoicesExpensesClassificationDetailType>();
        }
        return this.invoicesExpensesClassificationDetails;
    }   
   
    
}
