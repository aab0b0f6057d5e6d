// Part of the stand-in backend (stubs/server): apps — the web domains' authority, visit counts,
// public-service accounts and the user's subscriptions, the sign-up chains ("JieLong") of the work
// pages — and the IM message batch the app asks the server to send.
// JieLong record: {uid, creator_uid, title, content, create_dt, items[{operate_uid, content}]}.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Routes.*;

/**
 * Registers the app routes on the StubServer, all working on the shared Store. Every handler first
 * calls req.user() and does its reads and writes while synchronized on the store. Failures are
 * thrown through fail(...) with INVALID_PARAMETER or NOT_PERMITTED. The sign-up chain routes share
 * one record per chain, found by jieLong(...), whose items list holds at most one entry per user.
 * The message batch is checked in full before anything goes to s.im().deliver.
 */
final class AppRoutes {
    private AppRoutes() {
    }

    /** A public service; "{host}" in its home page stands for the address the client used. */
    static Map<String, Object> serviceJson(Map<String, Object> a, String host) {
        return obj("id", s(a, "id"), "name", s(a, "name"), "portrait_url", s(a, "portrait"),
                "description", s(a, "description"), "state", i(a, "state"), "type", i(a, "type"),
                "home_page_url", s(a, "home_page_url").replace("{host}", host), "create_dt", l(a, "createDt"), "update_dt", l(a, "updateDt"),
                "menu", s(a, "menu"), "menu_enable", !a.containsKey("menu_enable") || b(a, "menu_enable"),
                "input_enable", !a.containsKey("input_enable") || b(a, "input_enable"));
    }

    /**
     * Callers hold the store lock; a missing uid becomes an INVALID_PARAMETER failure rather than
     * a null.
     */
    static Map<String, Object> jieLong(Store store, String id) throws ApiException {
        Map<String, Object> j = store.find("jielongs", "uid", id);
        if (j == null) {
            throw fail(INVALID_PARAMETER, "no jielong " + id);
        }
        return j;
    }

    static void register(StubServer s) {
        Store store = s.store();

        // The web domains (host names, as the screens compare a page's host) and what their pages
        // may do ("msg" send messages, "loc" read the location).
        s.route("GET", "/api/apps/getDomanAuthority", req -> {
            req.user();
            String hostName = req.host().replaceFirst(":\\d+$", "");
            synchronized (store) {
                // Writing the list to text, replacing every "{hostname}" and parsing it back gives
                // a new structure, so the stored domains keep their placeholder for the next
                // caller.
                return data(Json.parse(Json.write(store.list("domains")).replace("{hostname}", hostName)));
            }
        });

        s.route("POST", "/api/apps/updateAppVisitCount", req -> {
            req.user();
            String id = need(req, "app_uid");
            synchronized (store) {
                Map<String, Object> counts = store.map("appVisits");
                // The read and the increment happen under the same lock, so two visits at once are
                // both counted.
                counts.put(id, l(counts, id) + 1);
            }
            return null;
        });

        // The public services the user follows.
        s.route("GET", "/api/apps/subscriptions", req -> {
            String me = req.user();
            synchronized (store) {
                long updated = 0;
                List<Map<String, Object>> apps = new ArrayList<>();
                for (Map<String, Object> a : store.list("publicServices")) {
                    List<String> subs = strList(a, "subscribers");
                    // A service with an empty subscribers list is shown to everyone. update_dt is
                    // the largest updateDt among the services returned, or 0 when none are.
                    if (subs.isEmpty() || subs.contains(me)) {
                        apps.add(serviceJson(a, req.host()));
                        updated = Math.max(updated, l(a, "updateDt"));
                    }
                }
                return obj("update_dt", updated, "apps", apps);
            }
        });

        // ---- sign-up chains ----

        s.route("POST", "/api/apps/JieLong/createJieLong", req -> {
            String me = req.user();
            Map<String, Object> body = req.json();
            // An empty title falls back to the content. For example, title "" and content "Lunch"
            // gives the title "Lunch". The trim check then rejects a title made only of spaces.
            String title = s(body, "title").isEmpty() ? s(body, "content") : s(body, "title");
            if (title.trim().isEmpty()) {
                throw fail(INVALID_PARAMETER, "empty title");
            }
            synchronized (store) {
                // items starts as an empty list; the update route appends entries to it and the
                // delete route removes them.
                Map<String, Object> j = obj("uid", store.newId("jl"), "creator_uid", me, "title", title,
                        "content", s(body, "content"), "create_dt", now(), "items", new ArrayList<>());
                store.list("jielongs").add(j);
                return obj("jielongId", s(j, "uid"), "uid", me, "create_dt", l(j, "create_dt"));
            }
        });

        s.route("GET", "/api/apps/JieLong/{id}/getJieLong", req -> {
            req.user();
            synchronized (store) {
                Map<String, Object> j = jieLong(store, req.vars.get("id"));
                List<Map<String, Object>> data = new ArrayList<>();
                for (Map<String, Object> item : objList(j, "items")) {
                    Map<String, Object> st = staff(store, s(item, "operate_uid"));
                    data.add(obj("content", s(item, "content"), "operate_uid", s(item, "operate_uid"),
                            "operate_name", s(st, "name"),
                            "main_org", obj("path", pathOf(store, s(st, "departId"), s(st, "companyId"))),
                            "main_duty", s(st, "duty")));
                }
                Map<String, Object> creator = staff(store, s(j, "creator_uid"));
                // count is the number of entries, and each entry carries its signer's name,
                // organisation path and duty.
                return obj("count", data.size(), "data", data, "uid", s(j, "uid"), "creator_uid", s(j, "creator_uid"),
                        "creator_name", s(creator, "name"), "create_dt", l(j, "create_dt"), "title", s(j, "title"),
                        "portrait_url", s(creator, "portrait"));
            }
        });

        // Signs the user up (or changes the entry).
        s.route("PUT", "/api/apps/JieLong/{id}/updateJieLong", req -> {
            String me = req.user();
            // operate_uid is optional and defaults to the caller; any other value is refused, so
            // users can only sign themselves up.
            String who = req.str("operate_uid") == null ? me : req.str("operate_uid");
            if (!who.equals(me)) {
                throw fail(NOT_PERMITTED, "sign yourself up only");
            }
            String content = need(req, "content");
            synchronized (store) {
                Map<String, Object> j = jieLong(store, req.vars.get("id"));
                // An existing entry of the caller has its content replaced, which keeps one entry
                // per user. Otherwise a new one is appended after the loop.
                for (Map<String, Object> item : objList(j, "items")) {
                    if (s(item, "operate_uid").equals(me)) {
                        item.put("content", content);
                        return null;
                    }
                }
                objList(j, "items").add(obj("operate_uid", me, "content", content));
            }
            return null;
        });

        // Takes the user's entry back out.
        s.route("DELETE", "/api/apps/JieLong/{id}/deleteJieLong", req -> {
            String me = req.user();
            String who = req.str("operate_uid") == null ? me : req.str("operate_uid");
            synchronized (store) {
                Map<String, Object> j = jieLong(store, req.vars.get("id"));
                // The chain's creator may remove anyone's entry; everyone else may remove only
                // their own.
                if (!who.equals(me) && !s(j, "creator_uid").equals(me)) {
                    throw fail(NOT_PERMITTED, "not your entry");
                }
                for (Map<String, Object> item : objList(j, "items")) {
                    if (s(item, "operate_uid").equals(who)) {
                        // The handler returns straight after removing, so the for-each never
                        // advances over the changed list.
                        objList(j, "items").remove(item);
                        return null;
                    }
                }
            }
            // Reached only when no entry belongs to who, after the lock has been released.
            throw fail(INVALID_PARAMETER, "not signed up");
        });

        s.route("GET", "/api/apps/{id}", req -> {
            req.user();
            synchronized (store) {
                Map<String, Object> a = store.find("publicServices", "id", req.vars.get("id"));
                if (a == null) {
                    throw fail(INVALID_PARAMETER, "no public service");
                }
                return serviceJson(a, req.host());
            }
        });

        // Messages the app asks the server to send for the user (e.g. ending encrypted chats before logout).
        s.route("POST", "/api/misc/message/batch", req -> {
            String me = req.user();
            Object list = req.json().get("messages");
            if (!(list instanceof List)) {
                throw fail(INVALID_PARAMETER, "no messages");
            }
            // Every message is validated before any is delivered, so one bad message rejects the
            // whole batch and nothing is sent.
            List<Map<String, Object>> checked = new ArrayList<>();
            for (Object o : (List<?>) list) {
                if (!(o instanceof Map)) {
                    throw fail(INVALID_PARAMETER, "bad message");
                }
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                if (s(m, "target_id").isEmpty() || s(m, "object_name").isEmpty()) {
                    throw fail(INVALID_PARAMETER, "message without target or type");
                }
                // sender_id may be left out; when it is given, it must be the caller.
                if (!s(m, "sender_id").isEmpty() && !s(m, "sender_id").equals(me)) {
                    throw fail(NOT_PERMITTED, "send as yourself only");
                }
                checked.add(m);
            }
            for (Map<String, Object> m : checked) {
                Object content = m.get("content");
                // String content is passed on as it is; any other value is first written out as
                // JSON.
                String json = content instanceof String ? (String) content : Json.write(content);
                // Without conversation_type, the message goes as a PRIVATE conversation.
                int type = m.containsKey("conversation_type") ? i(m, "conversation_type") : PRIVATE;
                s.im().deliver(me, type, s(m, "target_id"), s(m, "object_name"), json);
            }
            return null;
        });
    }
}
