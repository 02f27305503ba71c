/*
 * Pairs an install receipt with its signature and serializes them into a JSON object under
 * "installReceipt" and "installReceiptSignature". Instances come either from the public
 * constructor or from the builder, and VerifyConnectRequest embeds the result of toJson.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallVerificationObject {
    private final String installReceipt;
    private final String installReceiptSignature;

    public InstallVerificationObject(String installReceipt, String installReceiptSignature) {
        this.installReceipt = installReceipt;
        this.installReceiptSignature = installReceiptSignature;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getInstallReceipt() {
        return installReceipt;
    }

    public String getInstallReceiptSignature() {
        return installReceiptSignature;
    }

    /**
     * In org.json, put with a null value removes the key, so an unset receipt or signature is
     * absent from the output rather than written as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("installReceipt", this.getInstallReceipt());
        json.put("installReceiptSignature", this.getInstallReceiptSignature());
        return json;
    }

    /**
     * build passes both fields to the public constructor, and unset fields stay null.
     */
    public static class Builder {
        private String installReceipt;
        private String installReceiptSignature;

        public InstallVerificationObject build() {
            return new InstallVerificationObject(installReceipt, installReceiptSignature);
        }

        public Builder installReceipt(String installReceipt) {
            this.installReceipt = installReceipt;
            return this;
        }

        public Builder installReceiptSignature(String installReceiptSignature) {
            this.installReceiptSignature = installReceiptSignature;
            return this;
        }
    }
}
