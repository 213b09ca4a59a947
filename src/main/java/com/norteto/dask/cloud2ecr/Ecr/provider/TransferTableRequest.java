/*
 * Body for transferTable: action kind, branch, and source and target points of service.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class TransferTableRequest {
    public int actionKind;
    public String companyBranchCode;
    public String pointOfService;
    public String targetPointOfService;
}
