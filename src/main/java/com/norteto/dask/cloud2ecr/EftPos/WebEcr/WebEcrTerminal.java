package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of WebEcrTerminalsResult.results. The server names the internal id "id".
 */
public class WebEcrTerminal
{
    @SerializedName(value = "Id", alternate = "id")
    public String Id;
    public String TerminalID;
}
