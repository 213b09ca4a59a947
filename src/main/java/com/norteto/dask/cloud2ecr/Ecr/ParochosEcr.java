/*
 * Declares an empty class with no fields or methods.
 */
package com.norteto.dask.cloud2ecr.Ecr;

public class ParochosEcr {
}
