/*
 * Result of a login or token refresh: the JWT and refresh token with their expiry times, plus two
 * URLs. ParochosAuthService stores url1 as the API base after login.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.Date;

public class LoginResponse
{
    public Date jwtExpiration;
    public String jwt;
    public String jwtRefreshToken;
    public Date jwtRefreshTokenExpiration;
    public String url1;
    public String url2;

    public LoginResponse()
    {
        jwtExpiration = null;
        jwt = null;
        jwtRefreshToken = null;
        jwtRefreshTokenExpiration = null;
        url1 = null;
        url2 = null;
    }
}
