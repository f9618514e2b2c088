// Stand-in for the software licence server (LicenseService.kt). It is NOT a licence server: it
// answers the app's POST {apiBase}?action=activate|verify|unbind requests in the JSON shape
// LicenseService reads and always refuses them (HTTP 403, "success": false with a message). It
// issues no keys and stores nothing, so no licence can ever become active through it.
//
// Run: java stubs/LicenseServerStub.java PORT
// Then point the app at it: licenseCache.apiBase = http://127.0.0.1:PORT/api.php
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServerStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8765");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        System.out.println("LicenseServerStub listening on http://127.0.0.1:" + port + "/api.php");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "只接受 POST 请求。");
                return;
            }
            String action = queryParam(exchange.getRequestURI().getRawQuery(), "action");
            if (!"activate".equals(action) && !"verify".equals(action) && !"unbind".equals(action)) {
                reply(exchange, 400, "未知的 action：" + action);
                return;
            }
            String key = jsonString(body, "license_key");
            if (key == null || key.isBlank()) {
                reply(exchange, 400, "缺少 license_key。");
                return;
            }
            if (jsonString(body, "device_fingerprint") == null) {
                reply(exchange, 400, "缺少 device_fingerprint。");
                return;
            }
            String what = switch (action) {
                case "activate" -> "激活";
                case "verify" -> "校验";
                default -> "解绑";
            };
            reply(exchange, 403, "License Key " + mask(key) + " " + what + "被拒绝：本地授权服务器替身不签发任何授权。");
        }
    }

    private static String mask(String key) {
        String k = key.trim();
        return k.length() <= 4 ? "****" : k.substring(0, 4) + "****";
    }

    private static String queryParam(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (k.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The string value of a top-level "name": "..." pair, enough for the flat bodies the app sends. */
    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        String json = "{\"success\":false,\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
