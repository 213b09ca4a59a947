/*
 * Argument to get, holding only the external system id of the sent invoice.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class getPost {
    public String externalSystemId;
}
