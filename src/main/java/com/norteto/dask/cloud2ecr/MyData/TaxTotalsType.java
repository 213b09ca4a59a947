/*
 * Maps one TaxTotalsType entry: tax type, optional category, optional underlying value, required
 * tax amount and optional id, in that order.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaxTotalsType", propOrder = {"taxType", "taxCategory", "underlyingValue", "taxAmount", "id"})
public class TaxTotalsType {

    // As a primitive it is always written, as 0 when never set, and it holds only -128 to 127.
    protected byte taxType;
    // The wrappers taxCategory and id stay null and are omitted when unset, unlike taxType.
    protected Integer taxCategory;
    protected BigDecimal underlyingValue;
    // BigDecimal keeps the exact decimal value and scale, so amounts marshal without
    // floating-point rounding.
    @XmlElement(required = true)
    protected BigDecimal taxAmount;
    protected Byte id;

    public byte getTaxType() {
        return taxType;
    }

    public void setTaxType(byte value) {
        taxType = value;
    }

    public Integer getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(Integer value) {
        taxCategory = value;
    }

    public BigDecimal getUnderlyingValue() {
        return underlyingValue;
    }

    public void setUnderlyingValue(BigDecimal value) {
        underlyingValue = value;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal value) {
        taxAmount = value;
    }

    public Byte getId() {
        return id;
    }

    public void setId(Byte value) {
        id = value;
    }

}
