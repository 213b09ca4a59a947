/*
 * Holds one payment line of an invoice for JAXB, written as type then amount. The class offers
 * getters only, so the fields are filled from inside the package.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentMethodDetailType", propOrder = {
    "type",
    "amount"
})
public class PaymentMethodDetailType {

    // InvoiceDocParser fills both fields directly from the same package.
    protected int type;
    @XmlElement(required = true)
    protected BigDecimal amount;

    // A primitive int, so a payment whose type was never set reads and is written as 0.
    public int getType() {
        return type;
    }

    // The BigDecimal keeps whatever scale it was given, e.g. 12.5 versus 12.50.
    public BigDecimal getAmount() {
        return amount;
    }
}
