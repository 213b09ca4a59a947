/*
 * Describes one line of a sales document: product identity, quantity as a double, price and
 * amounts as BigDecimal, discount data and several ids. Three package-private lists hang off each
 * line: nested modifier lines, line taxes and custom fields. Each is reached through a getter and
 * a setter and stays null until set. Because modifiers are themselves DocumentLine objects, a line
 * can form a tree of any depth.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class DocumentLine {

    public UUID lineId;
    public int lineType;
    public int lineNumber;
    public String name;
    public String designation;
    public String classification;
    /**
     * The quantity is a double, while price and the amounts are BigDecimal, so multiplying them
     * needs a conversion.
     */
    public double units;
    public BigDecimal price;
    public BigDecimal baseAmount;
    public BigDecimal netAmount;
    public BigDecimal grossAmount;
    public BigDecimal taxesAmount;
    /**
     * The discount appears both as a double percentage and as BigDecimal amounts without and with
     * tax. Nothing here keeps them consistent.
     */
    public double discountPercentage;
    public BigDecimal discountAmount;
    public BigDecimal discountAmountWithTaxes;
    public int discountReasonId;
    public String measureInitials;
    public int productId;
    public int productSizeId;
    public int externalProductId;
    public String productReference;
    public boolean isMenu;
    public int modifierType;
    public int modifierGroupId;
    public int warehouseId;
    public int sellerId;
    public int priceListId;
    public boolean isGift;
    public int HotelizerServiceId;
    public String size;

    //Modifiers
      List<DocumentLine> modifiers;

    /**
     * Declared before its field, which Java allows. It returns the stored list, or null until
     * setTaxes runs.
     */
    public List<DocumentLineTax> getTaxes() {
        return taxes;
    }

    public void setTaxes(List<DocumentLineTax> taxes) {
        this.taxes = taxes;
    }

    //Taxes
      List<DocumentLineTax> taxes;

    /**
     * Each modifier is a full DocumentLine with its own taxes and modifiers, so walking them needs
     * recursion.
     */
    public List<DocumentLine> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<DocumentLine> modifiers) {
        this.modifiers = modifiers;
    }

    
    /**
     * The field is package-private and null by default, and the getter returns the stored list
     * itself.
     */
    List<CustomField> customFields;

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }
    
}
