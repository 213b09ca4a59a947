/*
 * Top-level session JSON returned by both the POST and the polling GET; state decides whether
 * polling continues.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaLocal;

public class VivaLocalTransactionResult {

    public String sessionId;
    public String state;
    public String sessionType;
    public VivalLocalPayloadData payloadData;
}
