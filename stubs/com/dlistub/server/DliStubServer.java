/*
 * Stand-in for the DLI cloud service, its IAM token service and LakeFormation: an HTTPS server on 127.0.0.1
 * with a self-signed certificate, answering the REST paths the SDK calls. Paths are added as Routes classes.
 */
package com.dlistub.server;

import com.cloud.apigateway.sdk.utils.Client;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obs.services.ObsClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DliStubServer {
    /** Password of the keystore (and of its key); clients use it as javax.net.ssl.trustStorePassword. */
    public static final String KEYSTORE_PASSWORD = "changeit";

    /** Jackson mapper shared by the routes. */
    public static final ObjectMapper JSON = new ObjectMapper();

    private static final Pattern AUTH_HEADER =
        Pattern.compile("SDK-HMAC-SHA256\\s+Access=([^,]*),\\s*SignedHeaders=([^,]*),\\s*Signature=(\\S+)");

    private static final Pattern PROJECT_PATH = Pattern.compile("^/v(?:1|1\\.0|2\\.0|3)/([^/]+)(/.*)?$");

    private static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;

    private final String ak;
    private final String sk;
    private final Set<String> projectIds;
    private String password;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
    private final ThreadLocal<String> caller = new ThreadLocal<>();
    private final List<Routes> routes = new CopyOnWriteArrayList<>();
    private final SqlEngine engine;
    private final SqlJobRoutes jobs = new SqlJobRoutes();
    private HttpsServer http;
    private ExecutorService executor;

    private DliStubServer(String ak, String sk, String... projectIds) {
        this.ak = ak;
        this.sk = sk;
        this.password = sk;
        this.projectIds = new LinkedHashSet<>(Arrays.asList(projectIds));
        this.engine = new SqlEngine();
        register(jobs);
        register(new CatalogRoutes());
        register(new ManagementRoutes());
    }

    /**
     * Starts a server on 127.0.0.1. Port 0 takes a free port (see getPort()). AK/SK are the only pair the signer
     * check accepts; the IAM path accepts any user whose password is the SK (see setPassword). With no project
     * ids, any project id is accepted.
     */
    public static DliStubServer start(int port, String ak, String sk, String... projectIds) throws IOException {
        DliStubServer server = new DliStubServer(ak, sk, projectIds);
        server.open(port);
        return server;
    }

    /**
     * Command line: {@code DliStubServer <port> <ak> <sk> <projectId>[,<projectId>...]} or
     * {@code DliStubServer <file.properties>} with keys port, ak, sk, project_ids (comma-separated) and password.
     */
    public static void main(String[] args) throws IOException {
        Properties p = new Properties();
        if (args.length == 1) {
            try (InputStream in = new FileInputStream(args[0])) {
                p.load(in);
            }
        } else if (args.length >= 3) {
            p.setProperty("port", args[0]);
            p.setProperty("ak", args[1]);
            p.setProperty("sk", args[2]);
            p.setProperty("project_ids", args.length > 3 ? args[3] : "");
        } else {
            System.err.println("usage: DliStubServer <port> <ak> <sk> <projectId>[,<projectId>...]"
                + " | DliStubServer <file.properties>");
            System.exit(2);
            return;
        }
        String ids = p.getProperty("project_ids", "").trim();
        DliStubServer server = start(Integer.parseInt(p.getProperty("port", "8443").trim()),
            p.getProperty("ak"), p.getProperty("sk"), ids.isEmpty() ? new String[0] : ids.split("\\s*,\\s*"));
        if (p.getProperty("password") != null) {
            server.setPassword(p.getProperty("password"));
        }
        System.out.println("DLI stand-in listening on https://127.0.0.1:" + server.getPort()
            + " (trustStore " + keystorePath() + ", password " + KEYSTORE_PASSWORD + ", OBS root " + obsRoot() + ")");
    }

    /**
     * Path of the keystore holding the self-signed certificate for localhost/127.0.0.1, made with keytool when
     * missing. Clients use it as javax.net.ssl.trustStore (password KEYSTORE_PASSWORD).
     */
    public static synchronized String keystorePath() {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "dli-stub");
        Path file = dir.resolve("keystore.jks");
        if (Files.isRegularFile(file)) {
            return file.toString();
        }
        try {
            Files.createDirectories(dir);
            // Made under a unique name, then linked into place: several JVMs may start at once, and all must end
            // up with the same certificate.
            Path tmp = dir.resolve("keystore-" + UUID.randomUUID() + ".jks");
            Process proc = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "dli-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "JKS",
                "-keystore", tmp.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
            String out = IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8);
            if (proc.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            try {
                Files.createLink(file, tmp);
            } catch (FileAlreadyExistsException e) {
                // another JVM was first; its keystore is used
            } finally {
                Files.deleteIfExists(tmp);
            }
            return file.toString();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot make the keystore " + file, e);
        }
    }

    /** Root folder of the OBS stand-in (ObsClient.stubRoot()). */
    public static File obsRoot() {
        return ObsClient.stubRoot().toFile();
    }

    /** The file of an obs://bucket/key path in the OBS stand-in's folder. */
    public static File obsFile(String obsPath) {
        String p = obsPath.replaceFirst("^(?i)(obs|s3a?)://", "");
        return new File(obsRoot(), p);
    }

    /** Adds a group of paths; the groups are asked in the order they were registered. */
    public DliStubServer register(Routes r) {
        routes.add(r);
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        jobs.close();
        engine.close();
    }

    /** The password the IAM path accepts (the SK unless set). */
    public void setPassword(String password) {
        this.password = password;
    }

    /** The caller of the request being handled: the IAM user name of its token, or the AK that signed it. */
    public String currentUser() {
        return caller.get();
    }

    /** The SQL engine (H2) behind the SQL job and metadata paths. */
    public SqlEngine getEngine() {
        return engine;
    }

    private void open(int port) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystorePath())) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dli-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String rawPath = ex.getRequestURI().getRawPath();
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, List<String>> queryAll = parseQuery(rawQuery);
            Map<String, String> query = new LinkedHashMap<>();
            queryAll.forEach((k, v) -> query.put(k, String.join(",", v)));
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            // The IAM token path is answered on the same host and port as the DLI paths, whereas
            // the real IAM service has its own endpoint.
            if ("POST".equals(method) && path.matches("/v3(\\.0)?/auth/tokens/?")) {
                reply = issueToken(body);
            } else {
                reply = authorize(ex, method, rawPath, queryAll, body);
                if (reply == null) {
                    reply = route(method, path, query, body);
                }
            }
        } catch (Exception e) {
            reply = Reply.error(500, "DLI.0999", String.valueOf(e.getMessage()));
        }
        send(ex, reply);
    }

    private Reply route(String method, String path, Map<String, String> query, String body) throws Exception {
        Matcher m = PROJECT_PATH.matcher(path);
        if (m.matches() && !projectIds.isEmpty() && !projectIds.contains(m.group(1))) {
            return Reply.error(403, "DLI.0003", "Unknown project id " + m.group(1));
        }
        for (Routes r : routes) {
            Reply reply = r.handle(method, path, query, body, this);
            if (reply != null) {
                return reply;
            }
        }
        return Reply.error(404, "DLI.0002", "No such path: " + method + " " + path);
    }

    /** Null when the request carries a valid token or signature, else the 401 answer. */
    private Reply authorize(HttpExchange ex, String method, String rawPath, Map<String, List<String>> query,
        String body) {
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        if (token != null) {
            Long expires = tokens.get(token);
            if (expires == null || expires < System.currentTimeMillis()) {
                return Reply.error(401, "APIG.1002", "Incorrect token or token has expired");
            }
            // The token is accepted on any project path, not only the project named in its scope,
            // which the real service checks.
            caller.set(tokenUsers.get(token));
            return null;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return Reply.error(401, "APIG.1000", "Missing X-Auth-Token or Authorization header");
        }
        Matcher m = AUTH_HEADER.matcher(auth.trim());
        if (!m.matches()) {
            return Reply.error(401, "APIG.0301", "Malformed Authorization header");
        }
        // Only the one AK passed to start is accepted; the real gateway accepts any valid key pair
        // of the account.
        if (!m.group(1).trim().equals(ak)) {
            return Reply.error(401, "APIG.0301", "Unknown access key " + m.group(1).trim());
        }
        Map<String, String> signed = new LinkedHashMap<>();
        for (String h : m.group(2).trim().split(";")) {
            String v = ex.getRequestHeaders().getFirst(h);
            signed.put(h, v == null ? "" : v);
        }
        // The signed X-Sdk-Date is not checked for age here, while the real API gateway rejects a
        // signature whose date is too far from its clock.
        String expected = Client.signature(method, rawPath, query, signed, body, sk);
        if (!expected.equalsIgnoreCase(m.group(3).trim())) {
            return Reply.error(401, "APIG.0301", "Incorrect IAM authentication information: signature mismatch");
        }
        caller.set(ak);
        return null;
    }

    /** POST /v3/auth/tokens with a password body: any user name, the configured password and a known project. */
    private Reply issueToken(String body) throws IOException {
        JsonNode auth = JSON.readTree(body.isEmpty() ? "{}" : body).path("auth");
        JsonNode user = auth.path("identity").path("password").path("user");
        String projectId = auth.path("scope").path("project").path("id").asText(null);
        // Any user name passes with the one configured password and the domain in the body is not
        // read; real IAM checks the password of the named user in that domain.
        if (!password.equals(user.path("password").asText(null))) {
            return Reply.error(401, "IAM.0002", "The username or password is wrong.");
        }
        if (projectId == null || (!projectIds.isEmpty() && !projectIds.contains(projectId))) {
            return Reply.error(401, "IAM.0003", "Unknown project id " + projectId);
        }
        String token = "stub-" + UUID.randomUUID();
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        // Tokens are kept only in this process's memory, so after a restart every token issued
        // earlier gets 401, unlike real IAM tokens, which stay valid until they expire.
        tokens.put(token, expires);
        tokenUsers.put(token, user.path("name").asText(""));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> t = Collections.singletonMap("expires_at", f.format(new Date(expires)));
        return new Reply(201, Collections.singletonMap("token", t)).header("X-Subject-Token", token);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] out = reply.getBody() == null ? new byte[0] : JSON.writeValueAsBytes(reply.getBody());
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString());
        reply.getHeaders().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.getStatus(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
