/*
 * Outcome holder: success flag, order id, sale UUID and error message.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import java.util.UUID;

public class HotelizerResult {
    public boolean Success;
    public long OrderId;
    public UUID saleId;
    public String ErrorMessage;
}
