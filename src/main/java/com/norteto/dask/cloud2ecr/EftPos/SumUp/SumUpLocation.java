/*
 * Latitude, longitude and horizontal accuracy as nullable Doubles, so absent values stay null.
 */
package com.norteto.dask.cloud2ecr.EftPos.SumUp;

public class SumUpLocation {

    public Double lat;
    public Double lon;
    public Double horizontal_accuracy;

}
