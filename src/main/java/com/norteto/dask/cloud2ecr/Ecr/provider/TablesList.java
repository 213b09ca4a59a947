/*
 * Reply listing open tables, with success and error fields; data starts as an empty list rather
 * than null.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.ArrayList;
import java.util.List;

public class TablesList {
    public boolean success;
    public String errorCode;
    public String errorMessage;
    public String errorCategory;
    public List<ParochosTable> data = new ArrayList<>();
}
