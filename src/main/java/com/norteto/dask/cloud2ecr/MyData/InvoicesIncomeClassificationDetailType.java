package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

// Held in InvoiceIncomeClassificationType's list; no member of it is read.
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoicesIncomeClassificationDetailType", namespace = "https://www.aade.gr/myDATA/incomeClassificaton/v1.0")
public class InvoicesIncomeClassificationDetailType {
}
