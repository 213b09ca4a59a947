/*
 * Terminal list reply; INSSPosDevice reads only terminals and each tid.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

import java.util.List;

public class INSSGetAllTerminalsResponse {
    public String vatNumber;
    public int totalTerminals;
    public List<INSSTerminal> terminals;
}
