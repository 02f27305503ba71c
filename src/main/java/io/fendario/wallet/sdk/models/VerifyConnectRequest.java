/*
 * Builds the JSON body for a connect verification: the package name, a fixed "ANDROID" platform,
 * the nested install verification object and the cuid value. Fields are set through a builder and
 * read only by toJsonString.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyConnectRequest {
    private final String packageName;
    private final InstallVerificationObject installVerification;
    private final String cuid;

    private VerifyConnectRequest(Builder builder) {
        // The builder's source value becomes packageName, so source(...) sets the "packageName"
        // member.
        this.packageName = builder.source;
        this.installVerification = builder.installVerification;
        this.cuid = builder.cuid;
    }

    public static Builder builder() {
        return new Builder();
    }

    private String getCuid() {
        return cuid;
    }

    private InstallVerificationObject getInstallVerification() {
        return installVerification;
    }

    private String getPackageName() {
        return packageName;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("packageName", this.getPackageName());
            json.put("platform", "ANDROID");
            // The install verification must be set before serializing, since toJson is called on
            // it directly. A null value fails here with a NullPointerException, which the
            // JSONException handler does not catch.
            json.put("installVerification", this.getInstallVerification().toJson());
            // A null cuid or package name removes its key, so those members are omitted instead of
            // sent as null.
            json.put("cuid", this.getCuid());
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Unable to create JSON ConnectTransactionRequest", e);
        }
    }

    public static class Builder {
        private String source;
        private InstallVerificationObject installVerification;
        private String cuid;

        public VerifyConnectRequest build() {
            return new VerifyConnectRequest(this);
        }

        public Builder cuid(String cuid) {
            this.cuid = cuid;
            return this;
        }

        public Builder installVerification(InstallVerificationObject installVerification) {
            this.installVerification = installVerification;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }
    }
}
