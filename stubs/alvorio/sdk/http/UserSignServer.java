/*
 * Stand-in for the vendor cloud's user-binding server (usersign/isbind), which cannot be had here.
 * It runs on 127.0.0.1 with a free port, started with an app key and secret: it checks appkey,
 * atime and sign (lower-case MD5 hex of appkey + secret + atime, as CodeUtils signs) and binds
 * userbind to a token it makes for that user, kept for later binds. Point NetRestClient.BASE_URL
 * at baseUrl() to use it. It is not the key check (checkkey) server, which stays unreplaced.
 */
package alvorio.sdk.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserSignServer {
    /** How far atime may be from the server's clock, in seconds. */
    private static final long ATIME_WINDOW = 300;

    private final String appKey;
    private final String appSecret;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UserSignServer(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk" + NetRestClient.VER + NetRestClient.interface_usersign_isbind, this::isBind);
        server.start();
    }

    /** The address to set as NetRestClient.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk";
    }

    public void stop() {
        server.stop(0);
    }

    private void isBind(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        try {
            String user = form.get("userbind");
            long atime = parseLong(form.get("atime"));
            if (!appKey.equals(form.get("appkey"))) {
                answer.put("error", 1001).put("error_msg", "appkey 无效");
            } else if (Math.abs(System.currentTimeMillis() / 1000 - atime) > ATIME_WINDOW) {
                answer.put("error", 1002).put("error_msg", "atime 已过期");
            } else if (!md5(appKey + appSecret + atime).equals(form.get("sign"))) {
                answer.put("error", 1003).put("error_msg", "签名错误");
            } else if (user == null || user.isEmpty()) {
                answer.put("error", 1004).put("error_msg", "userbind 为空");
            } else {
                String token = tokens.computeIfAbsent(user, u -> UUID.randomUUID().toString().replace("-", ""));
                answer.put("error", 0).put("data", new JSONObject().put("usertoken", token));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
