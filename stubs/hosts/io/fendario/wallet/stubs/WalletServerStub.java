/*
 * Stand-in for the wallet's servers (the portal API and the users API), for the tests and the
 * example: the SDK reaches it through the vessel.sdk.api_url setting. It serves exactly the calls
 * the SDK's services make, plus the one call the wallet app makes when its user answers a connect
 * transaction. Every reply is computed from what it was sent and what it holds.
 */
package io.fendario.wallet.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Keeps all state in memory and handles one request at a time, because handle is synchronized. A
 * verify call for a registered package creates a PENDING transaction. The wallet answer then
 * either marks that transaction CANCELED or issues a session, which holds an HMAC-signed access
 * token and a random refresh token. After that, login returns the session's current token pair, or
 * else the transaction's status. Token info and refresh find a session by an unexpired refresh
 * token. Disconnect and logout need an unexpired bearer access token: disconnect drops every
 * session of that user, while logout drops only that one. Any exception while handling becomes a
 * 400, with its message as the error.
 */
public class WalletServerStub implements AutoCloseable {

    /** The path the wallet app posts its user's answer to: {transaction_id, approved, wallet_address}. */
    public static final String WALLET_ANSWER_PATH = "/v1/wallet/connect/answer";

    private static final long REFRESH_TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(30);

    private static class Transaction {
        final String cuid;
        String status = "PENDING";
        Session session;

        Transaction(String cuid) {
            this.cuid = cuid;
        }
    }

    private static class Session {
        final String cuid, walletAddress, userId;
        String accessToken, refreshToken;
        long accessExpiresAt, refreshExpiresAt;

        Session(String cuid, String walletAddress, String userId) {
            this.cuid = cuid;
            this.walletAddress = walletAddress;
            this.userId = userId;
        }
    }

    private final HttpServer server;
    private final Set<String> registeredApps;
    private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile long accessTokenLifetimeMillis = TimeUnit.HOURS.toMillis(2);

    /** Starts on 127.0.0.1 and a free port, serving connect transactions for the given apps. */
    public WalletServerStub(String... registeredPackageNames) throws IOException {
        registeredApps = new HashSet<>(java.util.Arrays.asList(registeredPackageNames));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL to give the SDK as vessel.sdk.api_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lifetime of the access tokens issued from now on; short ones make the SDK refresh. */
    public void setAccessTokenLifetime(long amount, TimeUnit unit) {
        accessTokenLifetimeMillis = unit.toMillis(amount);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        JSONObject reply;
        int code = 200;
        try {
            JSONObject body = readBody(exchange.getRequestBody());
            if ("POST".equals(method) && path.equals("/api/transaction/app/verify")) {
                if (!registeredApps.contains(body.optString("packageName"))) {
                    code = 404;
                    reply = error("App is not registered");
                } else {
                    String id = UUID.randomUUID().toString();
                    transactions.put(id, new Transaction(body.getString("cuid")));
                    reply = new JSONObject().put("response", id);
                }
            } else if ("POST".equals(method) && path.equals("/v1/auth/connect/login")) {
                Transaction tx = transactions.get(body.optString("transaction_id"));
                if (tx == null) {
                    reply = new JSONObject().put("status", "NOT_FOUND");
                } else if (tx.session != null) {
                    reply = tokenPair(tx.session).put("status", "SUCCESS");
                } else {
                    reply = new JSONObject().put("status", tx.status);
                }
            } else if ("POST".equals(method) && path.equals(WALLET_ANSWER_PATH)) {
                Transaction tx = transactions.get(body.optString("transaction_id"));
                if (tx == null || !"PENDING".equals(tx.status)) {
                    code = 404;
                    reply = error("No pending transaction");
                } else if (body.optBoolean("approved")) {
                    String wallet = body.getString("wallet_address");
                    tx.session = issue(new Session(tx.cuid, wallet,
                            userIds.computeIfAbsent(wallet, w -> UUID.randomUUID().toString())));
                    tx.status = "SUCCESS";
                    sessions.add(tx.session);
                    reply = new JSONObject();
                } else {
                    tx.status = "CANCELED";
                    reply = new JSONObject();
                }
            } else if ("GET".equals(method) && path.equals("/system/token_info")) {
                Session session = byRefreshToken(query(exchange, "token"));
                if (session == null) {
                    code = 401;
                    reply = error("Token is not active");
                } else {
                    reply = new JSONObject().put("active", true).put("sub", session.userId);
                }
            } else if ("POST".equals(method) && path.equals("/v1/auth/token/refresh")) {
                Session session = byRefreshToken(body.optString("refresh_token"));
                if (session == null) {
                    code = 401;
                    reply = error("Refresh token is not active");
                } else {
                    reply = tokenPair(issue(session));
                }
            } else if ("POST".equals(method)
                    && (path.equals("/v1/auth/disconnect") || path.equals("/v1/auth/logout"))) {
                Session session = byAccessToken(exchange.getRequestHeaders().getFirst("Authorization"));
                if (session == null) {
                    code = 403;
                    reply = error("Not logged in");
                } else {
                    if (path.equals("/v1/auth/disconnect")) {
                        sessions.removeIf(s -> s.userId.equals(session.userId));
                    } else {
                        sessions.remove(session);
                    }
                    reply = new JSONObject();
                }
            } else {
                code = 404;
                reply = error("No such call: " + method + " " + path);
            }
        } catch (Exception e) {
            code = 400;
            reply = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Session issue(Session session) throws Exception {
        long now = System.currentTimeMillis();
        session.accessExpiresAt = now + accessTokenLifetimeMillis;
        session.refreshExpiresAt = now + REFRESH_TOKEN_LIFETIME_MILLIS;
        JSONObject claims = new JSONObject()
                .put("u", session.cuid)
                .put("wa", session.walletAddress)
                .put("sub", session.userId)
                .put("exp", session.accessExpiresAt / 1000)
                .put("jti", UUID.randomUUID().toString());
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        session.accessToken = unsigned + "." + base64(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        session.refreshToken = UUID.randomUUID().toString();
        return session;
    }

    private Session byRefreshToken(String token) {
        for (Session s : sessions) {
            if (s.refreshToken.equals(token) && s.refreshExpiresAt > System.currentTimeMillis()) {
                return s;
            }
        }
        return null;
    }

    private Session byAccessToken(String authorization) {
        for (Session s : sessions) {
            if (("Bearer " + s.accessToken).equals(authorization)
                    && s.accessExpiresAt > System.currentTimeMillis()) {
                return s;
            }
        }
        return null;
    }

    private static JSONObject tokenPair(Session session) throws Exception {
        return new JSONObject()
                .put("access_token", token(session.accessToken, session.accessExpiresAt))
                .put("refresh_token", token(session.refreshToken, session.refreshExpiresAt));
    }

    /** expires_at in the SDK's one format (DateFormatProvider): ISO-8601 in UTC. */
    private static JSONObject token(String token, long expiresAt) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("token", token).put("expires_at", format.format(new Date(expiresAt)));
    }

    /** Base64url without padding, as a JWT's segments are encoded. */
    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static JSONObject readBody(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String text = out.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
