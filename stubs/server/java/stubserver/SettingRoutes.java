// Part of the stand-in backend (stubs/server): the user's settings (notification quiet hours…),
// conversation settings (pinned to top), login-status subscriptions (presence), the device status
// of the multi-client screen, and conference calls (signalled to the participants through the IM
// service as RCE:ConfCallNtf). Setting changes tell the user's other clients (RCE:UpdateStatus).
// Presence: store.map("presence") userId -> [LoginStatusEntity]; AuthRoutes reports logins and logouts.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubserver.Routes.*;

final class SettingRoutes {
    /** How long a login-status subscription lasts, in seconds. */
    static final long PRESENCE_SECONDS = 3600;

    private SettingRoutes() {
    }

    /** Records the user's status on a platform and tells the subscribers (RCE:PresNtf). */
    static void presence(StubServer s, String userId, String title, String value) {
        Store store = s.store();
        List<String> subscribers = new ArrayList<>();
        Map<String, Object> entity = obj("type", 0, "targetId", userId, "title", title, "value", value, "updateDt", now());
        synchronized (store) {
            Object list = store.map("presence").get(userId);
            List<Object> states = list instanceof List ? castList(list) : new ArrayList<>();
            states.removeIf(o -> o instanceof Map && title.equals(String.valueOf(((Map<?, ?>) o).get("title"))));
            states.add(entity);
            store.map("presence").put(userId, states);
            Map<String, Object> subs = store.map("presenceSubs");
            if (subs.get(userId) instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> until = (Map<String, Object>) subs.get(userId);
                for (Map.Entry<String, Object> e : until.entrySet()) {
                    if (e.getValue() instanceof Number && ((Number) e.getValue()).longValue() > now()) {
                        subscribers.add(e.getKey());
                    }
                }
            }
        }
        for (String sub : subscribers) {
            deliver(s, SYSTEM, PRIVATE, sub, "RCE:PresNtf", entity);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    /** A call as the app's ConferenceCallInfo. */
    static Map<String, Object> callJson(Map<String, Object> c) {
        List<Map<String, Object>> inside = new ArrayList<>();
        List<Map<String, Object>> outside = new ArrayList<>();
        for (Map<String, Object> p : objList(c, "participants")) {
            (b(p, "external") ? outside : inside).add(obj("user_id", s(p, "user_id"), "status", i(p, "status")));
        }
        return obj("id", s(c, "id"), "initiator", s(c, "initiator"), "media_type", i(c, "media_type"),
                "start_time", l(c, "start_time"), "participants", inside, "external_participants", outside);
    }

    static void signal(StubServer s, Map<String, Object> c, String action, String except) {
        for (Map<String, Object> p : objList(c, "participants")) {
            if (!b(p, "external") && !s(p, "user_id").equals(except)) {
                deliver(s, SYSTEM, PRIVATE, s(p, "user_id"), "RCE:ConfCallNtf", obj("action", action, "call", callJson(c)));
            }
        }
    }

    /** A call that has not ended. */
    static Map<String, Object> liveCall(Store store, String id) throws ApiException {
        Map<String, Object> c = store.find("conferenceCalls", "id", id);
        if (c == null || b(c, "ended")) {
            throw fail(INVALID_PARAMETER, "no such call");
        }
        return c;
    }

    static Map<String, Object> participant(Map<String, Object> c, String me) throws ApiException {
        for (Map<String, Object> p : objList(c, "participants")) {
            if (s(p, "user_id").equals(me)) {
                return p;
            }
        }
        throw fail(NOT_PERMITTED, "not in this call");
    }

    static void register(StubServer s) {
        Store store = s.store();

        s.route("GET", "/api/user/settings", req -> {
            String me = req.user();
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> r : store.findAll("userSettings", "owner", me)) {
                    out.add(obj("setting_type", s(r, "setting_type"), "value", s(r, "value"), "extra", s(r, "extra")));
                }
                return out;
            }
        });

        // Quiet hours: value "HH:mm:ss" (empty = off), extra the length in minutes (0..1439).
        s.route("PUT", "/api/user/settings/{type}", req -> {
            String me = req.user();
            String type = req.vars.get("type");
            String value = req.str("value") == null ? "" : req.str("value");
            String extra = req.str("extra") == null ? "" : req.str("extra");
            if ("notification_quiet_hours".equals(type) && !value.isEmpty()) {
                int minutes;
                try {
                    minutes = Integer.parseInt(extra);
                } catch (NumberFormatException e) {
                    minutes = -1;
                }
                if (!value.matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d") || minutes < 0 || minutes > 1439) {
                    throw fail(INVALID_PARAMETER, "bad quiet hours");
                }
            }
            synchronized (store) {
                Map<String, Object> r = owned(store, "userSettings", me, "setting_type", type);
                if (r == null) {
                    r = obj("owner", me, "setting_type", type);
                    store.list("userSettings").add(r);
                }
                r.put("value", value);
                r.put("extra", extra);
            }
            statusUpdated(s, me, 7);
            return null;
        });

        s.route("GET", "/api/conversations/settings", req -> {
            String me = req.user();
            synchronized (store) {
                long version = 0;
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> r : store.findAll("conversationSettings", "owner", me)) {
                    version = Math.max(version, l(r, "version"));
                    out.add(obj("id", s(r, "id"), "type", i(r, "type"), "top", b(r, "top"),
                            "not_disturb", b(r, "not_disturb"), "background", s(r, "background")));
                }
                return obj("version", version, "settings", out);
            }
        });

        s.route("PUT", "/api/conversations/{type}/{id}/top", req -> {
            String me = req.user();
            int type = Integer.parseInt(req.vars.get("type"));
            String id = req.vars.get("id");
            Object top = req.field("top");
            if (!(top instanceof Boolean)) {
                throw fail(INVALID_PARAMETER, "top is true or false");
            }
            synchronized (store) {
                Map<String, Object> r = null;
                for (Map<String, Object> x : store.findAll("conversationSettings", "owner", me)) {
                    if (s(x, "id").equals(id) && i(x, "type") == type) {
                        r = x;
                    }
                }
                if (r == null) {
                    r = obj("owner", me, "id", id, "type", type, "not_disturb", false, "background", "");
                    store.list("conversationSettings").add(r);
                }
                r.put("top", top);
                touch(store, r);
            }
            statusUpdated(s, me, 3);
            return null;
        });

        // Subscribing to a user's login status: their current states, and notices until it runs out.
        s.route("POST", "/api/presence/subscribe/{userId}", req -> {
            String me = req.user();
            String target = req.vars.get("userId");
            synchronized (store) {
                needStaff(store, target);
                Map<String, Object> subs = store.map("presenceSubs");
                if (!(subs.get(target) instanceof Map)) {
                    subs.put(target, obj());
                }
                @SuppressWarnings("unchecked") Map<String, Object> until = (Map<String, Object>) subs.get(target);
                until.put(me, now() + PRESENCE_SECONDS * 1000);
                Object states = store.map("presence").get(target);
                return obj("datas", states instanceof List ? states : new ArrayList<>(), "duration", PRESENCE_SECONDS);
            }
        });

        s.route("POST", "/api/presence/unsubscribe/{userId}", req -> {
            String me = req.user();
            synchronized (store) {
                Object until = store.map("presenceSubs").get(req.vars.get("userId"));
                if (until instanceof Map) {
                    ((Map<?, ?>) until).remove(me);
                }
            }
            return null;
        });

        // The desktop client's settings the phone shows (pc_lock_screen: whether it is locked).
        s.route("GET", "/api/devices/status", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> st = needStaff(store, me);
                return data(new ArrayList<>(Collections.singletonList(
                        obj("name", "pc_lock_screen", "value", String.valueOf(b(st, "pcLockScreen"))))));
            }
        });

        // ---- conference calls: members are staff ids or, for outside people, phone numbers ----

        s.route("POST", "/api/conference/calls", req -> {
            String me = req.user();
            List<String> members = ids(req.field("member_ids"));
            members.remove(me);
            if (members.isEmpty()) {
                throw fail(INVALID_PARAMETER, "no members");
            }
            Map<String, Object> c;
            synchronized (store) {
                List<Map<String, Object>> parts = new ArrayList<>();
                parts.add(obj("user_id", me, "status", 1, "external", false));
                for (String m : members) {
                    boolean staff = staff(store, m) != null;
                    if (!staff && !m.matches("\\+?\\d{5,15}")) {
                        throw fail(STAFF_NOT_FOUND, "no staff or phone " + m);
                    }
                    parts.add(obj("user_id", m, "status", 0, "external", !staff));
                }
                c = obj("id", store.newId("call"), "initiator", me, "media_type", intParam(req, "media_type", 1),
                        "start_time", now(), "participants", parts, "ended", false);
                store.list("conferenceCalls").add(c);
                signal(s, c, "invite", me);
                return callJson(c);
            }
        });

        s.route("POST", "/api/conference/calls/{id}/accept", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> c = liveCall(store, req.vars.get("id"));
                participant(c, me).put("status", 1);
                signal(s, c, "update", me);
                return callJson(c);
            }
        });

        // Leaving; the call ends when at most one person is still in it.
        s.route("POST", "/api/conference/calls/{id}/hangup", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> c = liveCall(store, req.vars.get("id"));
                participant(c, me).put("status", 2);
                int inside = 0;
                for (Map<String, Object> p : objList(c, "participants")) {
                    if (!b(p, "external") && i(p, "status") != 2) {
                        inside++;
                    }
                }
                if (inside < 2) {
                    c.put("ended", true);
                    signal(s, c, "end", me);
                } else {
                    signal(s, c, "update", me);
                }
            }
            return null;
        });
    }
}
