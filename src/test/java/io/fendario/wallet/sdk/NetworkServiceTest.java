/*
 * Tests the SDK network service's retries and error handling against a JDK HttpServer on a free
 * local port. serve answers /backup with 200 and /primary with the given codes. send issues a GET
 * with a primary endpoint, a backup endpoint and a retry delay, and waits up to ten seconds for
 * the response. A third test checks that a 403 on logout carries the server's error and clears the
 * stored tokens.
 */
package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AccessTokensResponse;
import io.fendario.wallet.sdk.network.HttpRequest;
import io.fendario.wallet.sdk.network.HttpResponse;
import io.fendario.wallet.sdk.network.NetworkService;
import io.fendario.wallet.sdk.network.ServerErrorException;
import io.fendario.wallet.sdk.network.services.AuthLogoutService;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetworkServiceTest extends SdkTestBase {

    /** Answers each path with its codes in turn (the last one repeats) and records the calls. */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private String serve(int[] primaryCodes) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(path + "#" + exchange.getRequestHeaders().getFirst("OV-Attempt-Number"));
            long primaryCalls = calls.stream().filter(c -> c.startsWith("/primary")).count();
            // The count includes this call, since it was recorded first. For example, with {429,
            // 200} the first call gets 429, the second 200, and a third is capped at the array
            // length and gets 200 again.
            int code = path.equals("/backup") ? 200 : primaryCodes[(int) Math.min(primaryCalls, primaryCodes.length) - 1];
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private HttpResponse send(String base, long retryDelayMillis) throws Exception {
        NetworkService network = VesselSdkImpl.getInstance(app).getNetworkService();
        return network.sendRequest(HttpRequest.builder(HttpRequest.METHOD_GET)
                .endpoint(base + "/primary")
                .backupEndpoint(base + "/backup")
                .retryDelayMillis(retryDelayMillis)
                .build()).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void serverErrorsAreRetriedWithTheLastTryOnTheBackupEndpoint() throws Exception {
        // Every primary call gets 503. The attempts are numbered 0, 1 and 2 in the
        // OV-Attempt-Number header, and the third goes to the backup, which answers 200.
        HttpResponse response = send(serve(new int[] {503}), 20);
        assertEquals(200, response.getCode());
        assertEquals(List.of("/primary#0", "/primary#1", "/backup#2"), calls);
    }

    @Test
    public void tooManyRequestsWaitsTwiceAsLong() throws Exception {
        long start = System.currentTimeMillis();
        // One 429 and then 200. With a 300 ms retry delay, the test expects at least 600 ms to
        // pass, twice the delay.
        HttpResponse response = send(serve(new int[] {429, 200}), 300);
        assertTrue(System.currentTimeMillis() - start >= 600);
        assertEquals(200, response.getCode());
        assertEquals(List.of("/primary#0", "/primary#1"), calls);
    }

    @Test
    public void forbiddenClearsTheLoginAndErrorsCarryTheServersError() throws Exception {
        VesselSdkImpl sdk = VesselSdkImpl.getInstance(app);
        AccessTokensResponse stored = AccessTokensResponse.fromJson(
                "{\"access_token\":{\"token\":\"a.e30=.s\",\"expires_at\":\"2099-01-01T00:00:00.000Z\"},"
                        + "\"refresh_token\":{\"token\":\"r\",\"expires_at\":\"2099-01-01T00:00:00.000Z\"}}");
        sdk.getAccessTokenManager().storeAccessTokens("user-1", stored).get();
        assertFalse(storage().getAll().isEmpty());

        // The test expects this logout to fail with a ServerErrorException carrying 403 and the
        // server's error text, and the 403 to empty the stored tokens.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> new AuthLogoutService(sdk).logout(stored.getAccessToken()).get());
        ServerErrorException error = (ServerErrorException) e.getCause();
        assertEquals(403, error.getResponseCode());
        assertEquals("Not logged in", error.getErrorObject().getError());
        assertTrue(storage().getAll().isEmpty());
    }
}
