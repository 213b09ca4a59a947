/*
 * Query for point-of-service details: a from-to range as strings, filter, reference number and
 * page.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class PointOfServiceListDetailsRequest {
    public String from;
    public String to;
    public int filter;
    public int refNumber;

    public String companyBranchCode;
    public String pointOfService;
    public int page;
    
}
