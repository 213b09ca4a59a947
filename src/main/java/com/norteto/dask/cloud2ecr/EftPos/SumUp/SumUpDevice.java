/*
 * Identifies a device by identifier and model, both plain strings.
 */
package com.norteto.dask.cloud2ecr.EftPos.SumUp;

public class SumUpDevice {

    public String identifier;
    public String model;

}
