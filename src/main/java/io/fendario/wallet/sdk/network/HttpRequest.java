/*
 * Holds one HTTP call in final fields: method, endpoint, optional backup endpoint, headers, query
 * map, body and retry settings, all built through the nested Builder. NetworkService turns it into
 * an HttpURLConnection. When it retries, it calls toBuilder() to copy the request with a higher
 * attempt number, possibly the backup endpoint and a new delay, so each attempt is a separate
 * instance. getAttemptsLeft() decides whether that loop continues. The builder's maps are handed
 * over by reference, so a built request and its builder share them.
 */
package io.fendario.wallet.sdk.network;

import io.fendario.wallet.sdk.models.TokenObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Represents an HTTP request.
 */
public class HttpRequest {

    /** Supported HTTP methods */
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    /** Endpoint to request */
    private final String endpoint;
    /** Backup Endpoint to request */
    private final String backupEndpoint;
    /** Http method, such as GET or POST */
    private final String httpMethod;
    /** Headers */
    private final Map<String,String> httpHeaders;
    /** Query string */
    private final Map<String,String> queryParameters;
    /** HTTP body */
    private final String body;

    /** Total allowed attempts */
    private final int attemptsTotal;
    /** Attempt number (starting at 0) */
    private final int attemptNumber;
    /** Timeout */
    private final long timeoutMillis;
    /** Delay on retry */
    private final long retryDelayMillis;

    /**
     * Create an HTTP request.
     */
    protected HttpRequest(Builder builder) {
        endpoint = builder.endpoint;
        httpMethod = builder.httpMethod;
        // Both maps are the builder's own instances, not copies, so a header() call on the same
        // builder after build() also changes this request.
        queryParameters = builder.queryParameters;
        httpHeaders = builder.httpHeaders;
        body = builder.body;

        backupEndpoint = builder.backupEndpoint;
        attemptsTotal = builder.attemptsTotal;
        attemptNumber = builder.attemptNumber;
        timeoutMillis = builder.timeoutMillis;
        retryDelayMillis = builder.retryDelayMillis;
    }

    /** Create a builder for the specific supported method */
    public static HttpRequest.Builder builder(String httpMethod) {
        // The method string is not checked here; NetworkService rejects a null method only when
        // the request is sent.
        return new HttpRequest.Builder(httpMethod);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        else if (!(other instanceof HttpRequest)) return false;

        // attemptNumber is not compared, and hashCode leaves it out too, so the two stay
        // consistent.
        HttpRequest that = (HttpRequest) other;
        if (!Objects.equals(this.endpoint, that.endpoint)) return false;
        if (!Objects.equals(this.queryParameters, that.queryParameters)) return false;
        if (!Objects.equals(this.httpHeaders, that.httpHeaders)) return false;
        if (!Objects.equals(this.backupEndpoint, that.backupEndpoint)) return false;
        if (!Objects.equals(this.httpMethod, that.httpMethod)) return false;
        if (!Objects.equals(this.body, that.body)) return false;
        if (this.attemptsTotal != that.attemptsTotal) return false;
        if (this.timeoutMillis != that.timeoutMillis) return false;
        if (this.retryDelayMillis != that.retryDelayMillis) return false;
        return true;
    }

    public int getAttemptNumber() {
        return attemptNumber;
    }

    public int getAttemptsLeft() {
        // NetworkService retries while this is above zero. With the defaults, attempt 0 has 2
        // left, its retry (attempt 1) has 1 left, and the next retry (attempt 2) has 0 left and
        // completes with whatever response it gets. A number above the total gives a negative
        // value, which is treated like zero.
        return attemptsTotal - attemptNumber;
    }

    public int getAttemptsTotal() {
        return attemptsTotal;
    }

    public String getBackupEndpoint() {
        return backupEndpoint;
    }

    public String getBody() {
        return body;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Map<String,String> getHttpHeaders() {
        return httpHeaders;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String,String> getQueryParameters() {
        return queryParameters;
    }

    public long getRetryDelayMillis() {
        return retryDelayMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public int hashCode() {
        // The timeout and delay are cast to int, which keeps only their low 32 bits.
        int hash = 0;
        hash = hash + (endpoint != null ? endpoint.hashCode() : 0);
        hash = hash*31 + (backupEndpoint != null ? backupEndpoint.hashCode() : 0);
        hash = hash*31 + (httpMethod != null ? httpMethod.hashCode() : 0);
        hash = hash*31 + attemptsTotal;
        hash = hash*31 + (int) timeoutMillis;
        hash = hash*31 + (int) retryDelayMillis;

        // A null map or body adds no term at all, so it also skips that step's multiplication by
        // 31.
        if (queryParameters != null) hash = hash*31 + queryParameters.hashCode();
        if (httpHeaders != null) hash = hash*31 + httpHeaders.hashCode();
        if (body != null) {
            // hash the body with its characters sorted
            char[] bodyCharacters = body.toCharArray();
            // Sorting makes bodies that are permutations of each other, such as "ab" and "ba",
            // hash alike. Equal bodies still sort to the same string, so hashCode stays consistent
            // with equals.
            Arrays.sort(bodyCharacters);
            hash = hash*31 + new String(bodyCharacters).hashCode();
        }
        return hash;
    }

    public Builder toBuilder() {
        // Copies every field, attemptNumber included, into a new Builder. The private copy
        // constructor decides which maps are shared.
        return new Builder(this);
    }

    @Override
    public String toString() {
        // The query parameters and the attempt number are left out of this text.
        return "HttpRequest {" +
                "endpoint=" + endpoint +
                ", backupEndpoint=" + backupEndpoint +
                ", httpMethod=" + httpMethod +
                ", httpHeaders=" + httpHeaders +
                ", body=" + body +
                ", attemptsTotal=" + attemptsTotal +
                ", timeoutMillis=" + timeoutMillis +
                ", retryDelayMillis=" + retryDelayMillis +
                "}";
    }

    /**
     * Builder for constructing an {@link HttpRequest}
     */
    public static class Builder {

        /**
         * The method is fixed when the builder is created, and toBuilder() carries it over, so a
         * copy cannot change the method.
         */
        final String httpMethod;
        String endpoint, backupEndpoint, body;
        /**
         * Both maps start empty, so the header map is never null unless replaced. The copy
         * constructor relies on this when it copies headers.
         */
        Map<String, String> queryParameters = new HashMap<>();
        Map<String, String> httpHeaders = new HashMap<>();

        /**
         * Defaults are 2 total attempts, a first attempt numbered 0, a 10 000 ms timeout and 5 000
         * ms between retries.
         */
        int attemptsTotal = 2;
        int attemptNumber = 0;
        long timeoutMillis = TimeUnit.SECONDS.toMillis(10);
        long retryDelayMillis = TimeUnit.SECONDS.toMillis(5);

        /**
         * The headers are copied, so header() or authToken() on this builder leaves the source
         * request's headers as they are. The query map is shared, as queryParameters() replaces it.
         */
        private Builder(HttpRequest source) {
            if (source == null) {
                throw new IllegalArgumentException("No source specified");
            }

            httpMethod = source.httpMethod;
            endpoint = source.endpoint;
            backupEndpoint = source.backupEndpoint;
            queryParameters = source.queryParameters;
            httpHeaders = new HashMap<>(source.httpHeaders);
            body = source.body;

            attemptsTotal = source.attemptsTotal;
            attemptNumber = source.attemptNumber;
            timeoutMillis = source.timeoutMillis;
            retryDelayMillis = source.retryDelayMillis;
        }

        private Builder(String httpMethod) {
            this.httpMethod = httpMethod;
        }

        public Builder attemptNumber(int attemptNumber) {
            // No bounds are enforced here; NetworkService sets this to the previous number plus
            // one on each retry.
            this.attemptNumber = attemptNumber;
            return this;
        }

        public Builder attemptsTotal(int attemptsTotal) {
            this.attemptsTotal = attemptsTotal;
            return this;
        }

        public Builder authToken(TokenObject accessToken) {
            // When isValid() is false, the builder comes back unchanged and any earlier
            // Authorization header stays. A null token throws NullPointerException.
            if (accessToken.isValid()) {
                httpHeaders.put("Authorization", "Bearer " + accessToken.getToken());
            }
            return this;
        }

        public Builder backupEndpoint(String endpoint) {
            // NetworkService switches to this endpoint only for the retry built while one attempt
            // is left, and only if StringUtils.isValidString accepts it.
            this.backupEndpoint = endpoint;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            // Each call creates a new request that shares this builder's maps.
            return new HttpRequest(this);
        }

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder header(String name, String value) {
            // A repeated name replaces the earlier value. NetworkService sets OV-Attempt-Number
            // and Accept-Language after these headers, so same-named entries here are overridden.
            httpHeaders.put(name, value);
            return this;
        }

        public Builder queryParameters(Map<String,String> queryParameters) {
            // Replaces the whole map instead of merging into it, and keeps the caller's map by
            // reference.
            this.queryParameters = queryParameters;
            return this;
        }

        public Builder retryDelayMillis(long retryDelayMillis) {
            // On a 429 response NetworkService doubles this value and stores it in the retry copy.
            // With the default, waits after successive 429s are 10 000 ms, then 20 000 ms.
            this.retryDelayMillis = retryDelayMillis;
            return this;
        }

        public Builder timeoutMillis(long timeoutMillis) {
            // NetworkService casts this to int and uses it for both the connect and read timeouts
            // of every attempt.
            this.timeoutMillis = timeoutMillis;
            return this;
        }
    }
}
