// Part of the stand-in backend (stubs/server): friends (mostly outside visitors) — the list,
// requests (invite, accept, read, expiry), relationship, removal — and the external-contact host's
// "add by phone" page (its own answer convention: {"code":"1"} is success).
// Friend record: {owner, id, both, createDt, updateDt}; request: {request_id, from, to, content, state
// (1 waiting, 3 accepted), readByTo, createDt, updateDt}.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Routes.*;

final class FriendRoutes {
    /** A request not accepted within a week times out. */
    static final long REQUEST_TTL_MS = 7L * 24 * 3600 * 1000;

    private FriendRoutes() {
    }

    static Map<String, Object> friend(Store store, String owner, String id) {
        return owned(store, "friends", owner, "id", id);
    }

    /** Makes the two users friends of each other. */
    static void befriend(Store store, String a, String b) {
        for (String[] pair : new String[][]{{a, b}, {b, a}}) {
            Map<String, Object> f = friend(store, pair[0], pair[1]);
            if (f == null) {
                f = obj("owner", pair[0], "id", pair[1], "createDt", now());
                store.list("friends").add(f);
            }
            f.put("both", 1);
            f.put("deleted", false);
            touch(store, f);
        }
    }

    static int stateFor(Map<String, Object> r, String me) {
        int state = i(r, "state");
        if (state == 1 && now() - l(r, "createDt") > REQUEST_TTL_MS) {
            return 4;
        }
        return state == 1 ? (s(r, "from").equals(me) ? 1 : 2) : state;
    }

    /** A request as the user sees it (FriendRequestInfo): uid is the other person. */
    static Map<String, Object> requestJson(Store store, Map<String, Object> r, String me) {
        String other = s(r, "from").equals(me) ? s(r, "to") : s(r, "from");
        Map<String, Object> st = staff(store, other);
        return obj("uid", other, "request_id", s(r, "request_id"), "name", s(st, "name"), "portrait_url", s(st, "portrait"),
                "content", s(r, "content"), "state", stateFor(r, me),
                "read_state", s(r, "from").equals(me) || b(r, "readByTo") ? 1 : 0,
                "create_dt", l(r, "createDt"), "update_dt", l(r, "updateDt"));
    }

    static Map<String, Object> lastRequest(Store store, String a, String b) {
        Map<String, Object> last = null;
        for (Map<String, Object> r : store.list("friendRequests")) {
            if ((s(r, "from").equals(a) && s(r, "to").equals(b)) || (s(r, "from").equals(b) && s(r, "to").equals(a))) {
                last = r;
            }
        }
        return last;
    }

    static void register(StubServer s) {
        Store store = s.store();

        s.route("GET", "/api/friends", req -> {
            String me = req.user();
            synchronized (store) {
                long version = 0;
                List<Map<String, Object>> data = new ArrayList<>();
                for (Map<String, Object> f : store.findAll("friends", "owner", me)) {
                    version = Math.max(version, l(f, "version"));
                    Map<String, Object> st = staff(store, s(f, "id"));
                    if (b(f, "deleted") || st == null) {
                        continue;
                    }
                    Map<String, Object> item = staffJson(store, st);
                    item.put("is_both_friend", i(f, "both"));
                    item.put("create_dt", l(f, "createDt"));
                    item.put("update_dt", l(f, "updateDt"));
                    data.add(item);
                }
                return obj("data", data, "version", version);
            }
        });

        s.route("GET", "/api/friends/requests", req -> {
            String me = req.user();
            synchronized (store) {
                long version = 0;
                List<Map<String, Object>> data = new ArrayList<>();
                for (Map<String, Object> r : store.list("friendRequests")) {
                    if (s(r, "from").equals(me) || s(r, "to").equals(me)) {
                        version = Math.max(version, l(r, "version"));
                        data.add(0, requestJson(store, r, me));
                    }
                }
                return obj("data", data, "version", version);
            }
        });

        s.route("POST", "/api/friends/requests/read", req -> {
            String me = req.user();
            synchronized (store) {
                for (Map<String, Object> r : store.findAll("friendRequests", "to", me)) {
                    r.put("readByTo", true);
                }
            }
            return null;
        });

        s.route("POST", "/api/friends/invite", req -> {
            String me = req.user();
            String id = need(req, "id");
            synchronized (store) {
                needStaff(store, id);
                if (id.equals(me)) {
                    throw fail(INVALID_PARAMETER, "cannot befriend yourself");
                }
                Map<String, Object> f = friend(store, me, id);
                if (f != null && !b(f, "deleted") && i(f, "both") == 1) {
                    throw fail(FRIEND_ALREADY_CREATED, "already friends");
                }
                Map<String, Object> r = obj("request_id", store.newId("fr"), "from", me, "to", id,
                        "content", req.str("content") == null ? "" : req.str("content"), "state", 1,
                        "readByTo", false, "createDt", now());
                touch(store, r);
                store.list("friendRequests").add(r);
            }
            return null;
        });

        s.route("POST", "/api/friends/requests/{rid}/accept", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> r = store.find("friendRequests", "request_id", req.vars.get("rid"));
                if (r == null || !s(r, "to").equals(me)) {
                    throw fail(INVALID_PARAMETER, "no such request");
                }
                int state = stateFor(r, me);
                if (state == 4) {
                    throw fail(FRIEND_REQUEST_TIMEOUT, "request timed out");
                }
                if (state == 3) {
                    throw fail(FRIEND_ALREADY_CREATED, "already accepted");
                }
                r.put("state", 3);
                touch(store, r);
                befriend(store, me, s(r, "from"));
            }
            return null;
        });

        s.route("GET", "/api/friends/relationship/{id}", req -> {
            String me = req.user();
            String id = req.vars.get("id");
            synchronized (store) {
                needStaff(store, id);
                Map<String, Object> f = friend(store, me, id);
                Map<String, Object> r = lastRequest(store, me, id);
                boolean isFriend = f != null && !b(f, "deleted");
                int status = isFriend ? 3 : r == null ? 0 : stateFor(r, me);
                return obj("is_friend", isFriend, "status", status, "request_id", s(r, "request_id"), "content", s(r, "content"));
            }
        });

        // Removes the friend on the user's side; the other keeps a one-way friend.
        s.route("DELETE", "/api/friends/{id}", req -> {
            String me = req.user();
            String id = req.vars.get("id");
            synchronized (store) {
                Map<String, Object> f = friend(store, me, id);
                if (f == null || b(f, "deleted")) {
                    throw fail(STAFF_NOT_FOUND, "not a friend");
                }
                f.put("deleted", true);
                touch(store, f);
                Map<String, Object> back = friend(store, id, me);
                if (back != null) {
                    back.put("both", 0);
                    touch(store, back);
                }
            }
            return null;
        });

        // The external-contact host: str1 the contact's phone, str3 the user's own mobile, str5 the
        // contact's name. A phone without an account gets a visitor account; both become friends.
        s.route("GET", "/external/add", req -> {
            String phone = req.query.getOrDefault("str1", "").trim();
            String mine = req.query.getOrDefault("str3", "").trim();
            String name = req.query.getOrDefault("str5", "").trim();
            synchronized (store) {
                if (!phone.matches("1\\d{10}")) {
                    return Raw.json(obj("code", "0", "msg", "手机号格式不正确"));
                }
                Map<String, Object> me = mine.isEmpty() ? null : AuthRoutes.byAccount(store, mine);
                if (me == null) {
                    return Raw.json(obj("code", "0", "msg", "当前用户不存在"));
                }
                Map<String, Object> other = AuthRoutes.byAccount(store, phone);
                if (other == me) {
                    return Raw.json(obj("code", "0", "msg", "不能添加自己"));
                }
                if (other == null) {
                    other = obj("id", store.newId("v"), "name", name.isEmpty() ? phone : name, "account", phone,
                            "mobile", phone, "password", "", "email", "", "departId", "", "companyId", "", "duty", "",
                            "staffNo", "", "userType", 1, "state", 0, "createDt", now());
                    touch(store, other);
                    store.list("staffs").add(other);
                }
                Map<String, Object> f = friend(store, s(me, "id"), s(other, "id"));
                if (f != null && !b(f, "deleted") && i(f, "both") == 1) {
                    return Raw.json(obj("code", "0", "msg", "对方已是您的好友"));
                }
                befriend(store, s(me, "id"), s(other, "id"));
                return Raw.json(obj("code", "1", "msg", "添加成功"));
            }
        });
    }
}
