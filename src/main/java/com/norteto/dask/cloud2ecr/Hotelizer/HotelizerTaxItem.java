/*
 * Gson maps the JSON keys id, name and value onto the same-named fields.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import com.google.gson.annotations.SerializedName;

public class HotelizerTaxItem {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("value")
    public double value;
}
