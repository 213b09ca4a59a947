/*
 * Maps the ResponseDoc root element as a list of per-item response entries, which is created
 * lazily on first access.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"response"})
@XmlRootElement(name = "ResponseDoc")
public class ResponseDoc {

    // The required flag only marks the element as mandatory in the mapping. The list itself may
    // still be empty.
    @XmlElement(required = true)
    protected List<ResponseType> response;

    public List<ResponseType> getResponse() {
        if (response == null) {
            response = new ArrayList<ResponseType>();
        }
        return this.response;
    }

}
