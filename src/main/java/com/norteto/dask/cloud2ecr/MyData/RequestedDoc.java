/*
 * Maps the RequestedDoc XML root element to Java through JAXB. It holds a continuation token and
 * four optional sections, each a wrapper around one list of invoices, cancellations, income
 * classifications or expense classifications. A null field means that element is left out when
 * marshalled. Wrapper lists have no setter: callers fill them through the live list the getter
 * returns.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * With field access, JAXB binds the fields directly and skips the accessors. propOrder fixes the
 * order of child elements and must name existing fields, so renaming a field without updating it
 * breaks JAXB context creation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"continuationToken", "invoicesDoc", "cancelledInvoicesDoc", "incomeClassificationsDoc", "expensesClassificationDoc"})
@XmlRootElement(name = "RequestedDoc")
public class RequestedDoc {

    // Left null when there is nothing to continue, and then no continuationToken element is
    // written.
    protected ContinuationTokenType continuationToken;
    protected RequestedDoc.InvoicesDoc invoicesDoc;
    protected RequestedDoc.CancelledInvoicesDoc cancelledInvoicesDoc;
    protected RequestedDoc.IncomeClassificationsDoc incomeClassificationsDoc;
    protected RequestedDoc.ExpensesClassificationDoc expensesClassificationDoc;

    public ContinuationTokenType getContinuationToken() {
        return continuationToken;
    }

    public void setContinuationToken(ContinuationTokenType value) {
        continuationToken = value;
    }

    public RequestedDoc.InvoicesDoc getInvoicesDoc() {
        return invoicesDoc;
    }

    public void setInvoicesDoc(RequestedDoc.InvoicesDoc value) {
        invoicesDoc = value;
    }

    public RequestedDoc.CancelledInvoicesDoc getCancelledInvoicesDoc() {
        return cancelledInvoicesDoc;
    }

    public void setCancelledInvoicesDoc(RequestedDoc.CancelledInvoicesDoc value) {
        cancelledInvoicesDoc = value;
    }

    public RequestedDoc.IncomeClassificationsDoc getIncomeClassificationsDoc() {
        return incomeClassificationsDoc;
    }

    public void setIncomeClassificationsDoc(RequestedDoc.IncomeClassificationsDoc value) {
        incomeClassificationsDoc = value;
    }

    public RequestedDoc.ExpensesClassificationDoc getExpensesClassificationDoc() {
        return expensesClassificationDoc;
    }

    public void setExpensesClassificationDoc(RequestedDoc.ExpensesClassificationDoc value) {
        expensesClassificationDoc = value;
    }

    // The empty type name makes this an anonymous type, bound only as the nested invoicesDoc
    // element. The same holds for the other wrappers below.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"invoice"})
    public static class InvoicesDoc {

        protected List<AadeBookInvoiceType> invoice;

        // The list is created on first call and the same instance is then returned, so items added
        // to it are what gets marshalled. Unmarshalling fills it the same way.
        public List<AadeBookInvoiceType> getInvoice() {
            if (invoice == null) {
                invoice = new ArrayList<AadeBookInvoiceType>();
            }
            return this.invoice;
        }

    }

    // Wraps the list of cancelled invoices; an empty wrapper still writes its own element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"cancelledInvoice"})
    public static class CancelledInvoicesDoc {

        protected List<CancelledInvoiceType> cancelledInvoice;

        // Lazily creates the list like the other wrappers, so this method never returns null.
        public List<CancelledInvoiceType> getCancelledInvoice() {
            if (cancelledInvoice == null) {
                cancelledInvoice = new ArrayList<CancelledInvoiceType>();
            }
            return this.cancelledInvoice;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"incomeInvoiceClassification"})
    public static class IncomeClassificationsDoc {

        protected List<InvoiceIncomeClassificationType> incomeInvoiceClassification;

        // Returns the live list; with no entries, an empty list is returned rather than null.
        public List<InvoiceIncomeClassificationType> getIncomeInvoiceClassification() {
            if (incomeInvoiceClassification == null) {
                incomeInvoiceClassification = new ArrayList<InvoiceIncomeClassificationType>();
            }
            return this.incomeInvoiceClassification;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"expensesInvoiceClassification"})
    public static class ExpensesClassificationDoc {

        protected List<InvoiceExpensesClassificationType> expensesInvoiceClassification;

        // The same lazy creation applies here; replacing the list is only possible by clearing and
        // refilling it.
        public List<InvoiceExpensesClassificationType> getExpensesInvoiceClassification() {
            if (expensesInvoiceClassification == null) {
                expensesInvoiceClassification = new ArrayList<InvoiceExpensesClassificationType>();
            }
            return this.expensesInvoiceClassification;
        }

    }

}
