/*
 * Request body holding a single refresh token string.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class RefreshTokenRequest {
   public String refreshToken;
}
