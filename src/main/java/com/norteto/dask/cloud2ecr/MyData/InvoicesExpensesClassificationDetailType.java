/*
 * JAXB type in the expenses-classification namespace that pairs one line number with its list of
 * classification entries. The two elements are written in propOrder order: lineNumber first, then
 * each detail entry.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoicesExpensesClassificationDetailType", namespace = "https://www.aade.gr/myDATA/expensesClassificaton/v1.0", propOrder = {
        "lineNumber", "expensesClassificationDetailData" })
public class InvoicesExpensesClassificationDetailType {

    // Because the field is a primitive, a line that is never set is still written, with the value
    // 0.
    protected int lineNumber;
    @XmlElement(required = true)
    protected List<ExpensesClassificationType> expensesClassificationDetailData;

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int value) {
        this.lineNumber = value;
    }

    // There is no setter, so callers fill the live list returned here, which is created empty on
    // first access.
    public List<ExpensesClassificationType> getExpensesClassificationDetailData() {
        if (expensesClassificationDetailData == null) {
            expensesClassificationDetailData = new ArrayList<>();
        }
        return this.expensesClassificationDetailData;
    }
}
