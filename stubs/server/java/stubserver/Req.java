// Part of the stand-in backend (stubs/server): one request as the route handlers see it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Req {
    /** The code the app server answers when a call needs a session and has none. */
    public static final int NOT_LOGGED_IN = 10104;

    public final String method;
    /** The path below the route's area, e.g. "/user/login" for "/api/user/login". */
    public final String path;
    public final Map<String, String> vars = new LinkedHashMap<>();
    public final Map<String, String> query;
    public final byte[] raw;
    final HttpExchange exchange;
    private final StubServer server;
    private Object body;
    private boolean parsed;

    Req(StubServer server, HttpExchange exchange, String path) throws IOException {
        this.server = server;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = path;
        this.query = form(exchange.getRequestURI().getRawQuery());
        this.raw = readAll(exchange.getRequestBody());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                m.put(k, v);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return m;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The host and port the client used, e.g. "127.0.0.1:18080". */
    public String host() {
        String h = header("Host");
        return h != null ? h : "127.0.0.1:" + server.port();
    }

    public String bodyText() {
        return new String(raw, StandardCharsets.UTF_8);
    }

    /** The body: parsed JSON (Map or List), or a Map of form fields; null when empty. */
    public Object body() throws ApiException {
        if (!parsed) {
            parsed = true;
            String type = header("Content-Type");
            String text = bodyText();
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                body = form(text);
            } else if (type != null && type.startsWith("multipart/")) {
                body = null;
            } else {
                try {
                    body = Json.parse(text);
                } catch (RuntimeException e) {
                    throw new ApiException(10002, "bad request body");
                }
            }
        }
        return body;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> json() throws ApiException {
        Object b = body();
        if (b instanceof Map) {
            return (Map<String, Object>) b;
        }
        return new LinkedHashMap<>();
    }

    /** A field of the JSON or form body, or else of the query string; null when absent. */
    public Object field(String name) throws ApiException {
        Object v = json().get(name);
        return v != null ? v : query.get(name);
    }

    public String str(String name) throws ApiException {
        Object v = field(name);
        return v == null ? null : String.valueOf(v);
    }

    public String cookie(String name) {
        List<String> all = exchange.getRequestHeaders().get("Cookie");
        if (all == null) {
            return null;
        }
        for (String line : all) {
            for (String part : line.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** The user of this request's session cookie, or null. */
    public String userId() {
        return server.sessionUser(cookie(StubServer.SESSION_COOKIE));
    }

    /** The user of this request's session; answers NOT_LOGGED_IN when there is none. */
    public String user() throws ApiException {
        String u = userId();
        if (u == null) {
            throw new ApiException(NOT_LOGGED_IN, "not logged in");
        }
        return u;
    }

    /** The parts of a multipart/form-data body, by field name. */
    public Map<String, Part> parts() {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = header("Content-Type");
        int bi = type == null ? -1 : type.indexOf("boundary=");
        if (bi < 0) {
            return parts;
        }
        String boundary = type.substring(bi + 9).replace("\"", "");
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(raw, sep, start);
            if (next < 0 || start >= raw.length) {
                break;
            }
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition")) {
                    p.name = attr(line, "name");
                    p.filename = attr(line, "filename");
                } else if (l.startsWith("content-type")) {
                    p.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int dataEnd = next - 2;
            p.data = Arrays.copyOfRange(raw, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            if (p.name != null) {
                parts.put(p.name, p);
            }
            pos = next;
        }
        return parts;
    }

    private static String attr(String line, String name) {
        int i = line.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = line.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + name.length() + 3;
        return line.substring(s, line.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static class Part {
        public String name;
        public String filename;
        public String contentType;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
