/*
 * Response body wrapping a list of Table entries, null until deserialized.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.List;

public class GetPointOfServicesResponse
{
    public List<Table> data;

    public GetPointOfServicesResponse()
    {
        data = null;
    }
}
