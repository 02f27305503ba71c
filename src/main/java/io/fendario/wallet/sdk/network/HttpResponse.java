/*
 * Carries the status code, the first-value header map and the body that NetworkService reads from
 * a connection. It is assembled through a Builder and read back through getters, and the header
 * map is wrapped read-only at build time.
 */
package io.fendario.wallet.sdk.network;

import java.util.Collections;
import java.util.Map;

/**
 * Represents an HTTP response.
 */
public class HttpResponse {

    private final int code;
    private final Map<String,String> httpHeaders;
    private final String body;

    private HttpResponse(Builder builder) {
        code = builder.code;
        // httpHeaders() must be called before build(), because Collections.unmodifiableMap throws
        // NullPointerException on null. The wrapper is a view, so later edits to the passed map
        // still show through.
        httpHeaders = Collections.unmodifiableMap(builder.httpHeaders);
        body = builder.body;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public Map<String,String> getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Builder for constructing an {@link HttpResponse}
     */
    public static class Builder {

        private int code;
        private Map<String,String> httpHeaders;
        private String body;

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder httpHeaders(Map<String,String> httpHeaders) {
            this.httpHeaders = httpHeaders;
            return this;
        }
    }
}
