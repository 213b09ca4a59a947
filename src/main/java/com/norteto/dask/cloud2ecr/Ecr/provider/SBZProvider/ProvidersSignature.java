/*
 * Pairs a signature string with its signing author; both start null.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider;

public class ProvidersSignature {

    public String Signature;


    public String SigningAuthor;


}
