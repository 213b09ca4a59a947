package com.norteto.dask.cloud2ecr.ICG.entities;

import java.util.List;

/**
 * Plain data holder; shopId is 0 and the Strings are null until set.
 */
public class Shop {
    public int shopId;
    public String name;
    public String fiscalId;
    public String address;
    public String postalCode;
    public String city;
    public String email;
    public String state;
    public String phone;

    List<CustomField> customFields;

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }
}
