/*
 * Declares the card-terminal operations that an adapter must supply; each one returns the
 * terminal's response wrapped in an OperationResult.
 */
package com.norteto.dask.cloud2ecr.core.ports;

import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.core.model.OperationResult;

/**
 * Port interface for EFTPOS terminal operations.
 */
public interface EftPosPort {
    OperationResult<PosTransactionResponse> sale(PosTransactionRequest request);
    /**
     * Takes the same request type as sale, so the method that is called, not the request, decides
     * the direction of the payment.
     */
    OperationResult<PosTransactionResponse> refund(PosTransactionRequest request);
}
