/*
 * Holds one expense classification of an amount: a classification code, a category and the amount,
 * with an optional id. It is bound to the expense classification namespace and written in
 * propOrder sequence.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExpensesClassificationType", namespace = "https://www.aade.gr/myDATA/expensesClassificaton/v1.0", propOrder = {
    "classificationType",
    "classificationCategory",
    "amount",
    "id"
})
public class ExpensesClassificationType {

    protected ExpensesClassificationValueType classificationType;
    // Declared as a plain schema string, so the derived schema types the category as text rather
    // than as a named enumeration.
    @XmlSchemaType(name = "string")
    protected ExpensesClassificationCategoryType classificationCategory;
    // BigDecimal keeps the amount's exact decimal digits and scale when marshalled; for example,
    // 12.50 is written as 12.50.
    @XmlElement(required = true)
    protected BigDecimal amount;
    // A Byte, so ids are limited to -128..127; when null, the element is left out.
    protected Byte id;

    public ExpensesClassificationValueType getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(ExpensesClassificationValueType value) {
        this.classificationType = value;
    }


    public ExpensesClassificationCategoryType getClassificationCategory() {
        return classificationCategory;
    }


    public void setClassificationCategory(ExpensesClassificationCategoryType value) {
        this.classificationCategory = value;
    }


    public BigDecimal getAmount() {
        return amount;
    }


    public void setAmount(BigDecimal value) {
        this.amount = value;
    }


    public Byte getId() {
        return id;
    }


    public void setId(Byte value) {
        this.id = value;
    }

}
