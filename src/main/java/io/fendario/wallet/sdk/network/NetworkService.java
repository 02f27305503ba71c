package io.fendario.wallet.sdk.network;

import android.content.Context;

import androidx.core.os.LocaleListCompat;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manager for performing HTTP related requests on behalf of the SDK.
 */
public class NetworkService {

    /** TAG for log messages */
    private static final String TAG = "NetworkManager";

    /** Header for the current attempt number */
    private final static String HEADER_ATTEMPT_NUMBER = "OV-Attempt-Number";
    /** Header for the preferred accepted language */
    private final static String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    /** Executor used for background work */
    private final static ScheduledExecutorService requestExecutor =
            Executors.newScheduledThreadPool(5, runnable -> new Thread(runnable, "Vessel-SDK-Network"));

    /** Reference to the SDK parent */
    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final Context context;

    /**
     * Create a new net manager instance.
     */
    public NetworkService(VesselSdkImpl sdk) {
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }

        this.sdk = sdk;
        logger = sdk.getLogger();
        context = sdk.getContext();
    }

    /**
     * Create a URL connection based on the request and destination URL.
     *
     * @param urlString Destination URL
     * @param request Initiating request
     * @return The created URL connection
     * @throws IOException On creation failure
     */
    private HttpURLConnection createUrlConnection(String urlString, HttpRequest request) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        urlConnection.setRequestMethod(request.getHttpMethod());
        // The one timeout applies both to connecting and to each read, so a whole attempt can run
        // longer than timeoutMillis. The int cast truncates values above Integer.MAX_VALUE.
        urlConnection.setConnectTimeout((int) request.getTimeoutMillis());
        urlConnection.setReadTimeout((int) request.getTimeoutMillis());
        urlConnection.setDefaultUseCaches(false);
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setUseCaches(false);
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setDoInput(true);

        // set headers
        if (request.getHttpHeaders() != null) {
            for (Map.Entry<String, String> headerEntry : request.getHttpHeaders().entrySet()) {
                // Caller headers go first so that the attempt number and Accept-Language set below
                // replace any caller value with the same name.
                urlConnection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        // set additional headers as needed
        urlConnection.setRequestProperty(HEADER_ATTEMPT_NUMBER, String.valueOf(request.getAttemptNumber()));
        urlConnection.setRequestProperty(HEADER_ACCEPT_LANGUAGE, loadAcceptLanguages());

        return urlConnection;
    }

    /**
     * Load the supported locales of the device as a string.
     */
    private String loadAcceptLanguages() {
        // An empty locale list gives an empty header value.
        StringBuilder languages = new StringBuilder();
        LocaleListCompat locales = LocaleListCompat.getAdjustedDefault();
        int size = locales.size();
        // Weights, counted in tenths, start at (size+1)/10 but at most 1 and drop by 0.1 each,
        // down to 0.1. Example: three locales give q=0.4, 0.3 and 0.2.
        int languagePreference = Math.min(size + 1, 10);
        for (int i = 0; i < size; ++i) {
            if (i > 0){
                languages.append(",");
            }
            languages.append(locales.get(i).toLanguageTag());

            // only add preference if there are multiple languages
            if (size > 1) {
                languages.append(";q=").append(languagePreference / 10.0);
                languagePreference = Math.max(languagePreference - 1, 1);
            }
        }

        return languages.toString();
    }

    /**
     * Log an error during the request attempt.
     *
     * @param httpMethod Attempt method
     * @param endpoint Attempt endpoint
     * @param responseCode HTTP response code
     * @param startTime Request start time
     * @param throwable Error thrown
     */
    private void logError(String httpMethod, String endpoint, int responseCode, long startTime, Throwable throwable) {
        // log error
        logger.e(TAG, "Failed " + httpMethod + " returned " + responseCode + " in " +
                        (System.currentTimeMillis() - startTime) / 1000F + " s to " +
                        toDescription(endpoint), throwable);
    }

    /**
     * Log a successful request response.
     *
     * @param httpMethod Attempt method
     * @param endpoint Attempt endpoint
     * @param responseCode HTTP response code
     * @param startTime Request start time
     */
    private void logSuccess(String httpMethod, String endpoint, int responseCode, long startTime) {
        // log success
        logger.i(TAG, "Successful " + httpMethod + " returned " + responseCode + " in " +
                        (System.currentTimeMillis() - startTime) / 1000F + " s to " +
                        toDescription(endpoint));
    }

    /**
     * Read a URL connection and turn into a string.
     *
     * @param stream Incoming network stream
     * @return Stringified network response
     * @throws IOException Trouble reading the stream
     */
    private static String readStream(InputStream stream) throws IOException {
        // A null stream, such as an error response with no body, gives a null body.
        if (stream == null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int r;
        byte[] buffer = new byte[16384];
        // read blocks until data arrives, so with this buffer the loop ends on -1 at end of
        // stream. The whole body is held in memory before decoding.
        while ((r = stream.read(buffer)) > 0) {
            baos.write(buffer, 0, r);
        }

        return baos.toString("UTF-8");
    }

    /**
     * Execute the given HTTP request synchronously.
     *
     * @param request Initiating HTTP request.
     * @return HTTP response
     * @throws NetworkException Trouble executing HTTP request
     */
    private HttpResponse sendRequestSync(HttpRequest request) throws NetworkException {
        String endpoint = request.getEndpoint();
        String httpMethod = request.getHttpMethod();

        // These checks run before the try block, so they throw IllegalArgumentException rather
        // than NetworkException.
        if (endpoint == null) {
            throw new IllegalArgumentException("No endpoint specified");
        }

        if (httpMethod == null) {
            throw new IllegalArgumentException("No method specified");
        }

        // don't do network call if not http
        if (!endpoint.toLowerCase().startsWith("http")) {
            Logger.userError(TAG, "Requested postback submission to non HTTP endpoint " + endpoint + "; skipping...");
            throw new NetworkException(-1, "Non-Http endpoint", request);
        }

        // build url connection
        String urlString = StringUtils.appendQueryParameters(endpoint, request.getQueryParameters(), false);
        long startTime = System.currentTimeMillis();
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        // The code stays 0 if the failure happens before a response code is read, and the
        // NetworkException then carries 0.
        int responseCode = 0; // default response code
        try {
            // log request
            logger.i(TAG, "Sending " + httpMethod + " request to id=#" + endpoint.hashCode() + " \"" + endpoint + "\"...");
            urlConnection = createUrlConnection(urlString, request);

            // write body if necessary
            if (request.getBody() != null) {
                String bodyString = request.getBody();
                logger.d(TAG, "Request to " + toDescription(endpoint) + " is " + bodyString);
                // This is set after the caller's headers, so it replaces any Content-Type they
                // gave.
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setDoOutput(true);
                // The fixed length must equal the UTF-8 byte count, not the char count. For
                // example, "é" is one char but two bytes, and a mismatch fails the write.
                urlConnection.setFixedLengthStreamingMode(bodyString.getBytes(StandardCharsets.UTF_8).length);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
                out.print(bodyString);
                // Closing flushes the writer and completes the fixed-length body, which must
                // happen before the response code is read.
                out.close();
            }

            // query response code
            responseCode = urlConnection.getResponseCode();

            // check if network error
            if (responseCode <= 0) {
                // getResponseCode returns -1 when the reply is not valid HTTP.
                logError(httpMethod, endpoint, responseCode, startTime, null);
                // This is thrown inside the try, so the catch below logs it again and wraps it as
                // the cause of a new NetworkException.
                throw new NetworkException(responseCode, "Invalid response code", request);
            }

            // check if error response
            boolean success = (responseCode >= 200) && (responseCode < 400);
            // 3xx counts as success here, since redirects are followed. Error codes are read from
            // getErrorStream, because getInputStream throws for them.
            if (!success) {
                logError(httpMethod, endpoint, responseCode, startTime, null);
                is = urlConnection.getErrorStream();
            } else {
                // success response
                logSuccess(httpMethod, endpoint, responseCode, startTime);
                is = urlConnection.getInputStream();
            }

            // load body and headers
            String body = readStream(is);
            // Only successful bodies are logged in full.
            if (success) {
                logger.logLargeMessage(TAG, body);
            }

            // create response
            return HttpResponse.builder()
                    .code(responseCode)
                    .httpHeaders(toHeaderMap(urlConnection.getHeaderFields()))
                    .body(body)
                    .build();
        } catch (Throwable throwable) {
            logError(httpMethod, endpoint, responseCode, startTime, throwable);
            // Every thrown failure, including timeouts and I/O errors, leaves as NetworkException
            // carrying the last known code. run() does not retry these.
            throw new NetworkException(responseCode, throwable.getMessage(), request, throwable);
        } finally {
            // Close and disconnect errors are swallowed so they cannot replace the returned
            // response or the thrown exception.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable ignored) { }
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Helper read description for logging.
     */
    private String toDescription(String endpoint) {
        // The hash matches the id=# in the "Sending" log line, which ties together the log lines
        // for one endpoint.
        return "#" + endpoint.hashCode() + " \"" + StringUtils.getHostAndPath(endpoint) + "\"";
    }

    /**
     * Turn header fields into a map holding the first value of each header.
     *
     * @param headerFields Header field map
     * @return Single-value header map
     */
    private static Map<String,String> toHeaderMap(Map<String,List<String>> headerFields) {
        Map<String,String> headerMap = new HashMap<String,String>();
        if (headerFields != null) {
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                if (header.getValue() != null && !header.getValue().isEmpty()) {
                    // Only the first value of a repeated header is kept. HttpURLConnection lists
                    // the status line under a null key, which HashMap accepts.
                    headerMap.put(header.getKey(), header.getValue().get(0));
                }
            }
        }
        return headerMap;
    }

    /**
     * Send an HTTP request.
     *
     * @param request HTTP request
     * @return The HTTP response in a future
     */
    public CompletableFuture<HttpResponse> sendRequest(HttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("No request specified");
        }

        CompletableFuture<HttpResponse> future = new CompletableFuture<HttpResponse>();
        // The pool is static and shared by every instance, so at most five requests run at once,
        // and retries are scheduled on it too.
        requestExecutor.execute(new SendRequestTask(request, future));

        return future;
    }

    /**
     * Completes with the given response, or exceptionally if it has a non-2xx code.
     *
     * @param response HTTP response
     * @return Either the original response or an exceptional completion
     */
    public CompletableFuture<HttpResponse> throwOnBadResponse(HttpResponse response) {
        // With no executor given, this runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            int responseCode = response.getCode();

            // check for authorization response code
            if (responseCode == 403) {
                // A 403 clears the login state and then still fails below as non-2xx.
                logger.e(TAG, "Got 403 response: resetting login information");
                sdk.getAccessTokenManager().clearAuthenticatedState();
            }

            // if non-2xx response code
            if (responseCode < 200 || responseCode >= 300) {
                // 3xx responses, which counted as success when sent, fail here.
                logger.e(TAG, "Got non-2xx response: " + response.getBody());
                throw ServerErrorException.create(response, context);
            }
            return response;
        });
    }

    /**
     * Task for performing an HTTP request.
     */
    private class SendRequestTask implements Runnable {

        private final HttpRequest request;
        private final CompletableFuture<HttpResponse> future;

        public SendRequestTask(HttpRequest request, CompletableFuture<HttpResponse> future) {
            this.request = request;
            this.future = future;
        }

        /**
         * Create the endpoint for the request based on how many attempts remain.
         * @param request HTTP request
         * @return The correct endpoint
         */
        private String createRetryEndpoint(HttpRequest request) {
            // With the default total of 2, attempts 0 and 1 go to the main endpoint. Attempt 1 has
            // one attempt left, so its retry (attempt 2) goes to the backup, and attempt 2
            // completes with whatever it gets.
            if (request.getAttemptsLeft() == 1
                    && StringUtils.isValidString(request.getBackupEndpoint())) {
                return request.getBackupEndpoint();
            }
            return request.getEndpoint();
        }

        /**
         * Resubmits the current request for another attempt.
         *
         * @param request Initiating request
         * @param delayMillis Delay to retry
         */
        private void retryIn(HttpRequest request, long delayMillis) {
            // The retry keeps the delay it waited, so repeated 429s compound: 10000 ms, then 20000
            // ms with the default. Later non-429 retries reuse the grown delay.
            HttpRequest retryRequest = request.toBuilder()
                    .endpoint(createRetryEndpoint(request))
                    .attemptNumber(request.getAttemptNumber() + 1)
                    .retryDelayMillis(delayMillis)
                    .build();

            // The same future is passed on, so the caller only sees the outcome of the last
            // attempt.
            requestExecutor.schedule(
                    new SendRequestTask(retryRequest, future), delayMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            HttpResponse response;
            try {
                response = sendRequestSync(request);
                int responseCode = response.getCode();

                // Any 4xx other than 429 completes normally, not exceptionally, and
                // throwOnBadResponse turns it into an error. 1xx and 5xx are retried.
                if (request.getAttemptsLeft() > 0) {
                    // complete on 2xx-4xx responses, retrying with a doubled delay on 429
                    if (responseCode >= 200 && responseCode < 500) {
                        if (responseCode == 429) {
                            retryIn(request, request.getRetryDelayMillis()*2);
                        } else {
                            future.complete(response);
                        }
                    }

                    // retry on any other responses
                    else {
                        retryIn(request, request.getRetryDelayMillis());
                    }
                } else {
                    // With no attempts left, the future completes with whatever arrived, including
                    // 429 and 5xx.
                    future.complete(response);
                }
            } catch (NetworkException e) {
                // Thrown failures end the request at once; only received responses are retried.
                future.completeExceptionally(e);
            }
        }
    }
}
