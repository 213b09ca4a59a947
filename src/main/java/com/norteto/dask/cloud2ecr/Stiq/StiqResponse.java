/*
 * Holds the service's JSON reply; Gson fills the fields by matching names.
 */
package com.norteto.dask.cloud2ecr.Stiq;

import java.util.UUID;

public class StiqResponse
{
  public boolean ok;
  public UUID saleId;
  public String details;
  public String error;
}
