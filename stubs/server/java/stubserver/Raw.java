// Part of the stand-in backend (stubs/server): a reply sent as it is, without the JSON envelope
// (web pages, downloads, the IM service's own replies).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Raw {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Raw(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Raw json(Object value) {
        return new Raw(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Raw html(String html) {
        return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A stored file: whole, or for "Range: bytes=N-" (0 < N < size) the rest from byte N (206). */
    static Raw file(String contentType, byte[] data, String range) {
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0 && from < data.length) {
                return new Raw(206, contentType, Arrays.copyOfRange(data, from, data.length))
                        .header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
        }
        return new Raw(200, contentType, data);
    }

    public Raw header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
