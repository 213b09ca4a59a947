/*
 * Obtains and caches a bearer token for the provider API. getToken returns the cached JWT while
 * its expiry lies in the future. Otherwise it refreshes with the stored refresh token if that is
 * still valid, or falls back to a full login using credentials from Settings. Login also records
 * the API base that getApiUrl returns, so getApiUrl stays null until getToken has logged in once.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import com.norteto.dask.cloud2ecr.Settings;

import java.util.Date;

public class ParochosAuthService {

    private final ParochosHttpClient httpClient = new ParochosHttpClient();
    private final String loginUrl;

    private String jwt;
    private String refreshToken;
    private String apiUrl;
    private Date jwtExpiration;
    private Date refreshTokenExpiration;

    public ParochosAuthService(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getToken() throws Exception {
        // A null JWT or a null expiry counts as expired and forces a refresh or login.
        if (jwt != null && jwtExpiration != null && jwtExpiration.after(new Date())) {
            return jwt;
        }

        if (refreshToken != null && refreshTokenExpiration != null && refreshTokenExpiration.after(new Date())) {
            refreshJwt();
        } else {
            login();
        }

        return jwt;
    }

    private void login() throws Exception {
        LoginRequest request = new LoginRequest();
        request.email = Settings.getProviderEMail();
        request.password = Settings.getProviderPassword();
        request.subscriptionKey = Settings.getProviderApi();

        LoginResponse response = httpClient.postNoAuth(loginUrl + "/api/Account/LoginToSubscription", request, LoginResponse.class);

        if (response == null || response.jwt == null) {
            // A missing body or JWT throws before any field is assigned, so the earlier token
            // state is kept.
            throw new Exception("Αποτυχία σύνδεσης με πάροχο");
        }

        jwt = response.jwt;
        jwtExpiration = response.jwtExpiration;
        refreshToken = response.jwtRefreshToken;
        refreshTokenExpiration = response.jwtRefreshTokenExpiration;
        // Only login sets apiUrl; a refresh keeps the value from the last login.
        apiUrl = response.url1;
    }

    private void refreshJwt() throws Exception {
        RefreshTokenRequest request = new RefreshTokenRequest();
        request.refreshToken = refreshToken;

        LoginResponse response = httpClient.postNoAuth(loginUrl + "/api/token/Refresh", request, LoginResponse.class);

        if (response != null && response.jwt != null) {
            jwt = response.jwt;
            jwtExpiration = response.jwtExpiration;
            refreshToken = response.jwtRefreshToken;
            refreshTokenExpiration = response.jwtRefreshTokenExpiration;
        } else {
            // Only a null or JWT-less body falls back to login here; an HTTP error status makes
            // postNoAuth throw, and that exception propagates instead.
            login();
        }
    }
}
