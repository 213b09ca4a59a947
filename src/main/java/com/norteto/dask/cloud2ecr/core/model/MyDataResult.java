package com.norteto.dask.cloud2ecr.core.model;

/**
 * Result of transmitting one document to myDATA (MyDataPort); no port implementation fills it yet.
 */
public class MyDataResult {
}
