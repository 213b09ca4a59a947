/*
 * Maps each expense classification category string used in the XML to an enum constant and back.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlEnum
@XmlType(name = "ExpensesClassificationCategoryType", namespace = "https://www.aade.gr/myDATA/expensesClassificaton/v1.0")
public enum ExpensesClassificationCategoryType {

    @XmlEnumValue("category2_1")
    CATEGORY_2_1("category2_1"),
    @XmlEnumValue("category2_2")
    CATEGORY_2_2("category2_2"),
    @XmlEnumValue("category2_3")
    CATEGORY_2_3("category2_3"),
    @XmlEnumValue("category2_4")
    CATEGORY_2_4("category2_4"),
    @XmlEnumValue("category2_5")
    CATEGORY_2_5("category2_5"),
    @XmlEnumValue("category2_6")
    CATEGORY_2_6("category2_6"),
    @XmlEnumValue("category2_7")
    CATEGORY_2_7("category2_7"),
    @XmlEnumValue("category2_8")
    CATEGORY_2_8("category2_8"),
    @XmlEnumValue("category2_9")
    CATEGORY_2_9("category2_9"),
    @XmlEnumValue("category2_10")
    CATEGORY_2_10("category2_10"),
    @XmlEnumValue("category2_11")
    CATEGORY_2_11("category2_11"),
    @XmlEnumValue("category2_12")
    CATEGORY_2_12("category2_12"),
    @XmlEnumValue("category2_13")
    CATEGORY_2_13("category2_13"),
    @XmlEnumValue("category2_14")
    CATEGORY_2_14("category2_14"),
    /**
     * The numbering jumps from 14 to 95, so constants cannot be derived by counting up from the
     * previous one.
     */
    @XmlEnumValue("category2_95")
    CATEGORY_2_95("category2_95");
    private final String value;

    ExpensesClassificationCategoryType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan with exact, case-sensitive matching. fromValue("category2_5") returns
     * CATEGORY_2_5, while "Category2_5", an unlisted code or null finds no match and throws
     * IllegalArgumentException with the input as its message.
     */
    public static ExpensesClassificationCategoryType fromValue(String v) {
        for (ExpensesClassificationCategoryType c: ExpensesClassificationCategoryType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
