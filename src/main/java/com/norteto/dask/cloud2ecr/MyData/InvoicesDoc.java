/*
 * JAXB root element "InvoicesDoc" that marshals each list entry as a repeated <invoice> child
 * element, with no wrapper element around them.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "invoice" })
@XmlRootElement(name = "InvoicesDoc")
public class InvoicesDoc {

    @XmlElement(required = true)
    protected List<AadeBookInvoiceType> invoice;

    // The list is created on first call and returned live, so entries added to it are the ones
    // marshalled.
    public List<AadeBookInvoiceType> getInvoice() {
        if (invoice == null) {
            invoice = new ArrayList<>();
        }
        return this.invoice;
    }
}
