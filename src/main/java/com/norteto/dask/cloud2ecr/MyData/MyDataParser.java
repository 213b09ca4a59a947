/*
 * Provides one static method, GetXml, which always returns an empty string.
 */
package com.norteto.dask.cloud2ecr.MyData;

public class MyDataParser {
    public static String GetXml() {
        return "";
    }
}
