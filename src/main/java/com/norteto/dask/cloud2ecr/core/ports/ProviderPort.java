package com.norteto.dask.cloud2ecr.core.ports;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.core.model.OperationResult;
import com.norteto.dask.cloud2ecr.core.model.ProviderResult;

/**
 * Port interface for submitting documents to an external provider.
 */
public interface ProviderPort {
    /**
     * Submits one document to the external provider and returns a ProviderResult.
     */
    OperationResult<ProviderResult> submitDocument(Document document);
}
