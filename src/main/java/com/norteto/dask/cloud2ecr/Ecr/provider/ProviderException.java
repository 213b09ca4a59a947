/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class ProviderException extends Exception {
    public ProviderException(String message) {
        super(message);
    }
}
