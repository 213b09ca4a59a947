/*
 * Holds the invoice-level totals and the classification lists for JAXB marshalling, with fields
 * bound directly in propOrder sequence. The eight totals are primitive doubles, each set by a
 * plain setter with no rounding or cross-check. For that reason totalGrossValue carries whatever
 * the caller computes and is not derived from the other totals here. The constructor starts every
 * total at zero, and the two lists are created on first access.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Every mapped field must appear here. The totals are written first, then the income
 * classifications, then the expenses classifications.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceSummaryType", propOrder = {
		"totalNetValue"
		, "totalVatAmount"
		, "totalWithheldAmount"
		, "totalFeesAmount"
		, "totalStampDutyAmount"
		, "totalOtherTaxesAmount"
		,"totalDeductionsAmount"
		,"totalGrossValue"
		, "incomeClassification"
		, "expensesClassification"
	}
)
public class InvoiceSummaryType {

	@XmlElement(required = true)
	protected double totalNetValue;

	@XmlElement(required = true)
	protected double totalVatAmount;

	@XmlElement(required = true)
	protected double totalWithheldAmount;

	@XmlElement(required = true)
	protected double totalFeesAmount;

	@XmlElement(required = true)
	protected double totalStampDutyAmount	;

	@XmlElement(required = true)
	protected double totalOtherTaxesAmount;

	@XmlElement(required = true)
	protected double totalDeductionsAmount;

	// This is only a stored value: changing the net, VAT or other totals does not update it.
	@XmlElement(required = true)
	protected double totalGrossValue;

	// Left null until getIncomeClassification is called, and JAXB writes nothing for it while null
	// or empty.
	protected List<IncomeClassificationType> incomeClassification;

	protected List<ExpensesClassificationType> expensesClassification;

	public double getTotalNetValue() {
		return totalNetValue;
	}

	public void setTotalNetValue(double value) {
		this.totalNetValue = value;
	}

	public double getTotalVatAmount() {
		return totalVatAmount;
	}

	public void setTotalVatAmount(double value) {
		this.totalVatAmount = value;
	}

	public double getTotalWithheldAmount() {
		return totalWithheldAmount;
	}

	public void setTotalWithheldAmount(double value) {
		this.totalWithheldAmount = value;
	}

	/**
	 * Gets the value of the totalFeesAmount property.
	 */
	public double getTotalFeesAmount() {
		return totalFeesAmount;
	}

	/**
	 * Sets the value of the totalFeesAmount property.
	 */
	public void setTotalFeesAmount(double value) {
		this.totalFeesAmount = value;
	}

	/**
	 * Gets the value of the totalStampDutyAmount property.
	 */
	public double getTotalStampDutyAmount() {
		return totalStampDutyAmount;
	}

	/**
	 * Sets the value of the totalStampDutyAmount property.
	 */
	public void setTotalStampDutyAmount(double value) {
		this.totalStampDutyAmount = value;
	}

	/**
	 * Gets the value of the totalOtherTaxesAmount property.
	 */
	public double getTotalOtherTaxesAmount() {
		return totalOtherTaxesAmount;
	}

	/**
	 * Sets the value of the totalOtherTaxesAmount property.
	 */
	public void setTotalOtherTaxesAmount(double value) {
		this.totalOtherTaxesAmount = value;
	}

	public double getTotalDeductionsAmount() {
		return totalDeductionsAmount;
	}

	public void setTotalDeductionsAmount(double totalDeductionsAmount) {
		this.totalDeductionsAmount = totalDeductionsAmount;
	}

	public double getTotalGrossValue() {
		return totalGrossValue;
	}

	public void setTotalGrossValue(double value) {
		this.totalGrossValue = value;
	}

	// Returns the live list, created empty on the first call. Since there is no setter, appending
	// to this list is the only way to fill it outside JAXB.
	public List<IncomeClassificationType> getIncomeClassification() {
		if (incomeClassification == null)
			incomeClassification = new ArrayList<IncomeClassificationType>();
		return this.incomeClassification;
	}

	public List<ExpensesClassificationType> getExpensesClassification() {
		if (expensesClassification == null)
			expensesClassification = new ArrayList<ExpensesClassificationType>();
		return this.expensesClassification;
	}

	// Sets all eight totals to 0.0 through the setters, so a summary that receives no rows still
	// marshals every required total as zero.
	public InvoiceSummaryType() {
		super();
		this.setTotalDeductionsAmount(0.0);
		this.setTotalFeesAmount(0.0);
		this.setTotalGrossValue(0.0);
		this.setTotalNetValue(0.0);
		this.setTotalOtherTaxesAmount(0.0);
		this.setTotalStampDutyAmount(0.0);
		this.setTotalVatAmount(0.0);
		this.setTotalWithheldAmount(0.0);
	}

}
