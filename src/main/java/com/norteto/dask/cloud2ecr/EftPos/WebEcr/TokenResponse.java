package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of authorization/redeem: the Id becomes the device's ApiKey.
 */
public class TokenResponse
{
    @SerializedName(value = "Id", alternate = "id")
    public String Id;
}
