/*
 * Picks one of two fixed sets of client id, client secret and source code when it is built, and
 * holds them in final public fields. isConfigured reports whether all three are non-empty.
 */
package com.norteto.dask.cloud2ecr.EftPos;

/**
 * Viva Wallet ISV credentials, demo or production.
 */
public class VivaISVCredentials {
    
    // Demo credentials
    private static final String DEMO_CLIENT_ID = "YOUR_DEMO_CLIENT_ID";
    private static final String DEMO_CLIENT_SECRET = "YOUR_DEMO_CLIENT_SECRET";
    private static final String DEMO_SOURCE_CODE = "YOUR_DEMO_SOURCE_CODE";
    
    // Production credentials (not configured)
    private static final String PROD_CLIENT_ID = "";
    private static final String PROD_CLIENT_SECRET = "";
    private static final String PROD_SOURCE_CODE = "";

    public final String ClientId;
    public final String ClientSecret;
    public final String SourceCode;

    /**
     * The choice is made once. The fields are final, so switching between demo and production
     * means creating a new instance.
     */
    public VivaISVCredentials(boolean isDemo) {
        if (isDemo) {
            this.ClientId = DEMO_CLIENT_ID;
            this.ClientSecret = DEMO_CLIENT_SECRET;
            this.SourceCode = DEMO_SOURCE_CODE;
        } else {
            this.ClientId = PROD_CLIENT_ID;
            this.ClientSecret = PROD_CLIENT_SECRET;
            this.SourceCode = PROD_SOURCE_CODE;
        }
    }

    /** Returns true if credentials are configured (not empty). */
    public boolean isConfigured() {
        // Short-circuit && means one empty value is enough to return false. A null value would
        // throw instead, but the constructor assigns only constants.
        return !ClientId.isEmpty() && !ClientSecret.isEmpty() && !SourceCode.isEmpty();
    }
}
