/*
 * Describes one tax applied to a document line: ids, two double percentages, exemption data and a
 * line number. It also holds a list of child DocumentLineTax objects and a list of custom fields,
 * each reached through a getter and a setter.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.util.List;

public class DocumentLineTax {

    public int taxID;
    public double percentage;
    public double taxPercentage;
    public int HotelizerId;
    public int lineNumber;
    public int vatExcemption;
    public String vatExcemptionUbl;
    

    /**
     * The list holds the same type as this class, so taxes can nest. It stays null until set.
     */
    List<DocumentLineTax> documentLineTaxes;
    public List<DocumentLineTax> getDocumentLineTaxes() {
        return documentLineTaxes;
    }

    public void setDocumentLineTaxes(List<DocumentLineTax> documentLineTaxes) {
        this.documentLineTaxes = documentLineTaxes;
    }
    
    /**
     * Package-private and null until setCustomFields runs.
     */
    List<CustomField> customFields;

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }
}
