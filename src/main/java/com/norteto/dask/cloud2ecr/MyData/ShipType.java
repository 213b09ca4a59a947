/*
 * Maps ShipType, an element group of application id, application date, optional doy and ship id,
 * in that fixed order.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShipType", propOrder = {"applicationId", "applicationDate", "doy", "shipId"})
public class ShipType {

    @XmlElement(required = true)
    protected String applicationId;
    // The schema type makes JAXB write this calendar in the date-only xs:date lexical form, so any
    // time fields set on it are not emitted.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar applicationDate;
    // Not marked required, unlike its neighbours, so it may be null and omitted.
    protected String doy;
    @XmlElement(required = true)
    protected String shipId;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String value) {
        applicationId = value;
    }

    public XMLGregorianCalendar getApplicationDate() {
        return applicationDate;
    }

    public void setApplicationDate(XMLGregorianCalendar value) {
        applicationDate = value;
    }

    public String getDoy() {
        return doy;
    }

    public void setDoy(String value) {
        doy = value;
    }

    public String getShipId() {
        return shipId;
    }

    public void setShipId(String value) {
        shipId = value;
    }

}
