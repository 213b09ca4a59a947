/*
 * Result of setState: a success flag plus error code, message and category.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class PointOfServiceResponse {
    public boolean success;
    public String errorCode;
    public String errorMessage;
    public String errorCategory;
}
