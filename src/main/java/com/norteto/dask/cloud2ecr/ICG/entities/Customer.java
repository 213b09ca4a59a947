/*
 * Describes a customer in public fields, with balances as doubles and a list of custom fields
 * reached through a getter and a setter.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.util.List;

public class Customer {
    public int customerId;
    public int branch;
    public String fiscalId;
    public String name;
    public String address;
    public String postalCode;
    public String city;
    public String email;
    public String state;
    public String countryIso;
    public String phone;
    public double currentBalance;
    public double previousBalance;
    
    /**
     * The field is package-private, so outside the package it is reached only through the
     * accessors. It stays null until setCustomFields runs, and the getter returns the stored list
     * itself, not a copy.
     */
    List<CustomField> customFields;

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

}
