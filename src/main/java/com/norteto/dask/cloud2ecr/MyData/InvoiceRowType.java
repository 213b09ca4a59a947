/*
 * Carries one invoice line for JAXB marshalling with field access. Each non-transient field
 * becomes an element, written in the fixed propOrder sequence. Four @XmlTransient fields travel on
 * the same object for local use but never reach the XML. Amounts and quantities are primitive
 * doubles, so they default to 0 and are always emitted, while the Integer, Boolean, String and
 * ShipType fields are omitted while null. The two classification lists are created on first access
 * and filled by adding to the returned list.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceRowType", propOrder = {
			"lineNumber"
			, "recType"
			, "itemDescr"
			, "fuelCode"
			, "quantity"
			, "measurementUnit"
			, "invoiceDetailType"
			, "netValue"
			, "vatCategory"
			, "vatAmount"
			, "vatExemptionCategory"
			, "dienergia"
			, "discountOption"
			, "withheldAmount"
			, "withheldPercentCategory"
			, "stampDutyAmount"
			, "stampDutyPercentCategory"
			, "feesAmount"
			, "feesPercentCategory"
			, "otherTaxesPercentCategory"
			, "otherTaxesAmount"
			, "deductionsAmount"
			, "lineComments"
			, "incomeClassification"
			, "expensesClassification"
			, "quantity15"
		})
public class InvoiceRowType {
	// This is a primitive, so a row whose number was never set is written with lineNumber 0.
	protected int lineNumber;

	// Excluded from the XML and from propOrder. Like lineDescr, measurementUnitLabel and
	// vatCategoryPercent, it is only reachable through its getter and setter and JAXB ignores it.
	@XmlTransient
	protected String lineCode;

	// When this is left null, no recType element is written.
	protected Integer recType;

	@XmlTransient
	protected String lineDescr;

	@XmlTransient
	protected String measurementUnitLabel;

	@XmlTransient
	protected String vatCategoryPercent;

	protected String itemDescr;

	protected String fuelCode;

	protected double quantity;

	protected Integer measurementUnit;

	protected Integer invoiceDetailType;

	// required marks the element as mandatory in a generated schema. Because this is a primitive
	// double it is written anyway, as 0.0 when unset.
	@XmlElement(required = true)
	protected double netValue;

	// Unlike the other category fields, this is a primitive int and so is always emitted. For
	// example, a row with recType and vatExemptionCategory left null and vatCategory never set
	// marshals a vatCategory of 0 and no element for the other two.
	protected int vatCategory;

	@XmlElement(required = true)
	protected double vatAmount;

	protected Integer vatExemptionCategory;

	// Marshalled as a nested ShipType element, and omitted when null.
	protected ShipType dienergia;

	protected Boolean discountOption;

	protected double withheldAmount;

	protected Integer withheldPercentCategory;

	protected double stampDutyAmount;

	protected Integer stampDutyPercentCategory;

	protected double feesAmount;

	protected Integer feesPercentCategory;

	protected Integer otherTaxesPercentCategory;

	protected double otherTaxesAmount;

	protected double deductionsAmount;

	protected String lineComments;

	protected List<IncomeClassificationType> incomeClassification;

	protected List<ExpensesClassificationType> expensesClassification;

	// Because it is last in propOrder, it follows both classification lists in the output.
	protected double quantity15;

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int value) {
		this.lineNumber = value;
	}

	/**
	 * Gets the value of the lineCode property.
	 */
	public String getLineCode() {
		return lineCode;
	}

	/**
	 * Sets the value of the lineCode property.
	 *
	 */
	public void setLineCode(String lineCode) {
		this.lineCode = lineCode;
	}

	public Integer getRecType() {
		return recType;
	}

	public void setRecType( Integer value) {
		this.recType = value;
	}

	public String getLineDescr() {
		return lineDescr;
	}

	public void setLineDescr(String lineDescr) {
		this.lineDescr = lineDescr;
	}

	public String getMeasurementUnitLabel() {
		return measurementUnitLabel;
	}

	public void setMeasurementUnitLabel(String measurementUnitLabel) {
		this.measurementUnitLabel = measurementUnitLabel;
	}

	// The value is stored as a string and stays out of the XML because the field is transient.
	public void setVatCategoryPercent(String vatCategoryPercent) {
		this.vatCategoryPercent = vatCategoryPercent;
	}

	public String getVatCategoryPercent() {
		return vatCategoryPercent;
	}

	public String getItemDescr() {
		return itemDescr;
	}

	public void setItemDescr(String itemDescr) {
		this.itemDescr = itemDescr;
	}


	public String getFuelCode() {
		return fuelCode;
	}

	public void setFuelCode(String fuelCode) {
		this.fuelCode = fuelCode;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public Integer getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(Integer measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public Integer getInvoiceDetailType() {
		return invoiceDetailType;
	}

	public void setInvoiceDetailType(Integer invoiceDetailType) {
		this.invoiceDetailType = invoiceDetailType;
	}

	public double getNetValue() {
		return netValue;
	}

	public void setNetValue(double netValue) {
		this.netValue = netValue;
	}

	public int getVatCategory() {
		return vatCategory;
	}

	public void setVatCategory(int vatCategory) {
		this.vatCategory = vatCategory;
	}

	public double getVatAmount() {
		return vatAmount;
	}

	public void setVatAmount(double value) {
		this.vatAmount = value;
	}

	public Integer getVatExemptionCategory() {
		return vatExemptionCategory;
	}

	public void setVatExemptionCategory(Integer vatExemptionCategory) {
		this.vatExemptionCategory = vatExemptionCategory;
	}

	public ShipType getDienergia() {
		return dienergia;
	}

	public void setDienergia(ShipType dienergia) {
		this.dienergia = dienergia;
	}

	// Returns the Boolean as stored, so it is null when never set, and unboxing it directly would
	// then throw.
	public Boolean isDiscountOption() {
		return discountOption;
	}

	public void setDiscountOption(Boolean discountOption) {
		this.discountOption = discountOption;
	}

	public double getWithheldAmount() {
		return withheldAmount;
	}

	public void setWithheldAmount(double value) {
		this.withheldAmount = value;
	}

	public Integer getWithheldPercentCategory() {
		return withheldPercentCategory;
	}

	public void setWithheldPercentCategory(Integer withheldPercentCategory) {
		this.withheldPercentCategory = withheldPercentCategory;
	}

	public double getStampDutyAmount() {
		return stampDutyAmount;
	}

	public void setStampDutyAmount(double value) {
		this.stampDutyAmount = value;
	}

	public Integer getStampDutyPercentCategory() {
		return stampDutyPercentCategory;
	}

	public void setStampDutyPercentCategory(Integer stampDutyPercentCategory) {
		this.stampDutyPercentCategory = stampDutyPercentCategory;
	}

	public double getFeesAmount() {
		return feesAmount;
	}

	public void setFeesAmount(double value) {
		this.feesAmount = value;
	}

	public Integer getFeesPercentCategory() {
		return feesPercentCategory;
	}

	public void setFeesPercentCategory(Integer feesPercentCategory) {
		this.feesPercentCategory = feesPercentCategory;
	}

	public Integer getOtherTaxesPercentCategory() {
		return otherTaxesPercentCategory;
	}

	public void setOtherTaxesPercentCategory(Integer otherTaxesPercentCategory) {
		this.otherTaxesPercentCategory = otherTaxesPercentCategory;
	}

	public double getOtherTaxesAmount() {
		return otherTaxesAmount;
	}

	public void setOtherTaxesAmount(double otherTaxesAmount) {
		this.otherTaxesAmount = otherTaxesAmount;
	}

	public double getDeductionsAmount() {
		return deductionsAmount;
	}

	public void setDeductionsAmount(double deductionsAmount) {
		this.deductionsAmount = deductionsAmount;
	}

	/**
	 * Gets the value of the lineComments property.
	 *
	 */
	public String getLineComments() {
		return lineComments;
	}

	/**
	 * Sets the value of the lineComments property.
	 *
	 */
	public void setLineComments(String lineComments) {
		this.lineComments = lineComments;
	}

	// Creates the list on the first call and returns the live field, so callers add entries
	// through it. There is no setter, and with field access JAXB fills the field directly when
	// unmarshalling.
	public List<IncomeClassificationType> getIncomeClassification() {
		if (incomeClassification == null)
			incomeClassification = new ArrayList<IncomeClassificationType>();
		return this.incomeClassification;
	}

	// Follows the same lazy pattern as getIncomeClassification. A list that stays empty marshals
	// as no expensesClassification elements.
	public List<ExpensesClassificationType> getExpensesClassification() {
		if (expensesClassification == null)
			expensesClassification = new ArrayList<ExpensesClassificationType>();
		return this.expensesClassification;
	}

	public double getQuantity15() {
		return quantity15;
	}

	public void setQuantity15(double quantity15) {
		this.quantity15 = quantity15;
	}

}
