package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

// Held by the response types as a whole; no member of it is read.
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "receptionEmailsType")
public class ReceptionEmailsType {
}
