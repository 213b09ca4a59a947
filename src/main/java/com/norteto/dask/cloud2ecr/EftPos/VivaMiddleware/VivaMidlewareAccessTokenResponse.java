/*
 * Gson target for the token endpoint's JSON, from which getAccessToken reads only access_token.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware;

public class VivaMidlewareAccessTokenResponse {

    String access_token;
    int expires_in;
    String token_type;
    String scope;
}
