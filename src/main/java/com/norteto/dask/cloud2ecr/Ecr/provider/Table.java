/*
 * Table view with a closed flag, name and error message; details is not initialized, so it can be
 * null.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.List;

public class Table {
    public boolean Closed;
    public double balance;
    public List<TableDetail> details; 
    public String errorMessage;
    public int refNumber;
    public String tableName;
}
