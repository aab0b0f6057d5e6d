// Part of the stand-in backend (stubs/server): the server's state, kept in memory and seeded from
// stubs/server/data.json. Route handlers synchronize on the store while they read or write it.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Store {
    private final Map<String, Object> root;
    private long version;
    private long ids;

    @SuppressWarnings("unchecked")
    Store(String json) {
        Object parsed = Json.parse(json);
        root = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        Object v = root.get("version");
        version = v instanceof Number ? ((Number) v).longValue() : 1;
        ids = 1000;
    }

    /** The seed: the test class path's stubserver/data.json, else the file stubs/server/data.json. */
    static Store load() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/data.json")) {
            if (in != null) {
                return new Store(new String(Req.readAll(in), StandardCharsets.UTF_8));
            }
        }
        return new Store(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
    }

    /** A top-level list of records, created empty when the seed has none. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> list(String name) {
        Object v = root.get(name);
        if (!(v instanceof List)) {
            v = new ArrayList<>();
            root.put(name, v);
        }
        return (List<Map<String, Object>>) v;
    }

    /** A top-level object, created empty when the seed has none. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> map(String name) {
        Object v = root.get(name);
        if (!(v instanceof Map)) {
            v = new LinkedHashMap<>();
            root.put(name, v);
        }
        return (Map<String, Object>) v;
    }

    /** The first record of a list whose field equals the value (compared as text), or null. */
    public synchronized Map<String, Object> find(String list, String field, Object value) {
        for (Map<String, Object> r : list(list)) {
            if (same(r.get(field), value)) {
                return r;
            }
        }
        return null;
    }

    public synchronized List<Map<String, Object>> findAll(String list, String field, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : list(list)) {
            if (same(r.get(field), value)) {
                out.add(r);
            }
        }
        return out;
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(String.valueOf(a), String.valueOf(b));
    }

    /** Raises and returns the data version; records written now carry it, so diffs can ask "since". */
    public synchronized long nextVersion() {
        return ++version;
    }

    public synchronized long version() {
        return version;
    }

    /** A new unique id with the given prefix. */
    public synchronized String newId(String prefix) {
        return prefix + (++ids);
    }
}
