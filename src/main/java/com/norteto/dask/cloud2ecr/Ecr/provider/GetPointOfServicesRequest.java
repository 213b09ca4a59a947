/*
 * Request body for a point-of-service lookup: branch code, reference number and point-of-service
 * name, all unset initially.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class GetPointOfServicesRequest
{
    public String companyBranchCode;
    public int refNumber;
    public String pointOfService;

    public GetPointOfServicesRequest()
    {
        companyBranchCode = null;
        refNumber = 0;
        pointOfService = null;
    }
}
