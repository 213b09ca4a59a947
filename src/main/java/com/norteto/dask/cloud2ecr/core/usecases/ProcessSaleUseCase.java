/*
 * Receives five outbound ports through its constructor and keeps them in final fields; process
 * checks that a transaction context with a document is present and reports the outcome as an
 * OperationResult.
 */
package com.norteto.dask.cloud2ecr.core.usecases;

import com.norteto.dask.cloud2ecr.core.model.OperationResult;
import com.norteto.dask.cloud2ecr.core.model.TransactionContext;
import com.norteto.dask.cloud2ecr.core.ports.EcrPort;
import com.norteto.dask.cloud2ecr.core.ports.EftPosPort;
import com.norteto.dask.cloud2ecr.core.ports.HotelPort;
import com.norteto.dask.cloud2ecr.core.ports.MyDataPort;
import com.norteto.dask.cloud2ecr.core.ports.ProviderPort;

public class ProcessSaleUseCase {

    private final EcrPort ecrPort;
    private final EftPosPort eftPosPort;
    private final ProviderPort providerPort;
    private final MyDataPort myDataPort;
    private final HotelPort hotelPort;

    /**
     * Stores each port as given, with no null checks.
     */
    public ProcessSaleUseCase(EcrPort ecrPort,
                              EftPosPort eftPosPort,
                              ProviderPort providerPort,
                              MyDataPort myDataPort,
                              HotelPort hotelPort) {
        this.ecrPort = ecrPort;
        this.eftPosPort = eftPosPort;
        this.providerPort = providerPort;
        this.myDataPort = myDataPort;
        this.hotelPort = hotelPort;
    }

    public OperationResult<Void> process(TransactionContext context) {
		// Because context is tested first, getDocument is never called on a null context; both
		// cases give the same failure message.
		if (context == null || context.getDocument() == null) {
			return OperationResult.failure("TransactionContext or Document is null.");
		}
		// Reached only when context and its document are both non-null; the success carries no
		// value, matching Void.
		return OperationResult.success();
	}

}
