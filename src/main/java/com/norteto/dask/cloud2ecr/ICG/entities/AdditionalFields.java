/*
 * Holds extra per-document values and flags as public fields, with the flags defaulting to false
 * and the id to 0.
 */
package com.norteto.dask.cloud2ecr.ICG.entities;

public class AdditionalFields {
    public String DeltiaParaggelias;
    public boolean HasDeltiaParaggelias = false;
    public boolean HotelizerSuccess=false;
    public int HotelizerChargeId =0;
}
