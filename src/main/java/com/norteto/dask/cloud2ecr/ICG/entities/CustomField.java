package com.norteto.dask.cloud2ecr.ICG.entities;

/**
 * One Key/value pair of a custom fields block; both are null until set.
 */
public class CustomField {
    public String key;
    public String value;
}
