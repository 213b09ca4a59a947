package com.norteto.dask.cloud2ecr.core.ports;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.core.model.OperationResult;

/**
 * Port interface for ECR (Electronic Cash Register) operations.
 */
public interface EcrPort {
    /**
     * Prints one document on the cash register; a successful result carries no payload.
     */
    OperationResult<Void> printDocument(Document document);
}
