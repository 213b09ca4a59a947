/*
 * Lists income classification categories for JAXB, which writes each constant as the string in its
 * XmlEnumValue rather than its Java name. The same string is kept in value, so value() and
 * fromValue convert between a constant and its XML text in both directions.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlEnum
@XmlType(name = "IncomeClassificationCategoryType", namespace = "https://www.aade.gr/myDATA/incomeClassificaton/v1.0")
public enum IncomeClassificationCategoryType {

    @XmlEnumValue("category1_1")
    CATEGORY_1_1("category1_1"),
    @XmlEnumValue("category1_2")
    CATEGORY_1_2("category1_2"),
    @XmlEnumValue("category1_3")
    CATEGORY_1_3("category1_3");
    private final String value;

    IncomeClassificationCategoryType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the three constants in order and compares with equals. Both null and an unknown string
     * such as "category1_4" end in IllegalArgumentException.
     */
    public static IncomeClassificationCategoryType fromValue(String v) {
        for (IncomeClassificationCategoryType c: IncomeClassificationCategoryType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
