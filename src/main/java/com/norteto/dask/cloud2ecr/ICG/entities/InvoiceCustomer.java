/*
 * Describes the customer for an invoice in public string fields and a generateInvoice flag. It
 * also holds two string maps and two lists.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceCustomer {
    public String title;
    public String fiscalId;
    public String taxOffice;
    public String phone;
    public String phone2;
    public String address;
    public String addressNumber;
    public String postalCode;
    public String city;
    public String country;
    public String email;
    public boolean generateInvoice;
    
    public String taxExcemption;
    public String name;
    public String street;
    public String state;
    /**
     * Unlike the other entities, these maps and lists are created with the object. They start
     * empty, not null, so entries can be added straight away.
     */
    public Map<String, String> fields = new HashMap<>();
    public Map<String, String> customFields = new HashMap<>();
    public List<String> activities = new ArrayList<>();
    public List<CustomField> customerCustomFields = new ArrayList<>();
}
