/*
 * Stand-in for the app's backend server (app_service/user.php, resource.php, payment.php) and for the other
 * hosts the app names (S3, IP look-ups, install postback, audio ads, help/share pages). JDK only; it runs in
 * its own JVM: java -Dbackend.keystore=target/test-tls/server.p12 -cp target/classes backend.Backend
 * It listens on 127.0.0.1:443 (HTTPS) and :80 (HTTP), prints READY, and prints password-reset mail to stdout.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** One request: what the handlers need from an exchange. */
    static final class Req {
        String method, host, path, query;
        final Map<String, String> params = new LinkedHashMap<>();   // query, then form fields
        byte[] body;
        HttpExchange ex;

        String get(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }

        String header(String k) {
            String v = ex.getRequestHeaders().getFirst(k);
            return v == null ? "" : v;
        }
    }

    /** One reply: status, content type, extra headers, body. */
    static final class Res {
        int status = 200;
        String type = "application/json; charset=utf-8";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        static Res json(Object o) {
            Res r = new Res();
            r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res text(int status, String type, String text) {
            Res r = new Res();
            r.status = status;
            r.type = type;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    final Store store = new Store();
    final String authorization;
    private final Map<String, Api> scripts = new LinkedHashMap<>();
    private final Hosts hosts = new Hosts(this);

    Backend(String authorization) {
        this.authorization = authorization;
        scripts.put("user", new UserApi(this));
        scripts.put("resource", new ResourceApi(this));
        scripts.put("payment", new PaymentApi(this));
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        String auth = System.getProperty("backend.auth");
        if (auth == null) {
            String user = System.getProperty("backend.user", "MPL3USER");
            String pass = System.getProperty("backend.password", "YOUR_PASSWORD");
            auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        }
        Backend b = new Backend(auth);
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Store.readSeed());
        b.store.load(seed);
        // A second seed loaded on top of the shipped one (the tests hand their own coupons in this way).
        String extra = System.getProperty("backend.seed.extra");
        if (extra != null) b.store.load((Map<String, Object>) Json.parse(java.nio.file.Files.readString(java.nio.file.Paths.get(extra))));
        b.start();
        System.out.println("READY");
        System.out.flush();
    }

    void start() throws Exception {
        String bind = System.getProperty("backend.host", "127.0.0.1");
        int httpsPort = Integer.getInteger("backend.https.port", 443);
        int httpPort = Integer.getInteger("backend.http.port", 80);
        String keystore = System.getProperty("backend.keystore", "target/test-tls/server.p12");
        if (httpsPort > 0 && new java.io.File(keystore).isFile()) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl(keystore)));
            serve(https);
        } else if (httpsPort > 0) {
            System.out.println("backend: no keystore at " + keystore + ", HTTPS disabled");
        }
        if (httpPort > 0) serve(HttpServer.create(new InetSocketAddress(bind, httpPort), 64));
    }

    private static SSLContext ssl(String keystore) throws Exception {
        char[] pass = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(false);
            return t;
        }));
        server.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req req = read(ex);
            Res res;
            try {
                res = route(req);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Res.json(Json.obj("response_code", 500, "response_message", "Server error: " + e));
            }
            res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            boolean head = "HEAD".equals(req.method);
            if (head || res.body.length == 0) {
                if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(res.body.length));
                ex.sendResponseHeaders(res.status, -1);
            } else {
                ex.sendResponseHeaders(res.status, res.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(res.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        r.path = ex.getRequestURI().getRawPath();
        r.query = ex.getRequestURI().getRawQuery();
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            r.body = b.toByteArray();
        }
        form(r.params, r.query);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form(r.params, new String(r.body, StandardCharsets.UTF_8));
        }
        return r;
    }

    static void form(Map<String, String> into, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private Res route(Req req) {
        String path = URLDecoder.decode(req.path, StandardCharsets.UTF_8);
        int script = path.indexOf("/app_service/");
        if (script >= 0 && path.endsWith(".php")) {
            if (!authorization.equals(req.header("Authorization"))) {
                return Res.json(Json.obj("response_code", 403, "response_message", "Unauthorized request"));
            }
            String name = path.substring(script + "/app_service/".length(), path.length() - 4);
            int pid = (int) Store.parseLong(req.get("process_id"));
            Api api = scripts.get(name);
            Map<String, Object> reply;
            synchronized (store) {
                reply = api == null ? null : api.handle(pid, req);
            }
            if (reply == null) {
                System.out.println("backend: unknown call " + name + ".php?process_id=" + pid + " " + req.params.keySet());
                reply = Json.obj("response_code", 404, "response_message", "Unknown process " + name + ".php?process_id=" + pid);
            }
            return Res.json(reply);
        }
        synchronized (store) {
            return hosts.route(req, path);
        }
    }
}
