/*
 * Stand-in for the WOLO Lite API server, for tests and local runs only (not the product's server).
 * A small HTTPS server (JDK HttpsServer) on localhost, with a self-signed certificate for
 * "localhost" made at start by the JDK's keytool. It answers the endpoints the app calls, from
 * what it is sent:
 *   POST /oauth/authorize  a one-use code bound to the PKCE S256 challenge, the device, the
 *                          organization, the site and the scope asked for
 *   POST /oauth/token      code + code_verifier (must match the challenge) -> bearer token
 *   POST /device/enroll    bearer token; device, organization and site must be the token's
 *   GET  /me/context       bearer token -> organization, site, device, roles (the granted scope)
 *   POST /oauth/revoke     bearer token -> revoked for good: the token gets 401 afterwards
 * Start:  java stubs/com/lanvotro/lite/stubs/WoloApiStub.java [port] [base path]
 * (defaults 8443 and /api/lite/v1); it prints the API address and its certificate.
 */
package com.lanvotro.lite.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class WoloApiStub implements AutoCloseable {
    public static final String DEFAULT_BASE_PATH = "/api/lite/v1";

    private static final class Grant {
        final String challenge, deviceId, organizationId, siteId, scope;
        volatile boolean revoked;

        Grant(String challenge, String deviceId, String organizationId, String siteId, String scope) {
            this.challenge = challenge;
            this.deviceId = deviceId;
            this.organizationId = organizationId;
            this.siteId = siteId;
            this.scope = scope;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final X509Certificate certificate;
    private final String basePath;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private WoloApiStub(int port, String basePath) throws Exception {
        this.basePath = basePath;
        Path dir = Files.createTempDirectory("wolo-api-stub");
        Path store = dir.resolve("stub.p12");
        String password = UUID.randomUUID().toString();
        try {
            Process keytool = new ProcessBuilder(
                    Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, password.toCharArray());
            }
            certificate = (X509Certificate) keyStore.getCertificate("stub");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
        server.createContext(basePath + "/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Port 0 picks a free port. */
    public static WoloApiStub start(int port, String basePath) throws Exception {
        return new WoloApiStub(port, basePath);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port() + basePath;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** A client socket factory that trusts this server's certificate only. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("wolo-api-stub", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(basePath.length());
            String route = exchange.getRequestMethod() + " " + path;
            try {
                switch (route) {
                    case "POST /oauth/authorize" -> authorize(exchange);
                    case "POST /oauth/token" -> token(exchange);
                    case "POST /device/enroll" -> enroll(exchange);
                    case "GET /me/context" -> context(exchange);
                    case "POST /oauth/revoke" -> revoke(exchange);
                    default -> send(exchange, 404, error("not_found", route));
                }
            } catch (IllegalArgumentException refused) {
                send(exchange, 400, error("invalid_request", refused.getMessage()));
            }
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, Object> body = readBody(exchange);
        require("code".equals(body.get("response_type")), "response_type");
        text(body, "client_id");
        require("S256".equals(body.get("code_challenge_method")), "code_challenge_method");
        String challenge = text(body, "code_challenge");
        String deviceId = text(body, "device_id");
        Map<String, Object> license = object(body, "license_document");
        Object payload = license.get("payload");
        require(payload instanceof Map && deviceId.equals(((Map<?, ?>) payload).get("device_id")), "license_document");
        text(object(body, "device_enrollment"), "installation_id");
        String scope = body.get("scope") instanceof String s ? s : "";
        Grant grant = new Grant(challenge, deviceId, text(body, "organization_id"), text(body, "site_id"), scope);
        String code = randomToken();
        codes.put(code, grant);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("organization_id", grant.organizationId);
        answer.put("site_id", grant.siteId);
        send(exchange, 200, answer);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, Object> body = readBody(exchange);
        require("authorization_code".equals(body.get("grant_type")), "grant_type");
        text(body, "client_id");
        Grant grant = codes.remove(text(body, "code"));
        String verifier = text(body, "code_verifier");
        if (grant == null || !grant.challenge.equals(s256(verifier))) {
            send(exchange, 400, error("invalid_grant", "code or code_verifier"));
            return;
        }
        String token = randomToken();
        tokens.put(token, grant);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3600);
        answer.put("organization_id", grant.organizationId);
        answer.put("site_id", grant.siteId);
        answer.put("device_id", grant.deviceId);
        answer.put("scope", grant.scope);
        send(exchange, 200, answer);
    }

    private void enroll(HttpExchange exchange) throws IOException {
        Grant grant = bearer(exchange);
        if (grant == null) return;
        Map<String, Object> body = readBody(exchange);
        require(grant.deviceId.equals(body.get("device_id"))
                && grant.organizationId.equals(body.get("organization_id"))
                && grant.siteId.equals(body.get("site_id")), "device, organization or site");
        text(body, "proof_signature_b64url");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("enrolled", true);
        answer.put("device_id", grant.deviceId);
        send(exchange, 200, answer);
    }

    private void context(HttpExchange exchange) throws IOException {
        Grant grant = bearer(exchange);
        if (grant == null) return;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("organization_id", grant.organizationId);
        answer.put("site_id", grant.siteId);
        answer.put("device_id", grant.deviceId);
        List<Object> roles = new ArrayList<>();
        for (String role : grant.scope.split(" ")) if (!role.isBlank()) roles.add(role);
        answer.put("roles", roles);
        send(exchange, 200, answer);
    }

    private void revoke(HttpExchange exchange) throws IOException {
        Grant grant = bearer(exchange);
        if (grant == null) return;
        grant.revoked = true;
        send(exchange, 200, Map.of("revoked", true));
    }

    /** The grant of a live token whose organization and site headers match; else answers 401/403 and gives null. */
    private Grant bearer(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (grant == null || grant.revoked) {
            send(exchange, 401, error("invalid_token", "unknown or revoked token"));
            return null;
        }
        String organization = exchange.getRequestHeaders().getFirst("X-WOLO-Organization");
        String site = exchange.getRequestHeaders().getFirst("X-WOLO-Site");
        if (!grant.organizationId.equals(organization) || !grant.siteId.equals(site)) {
            send(exchange, 403, error("wrong_scope", "organization or site"));
            return null;
        }
        return grant;
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void require(boolean ok, String field) {
        if (!ok) throw new IllegalArgumentException(field);
    }

    private static String text(Map<String, Object> body, String field) {
        Object value = body.get(field);
        require(value instanceof String s && !s.isBlank(), field);
        return (String) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> body, String field) {
        Object value = body.get(field);
        require(value instanceof Map, field);
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> error(String code, String detail) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", code);
        answer.put("error_description", detail);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object value = new Json(text).read();
        require(value instanceof Map, "body");
        return (Map<String, Object>) value;
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-Request-ID", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON for the requests and answers above. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object read() {
            Object value = value();
            skip();
            require(i == s.length(), "json");
            return value;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            skip();
            require(i < s.length(), "json");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    require(s.charAt(i++) == ':', "json");
                    map.put(key, value());
                    skip();
                    char next = s.charAt(i++);
                    if (next == '}') return map;
                    require(next == ',', "json");
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    skip();
                    char next = s.charAt(i++);
                    if (next == ']') return list;
                    require(next == ',', "json");
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            require(i > start, "json");
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            require(s.charAt(i++) == '"', "json");
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> out.append(e);
                }
            }
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String text) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : text.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                return out.append('"').toString();
            }
            if (value instanceof Map<?, ?> map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(entry.getKey().toString())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List<?> list) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : list) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            return value.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String basePath = args.length > 1 ? args[1] : DEFAULT_BASE_PATH;
        WoloApiStub stub = start(port, basePath);
        System.out.println("WOLO API stand-in: " + stub.baseUrl());
        System.out.println("-----BEGIN CERTIFICATE-----");
        System.out.println(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(stub.certificate().getEncoded()));
        System.out.println("-----END CERTIFICATE-----");
    }
}
