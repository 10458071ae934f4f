// Stand-in for the app's API server (https://api.sample-service.example/v1), which can't be had
// here. It serves HTTPS on 127.0.0.1:443 and does the server's work: registration, token refresh
// and push-token keeping, with tokens held in memory. Run: java stubs/ApiServer.java <keystore.p12> <password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    // The counterpart of the app's R.string.api_secret_key (EncryptionHelper).
    static final byte[] KEY = "gC7qR2vX9mL4tZ8w".getBytes(StandardCharsets.UTF_8);
    static final Pattern API_SECRET = Pattern.compile("(.+)\\|\\(COM(\\d+)\\)");
    static final long MAX_AGE_SECONDS = 300;

    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> tokens = new HashMap<>();     // user key -> current token
    static final Map<String, String> pushTokens = new HashMap<>(); // user key -> FCM token

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("API stand-in listening on https://127.0.0.1:443/v1");
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String body;
        try {
            String route = method + " " + path;
            if (route.equals("POST /v1/register")) {
                String plain = decrypt(required(fields, "secret"));
                checkApiSecret(plain);
                body = data(issueToken(required(fields, "user_key")));
            } else if (route.equals("PUT /v1/refresh")) {
                String userKey = required(fields, "user_key");
                if (!tokens.containsKey(userKey)) throw new ApiError(404, "unknown user_key");
                checkApiSecret(required(fields, "secret"));
                body = data(issueToken(userKey));
            } else if (route.equals("PUT /v1/user/push")) {
                String userKey = userOf(auth);
                if (userKey == null) throw new ApiError(401, "invalid token");
                String pushToken = required(fields, "token");
                pushTokens.put(userKey, pushToken);
                body = "{\"data\":{\"token\":\"" + escape(pushToken) + "\",\"is_on\":\"" + escape(required(fields, "is_on")) + "\"}}";
            } else {
                throw new ApiError(404, "no such API");
            }
            status = 200;
        } catch (ApiError e) {
            status = e.status;
            body = "{\"error\":\"" + escape(e.getMessage()) + "\"}";
        }
        System.out.println(method + " " + path + " " + fields + (auth == null ? "" : " [" + auth + "]") + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String issueToken(String userKey) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(userKey, token);
        return token;
    }

    static String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring("Bearer ".length());
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(token)) return entry.getKey();
        }
        return null;
    }

    // A secret is "<text>|(COM<unix seconds>)", made within the last few minutes.
    static void checkApiSecret(String secret) throws ApiError {
        Matcher m = API_SECRET.matcher(secret);
        if (!m.matches()) throw new ApiError(400, "malformed secret");
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(m.group(2));
        if (Math.abs(age) > MAX_AGE_SECONDS) throw new ApiError(400, "expired secret");
    }

    // Base64 of a 16-byte IV followed by AES-CBC cipher text.
    static String decrypt(String encrypted) throws ApiError {
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(bytes, 16)));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApiError(400, "secret does not decrypt");
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static String required(Map<String, String> fields, String name) throws ApiError {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) throw new ApiError(400, "missing " + name);
        return value;
    }

    static String data(String token) {
        return "{\"data\":\"" + token + "\"}";
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
