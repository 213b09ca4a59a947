/*
 * Holds one table's point of service, reference, balance and lines; details starts as an empty
 * list rather than null.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.ArrayList;
import java.util.List;

public class ParochosTable {
    public String pointOfService;
    public int refNumber;
    public double balance;
    public List<TableDetail> details = new ArrayList<>();
}
