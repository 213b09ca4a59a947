package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PartyType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PartyType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="vatNumber" type="{http://www.aade.gr/myDATA/invoice/v1.0}vatNumber"/&gt;
 *         &lt;element name="country" type="{http://www.aade.gr/myDATA/invoice/v1.0}countryType"/&gt;
 *         &lt;element name="branch" type="{http://www.aade.gr/myDATA/invoice/v1.0}branchType"/&gt;
 *         &lt;element name="name" type="{http://www.aade.gr/myDATA/invoice/v1.0}stringType100" minOccurs="0"/&gt;
 *         &lt;element name="address" type="{http://www.aade.gr/myDATA/invoice/v1.0}AddressType" minOccurs="0"/&gt;
 *         &lt;element name="documentIdNo" type="{http://www.aade.gr/myDATA/invoice/v1.0}stringType50" minOccurs="0"/&gt;
 *         &lt;element name="supplyAccountNo" type="{http://www.aade.gr/myDATA/invoice/v1.0}stringType50" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyType", propOrder = {
    "vatNumber",
    "country",
    "branch",
    "name",
    "address",
    "documentIdNo",
    "supplyAccountNo"
})
public class PartyType {

    // MyDataService reads this field directly from the same package, not through getVatNumber.
    // required = true marks it mandatory for JAXB but does not stop a null from being set.
    @XmlElement(required = true)
    protected String vatNumber;
    // country is an enum whose value() text is what reaches the XML; the upload writes
    // getCountry().value().
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected CountryType country;
    // As a primitive int, branch is always present and is 0 when never set. The upload writes it
    // with String.valueOf, so 0 becomes "0".
    protected int branch;
    // name, documentIdNo and supplyAccountNo are optional in the schema and are never written by
    // the hand-built upload.
    protected String name;
    // address is optional in the schema, but the upload requires it on the counterpart. It reads
    // postalCode and city from it without a null check.
    protected AddressType address;
    protected String documentIdNo;
    protected String supplyAccountNo;

    /**
     * Gets the value of the vatNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVatNumber() {
        return vatNumber;
    }

    /**
     * Sets the value of the vatNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVatNumber(String value) {
        this.vatNumber = value;
    }

    /**
     * Gets the value of the country property.
     * 
     * @return
     *     possible object is
     *     {@link CountryType }
     *     
     */
    public CountryType getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     * 
     * @param value
     *     allowed object is
     *     {@link CountryType }
     *     
     */
    public void setCountry(CountryType value) {
        this.country = value;
    }

    /**
     * Gets the value of the branch property.
     * 
     */
    public int getBranch() {
        return branch;
    }

    /**
     * Sets the value of the branch property.
     * 
     */
    public void setBranch(int value) {
        this.branch = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the address property.
     * 
     * @return
     *     possible object is
     *     {@link AddressType }
     *     
     */
    public AddressType getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value
     *     allowed object is
     *     {@link AddressType }
     *     
     */
    public void setAddress(AddressType value) {
        this.address = value;
    }

    /**
     * Gets the value of the documentIdNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocumentIdNo() {
        return documentIdNo;
    }

    /**
     * Sets the value of the documentIdNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentIdNo(String value) {
        this.documentIdNo = value;
    }

    /**
     * Gets the value of the supplyAccountNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSupplyAccountNo() {
        return supplyAccountNo;
    }

    /**
     * Sets the value of the supplyAccountNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSupplyAccountNo(String value) {
        this.supplyAccountNo = value;
    }

}
