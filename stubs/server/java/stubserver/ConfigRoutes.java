// Part of the stand-in backend (stubs/server): the feature configuration, the server and app
// versions, and the media server (uploads kept in memory, downloads, the app package).
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Routes.*;

final class ConfigRoutes {
    private ConfigRoutes() {
    }

    private static final class Upload {
        final String name;
        final String type;
        final byte[] data;

        Upload(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    static void register(StubServer s) {
        Store store = s.store();
        Map<String, Upload> uploads = new HashMap<>();

        // The seed's "config" with "{host}" standing for the address the client used.
        s.route("GET", "/api/configuration/all", req -> {
            synchronized (store) {
                String text = Json.write(store.map("config")).replace("{host}", req.host());
                return Json.parse(text);
            }
        });

        s.route("GET", "/api/misc/version", req -> {
            synchronized (store) {
                Map<String, Object> server = store.map("server");
                return obj("version", s(server, "version"), "name", s(server, "name"));
            }
        });

        // The newest app version for the platform; the app compares its version code itself.
        s.route("GET", "/api/misc/app_version", req -> {
            synchronized (store) {
                Map<String, Object> latest = null;
                for (Map<String, Object> v : store.list("appVersions")) {
                    if (latest == null || l(v, "version_code") > l(latest, "version_code")) {
                        latest = v;
                    }
                }
                if (latest == null) {
                    return null;
                }
                Map<String, Object> out = Json.copy(latest);
                out.put("download_url", s(latest, "download_url").replace("{host}", req.host()));
                return out;
            }
        });

        s.route("GET", "/api/misc/app_versions", req -> {
            synchronized (store) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> v : store.list("appVersions")) {
                    list.add(0, obj("version_name", s(v, "version_name"), "release_note", s(v, "release_note"),
                            "create_dt", l(v, "create_dt")));
                }
                return obj("android", list);
            }
        });

        StubServer.Handler upload = req -> {
            String name = req.query.get("name");
            String type = req.header("Content-Type");
            byte[] data = req.raw;
            for (Req.Part p : req.parts().values()) {
                if (p.filename != null) {
                    name = p.filename;
                    type = p.contentType;
                    data = p.data;
                    break;
                }
            }
            if (type != null && type.startsWith("multipart/")) {
                type = null;
            }
            if (data == null || data.length == 0) {
                throw fail(INVALID_PARAMETER, "no file");
            }
            if (name == null || name.isEmpty()) {
                name = "file";
            }
            String id;
            synchronized (uploads) {
                id = "F" + (uploads.size() + 1);
                uploads.put(id, new Upload(name, type == null ? "application/octet-stream" : type, data));
            }
            String url = "http://" + req.host() + "/media/file/" + id + "/"
                    + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            return obj("url", url, "name", name, "size", data.length);
        };
        s.route("POST", "/media/upload", upload);
        s.route("POST", "/api/misc/upload", upload);

        s.route("GET", "/media/file/{id}/{name}", req -> {
            Upload u;
            synchronized (uploads) {
                u = uploads.get(req.vars.get("id"));
            }
            if (u == null) {
                return new Raw(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            }
            return Raw.file(u.type, u.data, req.header("Range"));
        });

        // The app's install package of a listed version (a stand-in body naming the version).
        s.route("GET", "/media/app/{name}", req -> {
            synchronized (store) {
                for (Map<String, Object> v : store.list("appVersions")) {
                    if (s(v, "download_url").endsWith("/" + req.vars.get("name"))) {
                        byte[] body = ("stand-in install package " + s(v, "version_name")).getBytes(StandardCharsets.UTF_8);
                        return new Raw(200, "application/vnd.android.package-archive", body);
                    }
                }
            }
            return new Raw(404, "text/plain", "no such package".getBytes(StandardCharsets.UTF_8));
        });
    }
}
