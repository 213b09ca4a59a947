package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are bound directly, not through the getters, and propOrder fixes the element order in the
 * XML. Every element here is in the incomeClassificaton namespace, spelled as in the annotation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceIncomeClassificationType", namespace = "https://www.aade.gr/myDATA/incomeClassificaton/v1.0", propOrder = {"invoiceMark", "classificationMark",
		"entityVatNumber", "transactionMode", "invoicesIncomeClassificationDetails"})
public class InvoiceIncomeClassificationType {

	// Primitive long is always written, as 0 if never set. The wrapper fields below are left out
	// of the XML while null.
	protected long invoiceMark;

	protected Long classificationMark;

	protected String entityVatNumber;

	protected Integer transactionMode;

	protected List<InvoicesIncomeClassificationDetailType> invoicesIncomeClassificationDetails;

	/**
	 * Gets the value of the invoiceMark property.
	 */
	public long getInvoiceMark() {
		return invoiceMark;
	}

	/**
	 * Sets the value of the invoiceMark property.
	 */
	public void setInvoiceMark(long value) {
		this.invoiceMark = value;
	}

	/**
	 * Gets the value of the classificationMark property.
	 */
	public Long getClassificationMark() {
		return classificationMark;
	}

	/**
	 * Sets the value of the classificationMark property.
	 */
	public void setClassificationMark(Long value) {
		this.classificationMark = value;
	}

	/**
	 * Gets the value of the entityVatNumber property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getEntityVatNumber() {
		return entityVatNumber;
	}

	/**
	 * Sets the value of the entityVatNumber property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setEntityVatNumber(String value) {
		this.entityVatNumber = value;
	}

	/**
	 * Gets the value of the transactionMode property.
	 */
	public Integer getTransactionMode() {
		return transactionMode;
	}

	/**
	 * Sets the value of the transactionMode property.
	 */
	public void setTransactionMode(Integer value) {
		this.transactionMode = value;
	}

	// Creates the list on first call, so this never returns null. There is no setter; callers add
	// to the returned live list. An empty list writes no elements.
	public List<InvoicesIncomeClassificationDetailType> getInvoicesIncomeClassificationDetails() {
		if (invoicesIncomeClassificationDetails == null) invoicesIncomeClassificationDetails = new ArrayList<InvoicesIncomeClassificationDetailType>();

		return this.invoicesIncomeClassificationDetails;
	}

}
