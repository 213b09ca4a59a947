/*
 * Holds a success flag and a string payload from a response.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

public class HotelizerResponse {
    public boolean success;
    public String data;
}
