/*
 * Stand-in for the sign-in service (its hosts can't be reached from here; a sign-in service is not
 * rebuilt). One small HTTPS server on the JDK's own com.sun.net.httpserver, on 127.0.0.1:443,
 * serving both paths for both host names; stubs/server/hosts points www.lexibox.example and
 * www.appsite.example at this machine, and target/standin/truststore.p12 trusts its certificate.
 *
 * login.php: a POST of JSON {email,password} checked against the accounts file it is started with
 * (email=password lines); a match answers 200 {"token"} with a new random token, a mismatch 401,
 * a missing field 400, another method 405. me.php never answers a paid member: every token is
 * refused with 403.
 *
 * Start (after a build, which makes the key store):
 *   java stubs/server/standin/AuthStandIn.java target/standin/server.p12 stubs/server/accounts.txt
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AuthStandIn {
    public static final String LOGIN_PATH = "/lexibox_app/api/auth/login.php";
    public static final String ME_PATH = "/app_api/auth/me.php";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final Properties accounts = new Properties();
    private final Set<String> tokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    private AuthStandIn() { }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        System.out.println("sign-in stand-in listening on https://127.0.0.1:443");
    }

    /** Starts the server with the key store and accounts file; stop it with stop(0). */
    public static HttpsServer start(String keyStore, String accountsFile) throws Exception {
        AuthStandIn standIn = new AuthStandIn();
        try (InputStream in = new FileInputStream(accountsFile)) {
            standIn.accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(LOGIN_PATH, standIn::login);
        server.createContext(ME_PATH, standIn::me);
        server.start();
        return server;
    }

    private void login(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{\"error\":\"method_not_allowed\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = field(body, "email");
        String password = field(body, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            answer(ex, 400, "{\"error\":\"missing_email_or_password\"}");
        } else if (!password.equals(accounts.getProperty(email))) {
            answer(ex, 401, "{\"error\":\"invalid_credentials\"}");
        } else {
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            StringBuilder token = new StringBuilder();
            for (byte b : raw) token.append(String.format("%02x", b));
            synchronized (tokens) { tokens.add(token.toString()); }
            answer(ex, 200, "{\"token\":\"" + token + "\"}");
        }
    }

    private void me(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
        boolean issued;
        synchronized (tokens) { issued = tokens.contains(token); }
        answer(ex, 403, issued ? "{\"error\":\"not_a_member\"}" : "{\"error\":\"invalid_token\"}");
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string value of a field of a flat JSON object, with its escapes undone; null if absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }
}
