/*
 * JAXB binds this class to the AddressType XML type. FIELD access makes it read and write the
 * protected fields directly, and propOrder writes postalCode before city.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressType", propOrder = {
    "postalCode",
    "city"
})
public class AddressType {

    // required marks the element as mandatory in a generated schema; unmarshalling without
    // validation does not check it.
    @XmlElement(required = true)
    protected String postalCode;
    @XmlElement(required = true)
    protected String city;

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }
}
