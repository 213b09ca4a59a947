/*
 * Maps the RequestedProviderDoc root element, whose body is one mixed sequence of
 * continuationToken and InvoiceProviderType elements. Both kinds share a single list so their
 * order in the document is kept.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"continuationTokenAndInvoiceProviderType"})
@XmlRootElement(name = "RequestedProviderDoc")
public class RequestedProviderDoc {

    // Each entry is matched to an element name by its runtime class, so entries must be one of
    // these two classes. Callers must check the type of each object read back.
    @XmlElements({
            @XmlElement(name = "continuationToken", type = ContinuationTokenType.class),
            @XmlElement(name = "InvoiceProviderType", type = InvoiceProviderType.class)
    })
    protected List<Object> continuationTokenAndInvoiceProviderType;

    // Created on first access and returned live, so adding to it changes what is marshalled.
    public List<Object> getContinuationTokenAndInvoiceProviderType() {
        if (continuationTokenAndInvoiceProviderType == null) {
            continuationTokenAndInvoiceProviderType = new ArrayList<Object>();
        }
        return this.continuationTokenAndInvoiceProviderType;
    }

}
