/*
 * Argument to setState: an action kind plus branch, source and target points of service.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class PointOfService {
    public int actionKind;
    public String targetPointOfService;
    public String companyBranchCode;
    public String pointOfService;
}
