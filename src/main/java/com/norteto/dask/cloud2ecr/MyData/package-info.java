/**
 * Puts every class in this package into one namespace with qualified local elements.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.aade.gr/myDATA/invoice/v1.0")
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
