/*
 * Element type of the list that searchTerminals parses from the JSON reply.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware;

public class VivaMidlewareTerminal {
    public int statusId;
    public String terminalId;
    public String virtualTerminalId;
    public String sourceCode;
}
