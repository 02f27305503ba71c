/*
 * Immutable error payload with an error code and an optional detail, created through a builder or
 * read from JSON. toString renders both fields for logging.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorObject {
    private final String error;
    private final String detail;

    private ErrorObject(Builder builder) {
        this.error = builder.error;
        this.detail = builder.detail;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * getString throws JSONException if "error" is missing, whereas optString falls back to an
     * empty string for a missing "detail", so only error is required.
     */
    public static ErrorObject fromJson(JSONObject json) throws JSONException {
        return ErrorObject.builder()
                .error(json.getString("error"))
                .detail(json.optString("detail"))
                .build();
    }

    public String getDetail() {
        return detail;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "ErrorObject{" +
                "error='" + error + '\'' +
                ", detail='" + detail + '\'' +
                '}';
    }

    /**
     * Builder fields default to null. build passes the builder to the private constructor, which
     * copies both values.
     */
    public static class Builder {
        private String error;
        private String detail;

        public ErrorObject build() {
            return new ErrorObject(this);
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder error(String error) {
            this.error = error;
            return this;
        }
    }
}
