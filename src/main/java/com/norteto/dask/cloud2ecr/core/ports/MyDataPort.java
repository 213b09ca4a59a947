package com.norteto.dask.cloud2ecr.core.ports;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.core.model.MyDataResult;
import com.norteto.dask.cloud2ecr.core.model.OperationResult;

/**
 * Port interface for submitting documents to MyData platform.
 */
public interface MyDataPort {
    /**
     * Transmits one document to MyData and returns the outcome as a MyDataResult.
     */
    OperationResult<MyDataResult> transmit(Document document);
}
