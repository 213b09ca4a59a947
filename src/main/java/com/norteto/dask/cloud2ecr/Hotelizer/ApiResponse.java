/*
 * Generic reply envelope whose success flag, data list and message map to JSON keys through
 * SerializedName.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiResponse<T> {

    @SerializedName("success")
    public boolean success;

    @SerializedName("data")
    public List<T> data;

    @SerializedName("message")
    public String message;

}
