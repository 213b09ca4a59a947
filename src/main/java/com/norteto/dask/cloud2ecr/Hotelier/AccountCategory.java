/*
 * Holds an account category's name and code as public fields, with no behaviour.
 */
package com.norteto.dask.cloud2ecr.Hotelier;

public class AccountCategory {
    public String AccountCategoryName;
    public String AccountCategoryCode;
}
