/*
 * Login body with email, password and subscription key, filled from Settings by
 * ParochosAuthService.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class LoginRequest {
    public String email;
    public String password;
    public String subscriptionKey;

    public LoginRequest()
    {
        email = null;
        password = null;
        subscriptionKey = null;
    }
}
