// The stand-in backend: one process that answers for every host the app talks to, on loopback.
// /api is the app server's REST API, /im the IM service that the IM client stand-in uses, /moment the
// moment server, /media uploads and downloads; any other GET is a plain web page. State is kept in
// memory, seeded from stubs/server/data.json. Tests start it in-process; on its own:
//   java -cp target/test-classes stubserver.StubServer [port]   (run from the project root)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public final class StubServer {
    public static final int OK = 10000;
    public static final String SESSION_COOKIE = "rce_session";

    /** A route's handler: its return value is sent as {"code":10000,"result":value}, a Raw as it is. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private KeyPair keys;
    private ImService im;

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port, Store.load());
        s.registerAll();
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    private void registerAll() {
        im = new ImService(this);
        ConfigRoutes.register(this);
        AuthRoutes.register(this);
        UserRoutes.register(this);
        OrgRoutes.register(this);
        PinRoutes.register(this);
        GroupRoutes.register(this);
        FriendRoutes.register(this);
        AppRoutes.register(this);
        SettingRoutes.register(this);
        MomentRoutes.register(this);
        UserRoutes.registerLast(this);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public ImService im() {
        return im;
    }

    /**
     * Adds a route. The pattern is a full path such as "/api/staffs/{id}"; each {name} matches one
     * path segment and is handed to the handler in req.vars.
     */
    public void route(String method, String pattern, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        StringBuffer re = new StringBuffer();
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        re.append(Pattern.quote(pattern.substring(last)));
        routes.add(new Route(method, Pattern.compile(re.toString()), names, handler));
    }

    /** The group administrator's console (outside the app): members onto or off the group's block-list. */
    public void blockGroupMembers(String groupId, List<String> ids, boolean blocked) throws ApiException {
        GroupRoutes.blockMembers(this, groupId, ids, blocked);
    }

    /** Opens a session for the user; the value goes into the SESSION_COOKIE cookie. */
    public String newSession(String userId) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, userId);
        return id;
    }

    public void endSession(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    /** Ends every session of a user (password changed, account disabled, …). */
    public void endSessionsOf(String userId) {
        sessions.values().removeIf(userId::equals);
    }

    /** The RSA public key (X.509, Base64) that the configuration's security.public_key may give. */
    public synchronized String publicKey() throws GeneralSecurityException {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** A value the client encrypted with publicKey() (RSA/ECB/PKCS1Padding, Base64), in plain text. */
    public String decrypt(String base64) throws GeneralSecurityException {
        publicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    String sessionUser(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    private void serve(HttpExchange ex) throws IOException {
        Raw reply;
        try {
            String path = ex.getRequestURI().getPath();
            reply = dispatch(ex, path);
        } catch (Throwable t) {
            t.printStackTrace();
            reply = new Raw(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Raw dispatch(HttpExchange ex, String path) throws IOException {
        boolean pathMatched = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathMatched = true;
            if (!r.method.equalsIgnoreCase(ex.getRequestMethod())) {
                continue;
            }
            Req req = new Req(this, ex, path);
            for (int i = 0; i < r.names.size(); i++) {
                req.vars.put(r.names.get(i), m.group(i + 1));
            }
            try {
                Object result = r.handler.handle(req);
                return result instanceof Raw ? (Raw) result : Raw.json(envelope(OK, result));
            } catch (ApiException e) {
                Map<String, Object> body = envelope(e.code, e.result);
                body.put("msg", e.getMessage());
                return Raw.json(body);
            } catch (Exception e) {
                e.printStackTrace();
                return new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
        if (pathMatched) {
            return new Raw(405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/api/") || path.startsWith("/im/") || path.startsWith("/moment/") || path.startsWith("/media/")) {
            return new Raw(404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
        }
        // Any other address is one of the web hosts' pages: a plain page naming what was asked.
        String page = ex.getRequestURI().toString();
        return Raw.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(path)
                + "</title></head><body><p>" + escape(page) + "</p></body></html>");
    }

    public static Map<String, Object> envelope(int code, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("result", result);
        return m;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
