package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlEnum
@XmlType(name = "CountryType")
public enum CountryType {

    GR;

    // The XML text is the ISO code, the constant's own name.
    public String value() {
        return name();
    }
}
