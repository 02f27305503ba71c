package io.fendario.wallet.sdk.impl;

import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.VesselSdk;

public class ApiUrls {
    private final VesselSdk sdk;

    ApiUrls(VesselSdk sdk) {
        this.sdk = sdk;
    }

    private String getUrlWithEnvironment(String subdomain) {
        VesselEnvironment environment = sdk.getEnvironment();
        if (environment == VesselEnvironment.DEVELOPMENT) {
            return "https://" + subdomain + ".dev.fendario.io";
        } else if (environment == VesselEnvironment.STAGING) {
            return "https://" + subdomain + ".stage.fendario.io";
        } else if (environment == VesselEnvironment.PRODUCTION) {
            return "https://" + subdomain + ".fendario.io";
        }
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
