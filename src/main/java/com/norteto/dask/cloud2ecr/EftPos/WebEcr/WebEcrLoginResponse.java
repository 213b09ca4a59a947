package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reply of the token endpoint. The access token is a JWT whose "exp" claim (seconds) tells when it
 * expires; a token that cannot be read counts as expired, so a new login is made.
 */
public class WebEcrLoginResponse
{
    public String access;

    public boolean isAccessExpired()
    {
        try
        {
            String payload = access.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
            return claims.getLong("exp") * 1000 <= System.currentTimeMillis();
        }
        catch (Exception e)
        {
            return true;
        }
    }
}
