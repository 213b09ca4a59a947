package com.norteto.dask.cloud2ecr.EftPos.SumUp;

/**
 * A card reader paired with the merchant account; stored with the device settings.
 */
public class SumUpReader {

    public String id;
    public String name;
    public String status;
    public SumUpDevice device;

}
