/*
 * Maps each income classification code used in the XML to an enum constant and back. JAXB uses the
 * @XmlEnumValue text, while value() and fromValue use the identical value string.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Several codes here also exist in ExpensesClassificationValueType under the same constant names,
 * for instance E_3_881_001. The two are separate types, so a constant from one cannot be used
 * where the other is expected, and converting between them goes through the text.
 */
@XmlEnum
@XmlType(name = "IncomeClassificationValueType", namespace = "https://www.aade.gr/myDATA/incomeClassificaton/v1.0")
public enum IncomeClassificationValueType {


    @XmlEnumValue("E3_106")
    E_3_106("E3_106"),
    @XmlEnumValue("E3_205")
    E_3_205("E3_205"),
    @XmlEnumValue("E3_210")
    E_3_210("E3_210"),
    @XmlEnumValue("E3_305")
    E_3_305("E3_305"),
    @XmlEnumValue("E3_310")
    E_3_310("E3_310"),
    @XmlEnumValue("E3_318")
    E_3_318("E3_318"),
    @XmlEnumValue("E3_561_001")
    E_3_561_001("E3_561_001"),
    @XmlEnumValue("E3_561_002")
    E_3_561_002("E3_561_002"),
    @XmlEnumValue("E3_561_003")
    E_3_561_003("E3_561_003"),
    @XmlEnumValue("E3_561_004")
    E_3_561_004("E3_561_004"),
    @XmlEnumValue("E3_561_005")
    E_3_561_005("E3_561_005"),
    @XmlEnumValue("E3_561_006")
    E_3_561_006("E3_561_006"),
    @XmlEnumValue("E3_561_007")
    E_3_561_007("E3_561_007"),
    @XmlEnumValue("E3_562")
    E_3_562("E3_562"),
    @XmlEnumValue("E3_563")
    E_3_563("E3_563"),
    @XmlEnumValue("E3_564")
    E_3_564("E3_564"),
    @XmlEnumValue("E3_565")
    E_3_565("E3_565"),
    @XmlEnumValue("E3_566")
    E_3_566("E3_566"),
    @XmlEnumValue("E3_567")
    E_3_567("E3_567"),
    @XmlEnumValue("E3_568")
    E_3_568("E3_568"),
    @XmlEnumValue("E3_570")
    E_3_570("E3_570"),
    @XmlEnumValue("E3_595")
    E_3_595("E3_595"),
    @XmlEnumValue("E3_596")
    E_3_596("E3_596"),
    @XmlEnumValue("E3_597")
    E_3_597("E3_597"),
    @XmlEnumValue("E3_880_001")
    E_3_880_001("E3_880_001"),
    @XmlEnumValue("E3_880_002")
    E_3_880_002("E3_880_002"),
    @XmlEnumValue("E3_880_003")
    E_3_880_003("E3_880_003"),
    @XmlEnumValue("E3_880_004")
    E_3_880_004("E3_880_004"),
    @XmlEnumValue("E3_881_001")
    E_3_881_001("E3_881_001"),
    @XmlEnumValue("E3_881_002")
    E_3_881_002("E3_881_002"),
    @XmlEnumValue("E3_881_003")
    E_3_881_003("E3_881_003"),
    @XmlEnumValue("E3_881_004")
    E_3_881_004("E3_881_004"),
    /**
     * E3_598_001 and E3_598_003 are listed here, while E3_598_002 exists only in the expense enum,
     * so fromValue("E3_598_002") here throws.
     */
    @XmlEnumValue("E3_598_001")
    E_3_598_001("E3_598_001"),
    @XmlEnumValue("E3_598_003")
    E_3_598_003("E3_598_003");
    private final String value;

    IncomeClassificationValueType(String v) {
        value = v;
    }


    public String value() {
        return value;
    }


    /**
     * Exact, case-sensitive linear scan: fromValue("E3_562") returns E_3_562, and any unlisted
     * text, or null, throws IllegalArgumentException with the input as its message.
     */
    public static IncomeClassificationValueType fromValue(String v) {
        for (IncomeClassificationValueType c: IncomeClassificationValueType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
