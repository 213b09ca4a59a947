/*
 * Maps each expense classification code used in the XML to an enum constant, in both directions.
 * JAXB reads and writes each constant's XML text, and value() and fromValue convert the same text
 * by hand through the value field. Constant names insert an underscore after the E, so E_3_102_001
 * stands for the text E3_102_001. Codes E3_106, E3_205, E3_210, E3_305, E3_310, E3_318 and
 * E3_881_001 to E3_881_004 also appear in IncomeClassificationValueType. The same text therefore
 * resolves to a different constant depending on which enum the field uses.
 */
package com.norteto.dask.cloud2ecr.MyData;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A constant's XML text must equal its value string. Otherwise JAXB and fromValue would map the
 * same input to different constants, or one of them would reject it.
 */
@XmlEnum
@XmlType(name = "ExpensesClassificationValueType", namespace = "https://www.aade.gr/myDATA/expensesClassificaton/v1.0")
public enum ExpensesClassificationValueType {

    @XmlEnumValue("E3_101")
    E_3_101("E3_101"),
    @XmlEnumValue("E3_102_001")
    E_3_102_001("E3_102_001"),
    @XmlEnumValue("E3_102_002")
    E_3_102_002("E3_102_002"),
    @XmlEnumValue("E3_102_003")
    E_3_102_003("E3_102_003"),
    @XmlEnumValue("E3_102_004")
    E_3_102_004("E3_102_004"),
    @XmlEnumValue("E3_102_005")
    E_3_102_005("E3_102_005"),
    @XmlEnumValue("E3_102_006")
    E_3_102_006("E3_102_006"),
    @XmlEnumValue("E3_104")
    E_3_104("E3_104"),
    @XmlEnumValue("E3_201")
    E_3_201("E3_201"),
    @XmlEnumValue("E3_202_001")
    E_3_202_001("E3_202_001"),
    @XmlEnumValue("E3_202_002")
    E_3_202_002("E3_202_002"),
    @XmlEnumValue("E3_202_003")
    E_3_202_003("E3_202_003"),
    @XmlEnumValue("E3_202_004")
    E_3_202_004("E3_202_004"),
    @XmlEnumValue("E3_202_005")
    E_3_202_005("E3_202_005"),
    @XmlEnumValue("E3_204")
    E_3_204("E3_204"),
    @XmlEnumValue("E3_207")
    E_3_207("E3_207"),
    @XmlEnumValue("E3_209")
    E_3_209("E3_209"),
    @XmlEnumValue("E3_301")
    E_3_301("E3_301"),
    @XmlEnumValue("E3_302_001")
    E_3_302_001("E3_302_001"),
    @XmlEnumValue("E3_302_002")
    E_3_302_002("E3_302_002"),
    @XmlEnumValue("E3_302_003")
    E_3_302_003("E3_302_003"),
    @XmlEnumValue("E3_302_004")
    E_3_302_004("E3_302_004"),
    @XmlEnumValue("E3_302_005")
    E_3_302_005("E3_302_005"),
    @XmlEnumValue("E3_304")
    E_3_304("E3_304"),
    @XmlEnumValue("E3_307")
    E_3_307("E3_307"),
    @XmlEnumValue("E3_309")
    E_3_309("E3_309"),
    @XmlEnumValue("E3_312")
    E_3_312("E3_312"),
    @XmlEnumValue("E3_313_001")
    E_3_313_001("E3_313_001"),
    @XmlEnumValue("E3_313_002")
    E_3_313_002("E3_313_002"),
    @XmlEnumValue("E3_313_003")
    E_3_313_003("E3_313_003"),
    @XmlEnumValue("E3_313_004")
    E_3_313_004("E3_313_004"),
    @XmlEnumValue("E3_313_005")
    E_3_313_005("E3_313_005"),
    @XmlEnumValue("E3_315")
    E_3_315("E3_315"),
    @XmlEnumValue("E3_581_001")
    E_3_581_001("E3_581_001"),
    @XmlEnumValue("E3_581_002")
    E_3_581_002("E3_581_002"),
    @XmlEnumValue("E3_581_003")
    E_3_581_003("E3_581_003"),
    @XmlEnumValue("E3_582")
    E_3_582("E3_582"),
    @XmlEnumValue("E3_583")
    E_3_583("E3_583"),
    @XmlEnumValue("E3_584")
    E_3_584("E3_584"),
    @XmlEnumValue("E3_585_001")
    E_3_585_001("E3_585_001"),
    @XmlEnumValue("E3_585_002")
    E_3_585_002("E3_585_002"),
    @XmlEnumValue("E3_585_003")
    E_3_585_003("E3_585_003"),
    @XmlEnumValue("E3_585_004")
    E_3_585_004("E3_585_004"),
    @XmlEnumValue("E3_585_005")
    E_3_585_005("E3_585_005"),
    @XmlEnumValue("E3_585_006")
    E_3_585_006("E3_585_006"),
    @XmlEnumValue("E3_585_007")
    E_3_585_007("E3_585_007"),
    @XmlEnumValue("E3_585_008")
    E_3_585_008("E3_585_008"),
    @XmlEnumValue("E3_585_009")
    E_3_585_009("E3_585_009"),
    @XmlEnumValue("E3_585_010")
    E_3_585_010("E3_585_010"),
    @XmlEnumValue("E3_585_011")
    E_3_585_011("E3_585_011"),
    @XmlEnumValue("E3_585_012")
    E_3_585_012("E3_585_012"),
    @XmlEnumValue("E3_585_013")
    E_3_585_013("E3_585_013"),
    @XmlEnumValue("E3_585_014")
    E_3_585_014("E3_585_014"),
    @XmlEnumValue("E3_585_015")
    E_3_585_015("E3_585_015"),
    @XmlEnumValue("E3_585_016")
    E_3_585_016("E3_585_016"),
    @XmlEnumValue("E3_586")
    E_3_586("E3_586"),
    @XmlEnumValue("E3_587")
    E_3_587("E3_587"),
    @XmlEnumValue("E3_588")
    E_3_588("E3_588"),
    @XmlEnumValue("E3_589")
    E_3_589("E3_589"),
    @XmlEnumValue("E3_881_001")
    E_3_881_001("E3_881_001"),
    @XmlEnumValue("E3_881_002")
    E_3_881_002("E3_881_002"),
    @XmlEnumValue("E3_881_003")
    E_3_881_003("E3_881_003"),
    @XmlEnumValue("E3_881_004")
    E_3_881_004("E3_881_004"),
    @XmlEnumValue("E3_882_001")
    E_3_882_001("E3_882_001"),
    @XmlEnumValue("E3_882_002")
    E_3_882_002("E3_882_002"),
    @XmlEnumValue("E3_882_003")
    E_3_882_003("E3_882_003"),
    @XmlEnumValue("E3_882_004")
    E_3_882_004("E3_882_004"),
    @XmlEnumValue("E3_883_001")
    E_3_883_001("E3_883_001"),
    @XmlEnumValue("E3_883_002")
    E_3_883_002("E3_883_002"),
    @XmlEnumValue("E3_883_003")
    E_3_883_003("E3_883_003"),
    @XmlEnumValue("E3_883_004")
    E_3_883_004("E3_883_004"),
    VAT_361("VAT_361"),
    VAT_362("VAT_362"),
    VAT_363("VAT_363"),
    VAT_364("VAT_364"),
    VAT_365("VAT_365"),
    VAT_366("VAT_366"),
    /**
     * The constants from here on follow the VAT entries and are not in code order. Order affects
     * values(), ordinal() and comparisons, not which constant fromValue returns, because every
     * value string is distinct.
     */
    @XmlEnumValue("E3_103")
    E_3_103("E3_103"),
    @XmlEnumValue("E3_203")
    E_3_203("E3_203"),
    @XmlEnumValue("E3_303")
    E_3_303("E3_303"),
    @XmlEnumValue("E3_208")
    E_3_208("E3_208"),
    @XmlEnumValue("E3_308")
    E_3_308("E3_308"),
    @XmlEnumValue("E3_314")
    E_3_314("E3_314"),
    @XmlEnumValue("E3_106")
    E_3_106("E3_106"),
    @XmlEnumValue("E3_205")
    E_3_205("E3_205"),
    @XmlEnumValue("E3_305")
    E_3_305("E3_305"),
    @XmlEnumValue("E3_210")
    E_3_210("E3_210"),
    @XmlEnumValue("E3_310")
    E_3_310("E3_310"),
    @XmlEnumValue("E3_318")
    E_3_318("E3_318"),
    @XmlEnumValue("E3_598_002")
    E_3_598_002("E3_598_002");
    private final String value;

    ExpensesClassificationValueType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() and compares the stored text exactly. fromValue("VAT_363") returns VAT_363
     * and fromValue("E3_102_001") returns E_3_102_001. The constant name "E_3_102_001" matches no
     * value and throws IllegalArgumentException with the input as message. null also throws, since
     * equals(null) is false for every entry.
     */
    public static ExpensesClassificationValueType fromValue(String v) {
        for (ExpensesClassificationValueType c: ExpensesClassificationValueType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
