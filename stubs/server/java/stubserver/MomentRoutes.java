// Part of the stand-in backend (stubs/server): the moment (work circle) server under /moment —
// the vendor token, settings and cover, timelines, feeds, comments and likes. The client sends
// App-Key and Vendor-Token headers; a missing or unknown token answers HTTP 401 with code 1002, so
// the client fetches a new one. New feeds, comments and mentions reach the people concerned through
// the IM service (RC:MomentsUpdate from the author; RC:MomentsComment and RC:MomentsMention from
// the moment sender "__moment__", in a SYSTEM conversation).
// Feed record: {feed_id, user_id, type, content, poi, create_dt, update_dt, mentions[], searchable_key,
// visible_scope, scope_ids[], org_ids[], deleted, comments[]}.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Routes.*;

final class MomentRoutes {
    static final int MISSING_PARAM = 1002;
    static final int INVALID_TYPE = 10100;
    static final int DELETED_FEED = 10104;
    static final int UP_TO_LIMIT_CHARS = 10105;
    static final int INVALID_COMMENT_TYPE = 10200;
    static final int EMPTY_COMMENTED_FEEDID = 10201;
    static final int EMPTY_COMMENT_CONTENT = 10202;
    static final String SENDER = "__moment__";
    /** Comments and mentions arrive in one conversation: SYSTEM (6) with the moment sender. */
    static final int SYSTEM_TYPE = 6;

    private MomentRoutes() {
    }

    /** The user of the request's Vendor-Token, or null. */
    static String tokenUser(Store store, Req req) {
        String token = req.header("Vendor-Token");
        Object u = token == null || token.isEmpty() ? null : store.map("vendorTokens").get(token);
        return u == null ? null : String.valueOf(u);
    }

    static Raw missingToken() {
        return new Raw(401, "application/json; charset=utf-8",
                Json.write(obj("code", MISSING_PARAM, "msg", "Missing param.")).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether the user may see the feed: the author always; a feed naming people or organisations,
     * those people and the members of those organisations (or companies); otherwise anyone.
     */
    static boolean canSee(Store store, Map<String, Object> f, String me) {
        if (b(f, "deleted")) {
            return false;
        }
        if (s(f, "user_id").equals(me)) {
            return true;
        }
        if (strList(f, "scope_ids").isEmpty() && strList(f, "org_ids").isEmpty()) {
            return true;
        }
        if (strList(f, "scope_ids").contains(me)) {
            return true;
        }
        Map<String, Object> st = staff(store, me);
        if (st != null) {
            for (String org : OrgRoutes.orgsOf(st)) {
                if (strList(f, "org_ids").contains(org)) {
                    return true;
                }
            }
            return strList(f, "org_ids").contains(s(st, "companyId"));
        }
        return false;
    }

    static Map<String, Object> commentJson(Map<String, Object> c) {
        return obj("comment_id", l(c, "comment_id"), "feed_id", l(c, "feed_id"), "type", i(c, "type"),
                "content", s(c, "content"), "reply_to", s(c, "reply_to"), "user_id", s(c, "user_id"),
                "create_dt", l(c, "create_dt"));
    }

    static Map<String, Object> feedJson(Map<String, Object> f) {
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Map<String, Object> c : objList(f, "comments")) {
            comments.add(commentJson(c));
        }
        return obj("user_id", s(f, "user_id"), "feed_id", l(f, "feed_id"), "type", i(f, "type"),
                "status", b(f, "deleted") ? 1 : 0, "content", s(f, "content"), "poi", s(f, "poi"),
                "create_dt", l(f, "create_dt"), "update_dt", l(f, "update_dt"), "mentions", strList(f, "mentions"),
                "comments", comments, "searchableKey", s(f, "searchable_key"), "visibleScope", i(f, "visible_scope"),
                "scopeIds", strList(f, "scope_ids"), "orgIds", strList(f, "org_ids"));
    }

    static Map<String, Object> feed(Store store, long fid) {
        return store.find("feeds", "feed_id", fid);
    }

    static Map<String, Object> feed(Store store, String fid) throws ApiException {
        try {
            return feed(store, Long.parseLong(fid));
        } catch (NumberFormatException e) {
            throw fail(EMPTY_COMMENTED_FEEDID, "bad feed id");
        }
    }

    /** A feed that is there and not deleted, else DELETED_FEED. */
    static Map<String, Object> liveFeed(Map<String, Object> f) throws ApiException {
        if (f == null || b(f, "deleted")) {
            throw fail(DELETED_FEED, "feed has been deleted");
        }
        return f;
    }

    static long nextId(Store store) {
        Map<String, Object> seq = store.map("momentSeq");
        long n = l(seq, "next") + 1;
        seq.put("next", n);
        return n;
    }

    /** A feed's timestamps only go up, so the client sees every change as newer. */
    static void touchFeed(Map<String, Object> f) {
        f.put("update_dt", Math.max(now(), l(f, "update_dt") + 1));
    }

    static Map<String, Object> timeline(Store store, String me, String owner, Req req) throws ApiException {
        long before = longParam(req, "before", 0);
        int limit = intParam(req, "limit", 20);
        List<Map<String, Object>> feeds = new ArrayList<>(store.list("feeds"));
        feeds.sort((a, b) -> Long.compare(l(b, "create_dt"), l(a, "create_dt")));
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> f : feeds) {
            if ((owner == null || s(f, "user_id").equals(owner)) && canSee(store, f, me)
                    && (before <= 0 || l(f, "create_dt") < before)) {
                ids.add(l(f, "feed_id"));
                if (limit > 0 && ids.size() >= limit) {
                    break;
                }
            }
        }
        return obj("feed_ids", ids);
    }

    /** A handler of the moment server: the user comes from the Vendor-Token header. */
    interface MomentHandler {
        Object handle(Req req, String me) throws Exception;
    }

    static void route(StubServer s, String method, String path, MomentHandler h) {
        s.route(method, "/moment" + path, req -> {
            String me;
            synchronized (s.store()) {
                me = tokenUser(s.store(), req);
            }
            return me == null ? missingToken() : h.handle(req, me);
        });
    }

    static void register(StubServer s) {
        Store store = s.store();

        // The access token of a staff (no other header needed).
        s.route("GET", "/moment/vendor/token", req -> {
            String user = req.query.get("user_id");
            synchronized (store) {
                if (user == null || staff(store, user) == null) {
                    return missingToken();
                }
                String token = token();
                store.map("vendorTokens").put(token, user);
                return token;
            }
        });

        route(s, "GET", "/setting", (req, me) -> {
            synchronized (store) {
                Map<String, Object> c = store.map("momentCovers");
                return obj("version", l(store.map("momentCoverVersions"), me), "cover", s(c, me));
            }
        });

        route(s, "GET", "/setting/{userId}/cover", (req, me) -> {
            synchronized (store) {
                return obj("cover", s(store.map("momentCovers"), req.vars.get("userId")));
            }
        });

        route(s, "PUT", "/setting/cover", (req, me) -> {
            String cover = need(req, "cover");
            synchronized (store) {
                store.map("momentCovers").put(me, cover);
                long v = store.nextVersion();
                store.map("momentCoverVersions").put(me, v);
                return obj("version", v, "cover", cover);
            }
        });

        route(s, "GET", "/timeline", (req, me) -> {
            synchronized (store) {
                return timeline(store, me, null, req);
            }
        });

        route(s, "POST", "/feed", (req, me) -> {
            Map<String, Object> body = req.json();
            int type = i(body, "type");
            if (type < 0 || type > 3) {
                throw fail(INVALID_TYPE, "invalid type");
            }
            String content = s(body, "content");
            Object parsed;
            try {
                parsed = content.isEmpty() ? null : Json.parse(content);
            } catch (RuntimeException e) {
                throw fail(INVALID_TYPE, "content is not JSON");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> bean = parsed instanceof Map ? (Map<String, Object>) parsed : obj();
            if (s(bean, "text").length() > 2000) {
                throw fail(UP_TO_LIMIT_CHARS, "Up to 2000 chars for content");
            }
            if (s(bean, "text").trim().isEmpty() && !(bean.get("media_data") instanceof List && !((List<?>) bean.get("media_data")).isEmpty())) {
                throw fail(INVALID_TYPE, "empty feed");
            }
            List<String> mentions = ids(body.get("mention_ids"));
            Map<String, Object> f;
            List<String> audience = new ArrayList<>();
            synchronized (store) {
                f = obj("feed_id", nextId(store), "user_id", me, "type", type, "content", content,
                        "poi", s(body, "poi"), "create_dt", now(), "update_dt", now(), "mentions", mentions,
                        "searchable_key", s(body, "searchable_key"), "visible_scope", i(body, "visible_scope"),
                        "scope_ids", ids(body.get("scope_ids")), "org_ids", ids(body.get("org_ids")),
                        "deleted", false, "comments", new ArrayList<>());
                store.list("feeds").add(f);
                for (Map<String, Object> st : store.list("staffs")) {
                    if (i(st, "state") != 2 && !s(st, "id").equals(me) && canSee(store, f, s(st, "id"))) {
                        audience.add(s(st, "id"));
                    }
                }
            }
            deliverEach(s, me, audience, "RC:MomentsUpdate", obj());
            for (String m : mentions) {
                if (!m.equals(me) && audience.contains(m)) {
                    deliver(s, SENDER, SYSTEM_TYPE, m, "RC:MomentsMention", obj("feed_id", l(f, "feed_id"), "from", me));
                }
            }
            return obj("feed_id", l(f, "feed_id"), "update_dt", l(f, "update_dt"));
        });

        // For each id: the whole feed when the client's update_dt (0 = none) is older, status 1 when
        // deleted or hidden, status 2 when unchanged.
        route(s, "POST", "/feeds", (req, me) -> {
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                Object list = req.json().get("feeds");
                if (list instanceof List) {
                    for (Object o : (List<?>) list) {
                        if (!(o instanceof Map)) {
                            continue;
                        }
                        @SuppressWarnings("unchecked") Map<String, Object> k = (Map<String, Object>) o;
                        Map<String, Object> f = feed(store, l(k, "feed_id"));
                        if (f == null) {
                            continue;
                        }
                        long known = l(k, "update_dt");
                        if (b(f, "deleted") || !canSee(store, f, me)) {
                            out.add(obj("feed_id", l(f, "feed_id"), "user_id", s(f, "user_id"), "status", 1,
                                    "update_dt", l(f, "update_dt")));
                        } else if (known <= 0 || known < l(f, "update_dt")) {
                            out.add(feedJson(f));
                        } else {
                            out.add(obj("feed_id", l(f, "feed_id"), "status", 2));
                        }
                    }
                }
                return out;
            }
        });

        route(s, "GET", "/feed/{fid}", (req, me) -> {
            synchronized (store) {
                Map<String, Object> f = liveFeed(feed(store, req.vars.get("fid")));
                if (!canSee(store, f, me)) {
                    throw fail(NOT_PERMITTED, "not visible");
                }
                return feedJson(f);
            }
        });

        route(s, "DELETE", "/feed/{fid}", (req, me) -> {
            synchronized (store) {
                Map<String, Object> f = liveFeed(feed(store, req.vars.get("fid")));
                if (!s(f, "user_id").equals(me)) {
                    throw fail(NOT_PERMITTED, "not your feed");
                }
                f.put("deleted", true);
                touchFeed(f);
                return null;
            }
        });

        // A comment (type 0) or a like (type 1); a user likes a feed once.
        route(s, "POST", "/comment", (req, me) -> {
            Map<String, Object> body = req.json();
            long fid = l(body, "feed_id");
            int type = body.containsKey("type") ? i(body, "type") : 0;
            String content = s(body, "content");
            String replyTo = s(body, "reply_to");
            if (fid <= 0) {
                throw fail(EMPTY_COMMENTED_FEEDID, "empty commented feed id");
            }
            if (type != 0 && type != 1) {
                throw fail(INVALID_COMMENT_TYPE, "invalid comment type");
            }
            if (type == 0 && content.trim().isEmpty()) {
                throw fail(EMPTY_COMMENT_CONTENT, "comment content is empty");
            }
            Map<String, Object> c;
            Map<String, Object> f;
            synchronized (store) {
                f = liveFeed(feed(store, fid));
                if (!canSee(store, f, me)) {
                    throw fail(NOT_PERMITTED, "not visible");
                }
                if (type == 1) {
                    for (Map<String, Object> old : objList(f, "comments")) {
                        if (i(old, "type") == 1 && s(old, "user_id").equals(me)) {
                            return obj("comment_id", l(old, "comment_id"));
                        }
                    }
                }
                c = obj("comment_id", nextId(store), "feed_id", fid, "type", type, "content", content,
                        "reply_to", replyTo, "user_id", me, "create_dt", now());
                objList(f, "comments").add(c);
                touchFeed(f);
            }
            List<String> tell = new ArrayList<>();
            tell.add(s(f, "user_id"));
            if (!replyTo.isEmpty() && !tell.contains(replyTo)) {
                tell.add(replyTo);
            }
            for (String u : tell) {
                if (!u.equals(me)) {
                    deliver(s, SENDER, SYSTEM_TYPE, u, "RC:MomentsComment", obj("feed_id", fid, "comment_id", l(c, "comment_id"),
                            "from", me, "reply_to", replyTo, "create_dt", l(c, "create_dt")));
                }
            }
            return obj("comment_id", l(c, "comment_id"));
        });

        // The comment's author, or the feed's, removes it.
        route(s, "DELETE", "/comment/{fid}/{cid}", (req, me) -> {
            synchronized (store) {
                Map<String, Object> f = liveFeed(feed(store, req.vars.get("fid")));
                for (Map<String, Object> c : objList(f, "comments")) {
                    if (Store.same(c.get("comment_id"), req.vars.get("cid"))) {
                        if (!s(c, "user_id").equals(me) && !s(f, "user_id").equals(me)) {
                            throw fail(NOT_PERMITTED, "not your comment");
                        }
                        objList(f, "comments").remove(c);
                        touchFeed(f);
                        return null;
                    }
                }
                throw fail(EMPTY_COMMENTED_FEEDID, "no such comment");
            }
        });

        route(s, "GET", "/{fid}/comments", (req, me) -> {
            synchronized (store) {
                Map<String, Object> f = liveFeed(feed(store, req.vars.get("fid")));
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> c : objList(f, "comments")) {
                    out.add(commentJson(c));
                }
                return out;
            }
        });

        route(s, "GET", "/{userId}/timeline", (req, me) -> {
            synchronized (store) {
                return timeline(store, me, req.vars.get("userId"), req);
            }
        });
    }
}
