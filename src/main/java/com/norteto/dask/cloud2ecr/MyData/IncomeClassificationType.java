/*
 * Holds one income classification of an amount, mirroring ExpensesClassificationType but bound to
 * the income classification namespace and with a required category.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IncomeClassificationType", namespace = "https://www.aade.gr/myDATA/incomeClassificaton/v1.0", propOrder = {
    "classificationType",
    "classificationCategory",
    "amount",
    "id"
})
public class IncomeClassificationType {

    // Optional code; when null, the element is left out of the XML.
    @XmlSchemaType(name = "string")
    protected IncomeClassificationValueType classificationType;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected IncomeClassificationCategoryType classificationCategory;
    // A primitive double cannot be null, so the element is always written, as 0.0 if never set. It
    // carries binary floating-point precision rather than the exact decimal kept by the expense
    // amount.
    @XmlElement(required = true)
    protected double amount;
    // Byte limits ids to -128..127; null omits the element.
    protected Byte id;

    public IncomeClassificationValueType getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(IncomeClassificationValueType value) {
        this.classificationType = value;
    }


    public IncomeClassificationCategoryType getClassificationCategory() {
        return classificationCategory;
    }

    public void setClassificationCategory(IncomeClassificationCategoryType value) {
        this.classificationCategory = value;
    }


    public double getAmount() {
        return amount;
    }

    public void setAmount(double value) {
        this.amount = value;
    }

    public Byte getId() {
        return id;
    }

    public void setId(Byte value) {
        this.id = value;
    }

}
