/*
 * Builds the base URL for each backend API from the SDK environment, read on every call so a
 * changed environment applies to the next lookup. Each getter supplies a fixed subdomain prefix
 * that is combined with the environment's host suffix.
 */
package io.fendario.wallet.sdk.impl;

import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.VesselSdk;

public class ApiUrls {
    /** When set (e.g. http://127.0.0.1:8080), the base of every API URL instead of the built host. */
    public static final String API_URL_PROPERTY = "vessel.sdk.api_url";
    private final VesselSdk sdk;

    ApiUrls(VesselSdk sdk) {
        this.sdk = sdk;
    }

    private String getUrlWithEnvironment(String subdomain) {
        // The system property overrides the environment and is returned as-is, so every getter
        // then yields the same base URL whatever its subdomain.
        String apiUrl = System.getProperty(API_URL_PROPERTY);
        if (apiUrl != null) {
            return apiUrl;
        }
        VesselEnvironment environment = sdk.getEnvironment();
        if (environment == VesselEnvironment.DEVELOPMENT) {
            return "https://" + subdomain + ".dev.fendario.io";
        } else if (environment == VesselEnvironment.STAGING) {
            return "https://" + subdomain + ".stage.fendario.io";
        } else if (environment == VesselEnvironment.PRODUCTION) {
            return "https://" + subdomain + ".fendario.io";
        }
        // Any environment other than the three handled values, including null, ends here.
        throw new RuntimeException("Programming error: unknown environment: " + environment);
    }

    public String getPaymentsApi() {
        return getUrlWithEnvironment("payments.wallet");
    }

    public String getPortalApi() {
        return getUrlWithEnvironment("portal");
    }

    public String getTransactionsApi() {
        return getUrlWithEnvironment("transactions.wallet");
    }

    public String getUserApi() {
        return getUrlWithEnvironment("users.wallet");
    }
}
