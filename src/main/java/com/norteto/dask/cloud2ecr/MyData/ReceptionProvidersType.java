package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for receptionProvidersType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="receptionProvidersType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ProviderInfo" type="{http://www.aade.gr/myDATA/invoice/v1.0}ProviderInfoType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "receptionProvidersType", propOrder = {
    "providerInfo"
})
public class ReceptionProvidersType {

    // The XML element is ProviderInfo with a capital P, while the field and the schema type name
    // use lower camel case.
    @XmlElement(name = "ProviderInfo")
    protected List<ProviderInfoType> providerInfo;

    /**
     * Gets the value of the providerInfo property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the providerInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProviderInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProviderInfoType }
     * 
     * 
     */
    public List<ProviderInfoType> getProviderInfo() {
        // The list is created on first access and there is no setter, so entries are added with
        // getProviderInfo().add(...). After unmarshalling a document without ProviderInfo, the
        // field stays null until this getter is called.
        if (providerInfo == null) {
            providerInfo = new ArrayList<ProviderInfoType>();
        }
        return this.providerInfo;
    }

}
