package com.norteto.dask.cloud2ecr.core.ports;

import com.norteto.dask.cloud2ecr.core.model.HotelResult;
import com.norteto.dask.cloud2ecr.core.model.OperationResult;
import com.norteto.dask.cloud2ecr.core.model.TransactionContext;

/**
 * Port interface for notifying the hotel system about a transaction.
 */
public interface HotelPort {
    /**
     * Takes the whole transaction context, not only the document, and returns a hotel result.
     */
    OperationResult<HotelResult> notifyTransaction(TransactionContext context);
}
