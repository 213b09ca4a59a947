/*
 * Result of transferTable: a success flag plus error message, code and category.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class TransferTableResponse {
    public boolean success;
    public String errorMessage;
    public String errorcode;
    public String errorCategory;
}
