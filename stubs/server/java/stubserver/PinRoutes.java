// Part of the stand-in backend (stubs/server): pins (urgent notices) — create now or delayed,
// boxes, search, detail, receivers, attachments, comments, confirm, remind, revoke, delete, counts —
// the distribution groups of pin receivers, and the count of pending approvals (/pins/undo).
// Receivers and creators are told through the IM service with the app's pin message types.
// Pin record: {uid, creatorId, title, content, receivers[], confirmed{uid:time}, createDt, sendDt,
// sent, delayedTime, pinType, urgent, pinPath, forwardFrom, attachments[], comments[], readComments{uid:time},
// hiddenFor[], revoked, options{send_email, send_sms, send_sms_type, send_see}}.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static stubserver.Routes.*;

final class PinRoutes {
    private PinRoutes() {
    }

    static boolean visible(Map<String, Object> p, String me) {
        if (b(p, "revoked") || strList(p, "hiddenFor").contains(me)) {
            return false;
        }
        return s(p, "creatorId").equals(me) || (b(p, "sent") && strList(p, "receivers").contains(me));
    }

    static Map<String, Object> needPin(Store store, String uid, String me) throws ApiException {
        Map<String, Object> p = store.find("pins", "uid", uid);
        if (p == null || !visible(p, me)) {
            throw fail(INVALID_PARAMETER, "no pin " + uid);
        }
        return p;
    }

    /** Comments on the pin by others that the user has not read yet. */
    static int unreadComments(Map<String, Object> p, String me) {
        long read = l(mapOf(p, "readComments"), me);
        int n = 0;
        for (Map<String, Object> c : objList(p, "comments")) {
            if (!s(c, "publisher_uid").equals(me) && l(c, "create_dt") > read) {
                n++;
            }
        }
        return n;
    }

    /** A pin as the user sees it, in the app's PinMessageInfo shape. */
    static Map<String, Object> pinJson(Store store, Map<String, Object> p, String me) {
        List<String> receivers = strList(p, "receivers");
        Map<String, Object> confirmed = mapOf(p, "confirmed");
        Map<String, Object> creator = staff(store, s(p, "creatorId"));
        Map<String, Object> options = p.get("options") instanceof Map ? castMap(p.get("options")) : obj();
        List<Map<String, Object>> forwards = new ArrayList<>();
        for (Map<String, Object> f : store.list("pins")) {
            if (Store.same(f.get("forwardFrom"), p.get("uid")) && visible(f, me)) {
                forwards.add(obj("uid", s(f, "uid"), "creator_uid", s(f, "creatorId"), "title", s(f, "title"),
                        "content", s(f, "content"), "send_dt", l(f, "sendDt"), "receiver_ids", strList(f, "receivers")));
            }
        }
        Map<String, Object> m = obj(
                "uid", s(p, "uid"),
                "creator_uid", s(p, "creatorId"),
                "creatorName", s(creator, "name"),
                "creatorPortrait", s(creator, "portrait"),
                "title", s(p, "title"),
                "content", s(p, "content"),
                "create_dt", l(p, "createDt"),
                "send_dt", l(p, "sendDt"),
                "delayed", l(p, "delayedTime") > 0,
                "delayed_send_time", l(p, "delayedTime"),
                "delayed_send_dt", l(p, "delayedTime"),
                "type", b(p, "sent") ? 1 : 0,
                "confirmed", confirmed.containsKey(me),
                "confirm_dt", l(confirmed, me),
                "receiver_ids", receivers,
                "receiver_count", receivers.size(),
                "receiver_uid", receivers.isEmpty() ? "" : receivers.get(0),
                "receiver_name", receivers.isEmpty() ? "" : nameOf(store, receivers.get(0)),
                "names", namesOf(store, receivers),
                "un_confirm_count", receivers.size() - confirmed.size(),
                "comment_count", objList(p, "comments").size(),
                "un_read_comment_count", unreadComments(p, me),
                "attachment_count", objList(p, "attachments").size(),
                "attachments", attachmentsJson(p),
                "urgent_status", i(p, "urgent"),
                "pin_type", i(p, "pinType"),
                "pin_path", s(p, "pinPath"),
                "send_email", b(options, "send_email"),
                "send_sms", b(options, "send_sms"),
                "send_sms_type", i(options, "send_sms_type"),
                "send_see", i(options, "send_see"),
                "forwardPins", forwards);
        return m;
    }

    static List<Map<String, Object>> attachmentsJson(Map<String, Object> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : objList(p, "attachments")) {
            out.add(obj("uid", s(a, "uid"), "pin_uid", s(p, "uid"), "name", s(a, "name"), "saved_name", s(a, "name"),
                    "mime_type", s(a, "mime_type"), "size", l(a, "size"), "url", s(a, "url"), "create_dt", l(p, "createDt")));
        }
        return out;
    }

    /** Sends a pin to its receivers: it is published now (PinMessage to each receiver). */
    static void publish(StubServer s, Map<String, Object> p) {
        p.put("sent", true);
        p.put("sendDt", now());
        sendPin(s, p, strList(p, "receivers"));
    }

    /** The pin, as a PinMessage from its creator, to the users (published, added or reminded). */
    static void sendPin(StubServer s, Map<String, Object> p, List<String> to) {
        deliverEach(s, s(p, "creatorId"), to, "RCE:Pin", obj("creatorUid", s(p, "creatorId"), "pinUid", s(p, "uid"),
                "content", s(p, "content"), "timestamp", now()));
    }

    /** What a user did to a pin, as the app's pin notices carry it (confirm, delete, revoke). */
    static Map<String, Object> byOperator(String me, Map<String, Object> p) {
        return obj("operatorUid", me, "pinUid", s(p, "uid"), "timestamp", now());
    }

    /** The receiver confirms the pin (once); the creator is told (RCE:PinConfirm). */
    static void confirm(StubServer s, Map<String, Object> p, String me) {
        if (!mapOf(p, "confirmed").containsKey(me)) {
            mapOf(p, "confirmed").put(me, now());
            deliver(s, me, PRIVATE, s(p, "creatorId"), "RCE:PinConfirm", byOperator(me, p));
        }
    }

    static void needCreator(Map<String, Object> p, String me, String what) throws ApiException {
        if (!s(p, "creatorId").equals(me)) {
            throw fail(NOT_PERMITTED, "only the creator " + what);
        }
    }

    /** The pins the user received and has not confirmed yet. */
    static List<Map<String, Object>> unconfirmed(Store store, String me) {
        List<Map<String, Object>> pins = new ArrayList<>();
        for (Map<String, Object> p : box(store, me, 1)) {
            if (!mapOf(p, "confirmed").containsKey(me)) {
                pins.add(p);
            }
        }
        return pins;
    }

    /** The user's change to a distribution group, told to the user's clients. */
    static void groupChanged(StubServer s, String me, Map<String, Object> g, String objectName) {
        deliver(s, SYSTEM, PRIVATE, me, objectName, obj("pinGroupUid", s(g, "uid"), "timestamp", now(), "operatorUid", me));
    }

    /** Publishes the delayed pins whose time has come. */
    static void releaseDue(StubServer s) {
        synchronized (s.store()) {
            for (Map<String, Object> p : s.store().list("pins")) {
                if (!b(p, "sent") && !b(p, "cancelled") && l(p, "delayedTime") > 0 && l(p, "delayedTime") <= now()) {
                    publish(s, p);
                }
            }
        }
    }

    /** The pins of a box as the user sees them, newest first: 0 all, 1 received, 2 sent. */
    static List<Map<String, Object>> box(Store store, String me, int type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : store.list("pins")) {
            if (!visible(p, me) || b(p, "cancelled")) {
                continue;
            }
            boolean mine = s(p, "creatorId").equals(me);
            if ((type == 1 && mine) || (type == 2 && !mine)) {
                continue;
            }
            out.add(p);
        }
        out.sort(Comparator.comparingLong((Map<String, Object> p) -> Math.max(l(p, "sendDt"), l(p, "createDt"))).reversed());
        return out;
    }

    static Map<String, Object> listJson(Store store, List<Map<String, Object>> pins, String me, int offset, int limit) {
        List<Map<String, Object>> out = jsonAll(store, page(pins, offset, limit), me);
        return obj("data", out, "count", out.size(), "offset", offset, "total_count", pins.size());
    }

    static List<Map<String, Object>> jsonAll(Store store, List<Map<String, Object>> pins, String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : pins) {
            out.add(pinJson(store, p, me));
        }
        return out;
    }

    static boolean pinMatches(Store store, Map<String, Object> p, String kw) {
        if (kw == null || kw.trim().isEmpty()) {
            return true;
        }
        String k = kw.trim().toLowerCase(Locale.ROOT);
        if (s(p, "title").toLowerCase(Locale.ROOT).contains(k) || s(p, "content").toLowerCase(Locale.ROOT).contains(k)) {
            return true;
        }
        Map<String, Object> creator = staff(store, s(p, "creatorId"));
        return creator != null && nameMatches(creator, k);
    }

    static void checkReceivers(Store store, List<String> receivers) throws ApiException {
        int max = i(feature(store, "pin"), "max_receiver_count");
        if (receivers.isEmpty() || (max > 0 && receivers.size() > max)) {
            throw fail(INVALID_PARAMETER, "receivers: 1 to " + max);
        }
        for (String r : receivers) {
            needStaff(store, r);
        }
    }

    /** A distribution group as the app's DistributionGroupInfo. */
    static Map<String, Object> groupJson(Store store, Map<String, Object> g) {
        List<String> ids = strList(g, "receivers");
        return obj("pinGroup_uid", s(g, "uid"), "pinGroup_name", s(g, "name"), "receiver_ids", ids,
                "mainly", i(g, "mainly"), "id", s(g, "uid"), "name", s(g, "name"), "count", ids.size(),
                "itemName", String.join(",", namesOf(store, ids)));
    }

    static Map<String, Object> needGroup(Store store, String uid, String me) throws ApiException {
        Map<String, Object> g = store.find("pinGroups", "uid", uid);
        if (g == null || !s(g, "owner").equals(me)) {
            throw fail(GROUP_NOT_FOUND, "no distribution group " + uid);
        }
        return g;
    }

    static void checkGroupName(Store store, String me, String name, String uid) throws ApiException {
        if (name == null || name.trim().isEmpty() || name.trim().length() > 32) {
            throw fail(USER_NAME_INVALID_FORMAT, "bad group name");
        }
        for (Map<String, Object> g : store.findAll("pinGroups", "owner", me)) {
            if (s(g, "name").equals(name.trim()) && !s(g, "uid").equals(uid == null ? "" : uid)) {
                throw fail(INVALID_PARAMETER, "name in use");
            }
        }
    }

    static void register(StubServer s) {
        registerGroups(s);
        Store store = s.store();
        Timer[] timer = new Timer[1];

        s.route("POST", "/api/pins", req -> {
            String me = req.user();
            Map<String, Object> body = req.json();
            List<String> receivers = ids(body.get("receiver_ids"));
            receivers.remove(me);
            String content = s(body, "content");
            if (content.trim().isEmpty()) {
                throw fail(INVALID_PARAMETER, "empty pin");
            }
            long delayed = b(body, "delayed") ? l(body, "delayed_send_time") : 0;
            Map<String, Object> p;
            synchronized (store) {
                checkReceivers(store, receivers);
                List<Map<String, Object>> attachments = new ArrayList<>();
                if (body.get("attachments") instanceof List) {
                    for (Object a : (List<?>) body.get("attachments")) {
                        Map<String, Object> am = castMap(a);
                        attachments.add(obj("uid", store.newId("pa"), "name", s(am, "name"), "size", l(am, "size"),
                                "mime_type", s(am, "mime_type"), "url", s(am, "url")));
                    }
                }
                String path = s(body, "pin_path");
                String from = "";
                for (String part : path.split("[,/]")) {
                    if (store.find("pins", "uid", part.trim()) != null) {
                        from = part.trim();
                    }
                }
                p = obj("uid", store.newId("p"), "creatorId", me, "title", s(body, "title"), "content", content,
                        "receivers", receivers, "confirmed", new LinkedHashMap<String, Object>(), "createDt", now(),
                        "sendDt", 0L, "sent", false, "delayedTime", delayed, "pinType", i(body, "pin_type"),
                        "urgent", i(body, "urgent_status"), "pinPath", path, "forwardFrom", from,
                        "attachments", attachments, "comments", new ArrayList<>(),
                        "options", obj("send_email", b(body, "send_email"), "send_sms", b(body, "send_sms"),
                                "send_sms_type", i(body, "send_sms_type"), "send_see", i(body, "send_see")));
                store.list("pins").add(p);
                if (delayed > now()) {
                    if (timer[0] == null) {
                        timer[0] = new Timer("stub-pins", true);
                    }
                    timer[0].schedule(new TimerTask() {
                        @Override
                        public void run() {
                            releaseDue(s);
                        }
                    }, delayed - now());
                } else {
                    publish(s, p);
                }
                return pinJson(store, p, me);
            }
        });

        int[] boxTypes = {0, 1, 2};
        String[] boxPaths = {"/api/pins", "/api/pins/inboxAll", "/api/pins/outboxAll"};
        String[] searchPaths = {"/api/pins/allMobileSearch", "/api/pins/mobileSearchInbox", "/api/pins/mobileSearchOutbox"};
        for (int k = 0; k < 3; k++) {
            int type = boxTypes[k];
            // A box, newest first, sent after start and before end (0 = no bound).
            s.route("GET", boxPaths[k], req -> {
                String me = req.user();
                releaseDue(s);
                long start = longParam(req, "start", 0);
                long end = longParam(req, "end", 0);
                synchronized (store) {
                    List<Map<String, Object>> pins = new ArrayList<>();
                    for (Map<String, Object> p : box(store, me, type)) {
                        long t = Math.max(l(p, "sendDt"), l(p, "createDt"));
                        if (t > start && (end == 0 || t < end)) {
                            pins.add(p);
                        }
                    }
                    return listJson(store, pins, me, intParam(req, "offset", 0), intParam(req, "limit", 0));
                }
            });
            // The pins of a box whose title, content or creator's name holds the keyword.
            s.route("GET", searchPaths[k], req -> {
                String me = req.user();
                long end = longParam(req, "pageEnd", 0);
                synchronized (store) {
                    List<Map<String, Object>> pins = new ArrayList<>();
                    for (Map<String, Object> p : box(store, me, type)) {
                        if (pinMatches(store, p, req.query.get("keyword")) && (end == 0 || l(p, "sendDt") < end)) {
                            pins.add(p);
                        }
                    }
                    return listJson(store, pins, me, intParam(req, "offset", 0), intParam(req, "limit", 0));
                }
            });
        }

        // Counts and lists of the badges.
        s.route("GET", "/api/pins/unconfirmedcount", req -> {
            String me = req.user();
            releaseDue(s);
            synchronized (store) {
                return obj("count", unconfirmed(store, me).size());
            }
        });
        s.route("GET", "/api/pins/inbox/unconfirm", req -> {
            String me = req.user();
            releaseDue(s);
            synchronized (store) {
                return jsonAll(store, unconfirmed(store, me), me);
            }
        });
        String[] countPaths = {"/api/pins/unreadcommentcount", "/api/pins/inbox/unreadcommentcount", "/api/pins/outbox/unreadcommentcount"};
        String[] unreadPaths = {"/api/pins/unread", "/api/pins/inbox/unread", "/api/pins/outbox/unread"};
        for (int k = 0; k < 3; k++) {
            int type = boxTypes[k];
            s.route("GET", countPaths[k], req -> {
                String me = req.user();
                synchronized (store) {
                    int n = 0;
                    for (Map<String, Object> p : box(store, me, type)) {
                        n += unreadComments(p, me);
                    }
                    return obj("count", n);
                }
            });
            s.route("GET", unreadPaths[k], req -> {
                String me = req.user();
                synchronized (store) {
                    List<Map<String, Object>> pins = new ArrayList<>();
                    for (Map<String, Object> p : box(store, me, type)) {
                        if (unreadComments(p, me) > 0) {
                            pins.add(p);
                        }
                    }
                    return jsonAll(store, pins, me);
                }
            });
        }

        // Pending approvals of the user.
        s.route("GET", "/api/pins/undo", req -> {
            String me = req.user();
            synchronized (store) {
                int n = 0;
                for (Map<String, Object> a : store.findAll("approvals", "approver", me)) {
                    if (i(a, "state") == 0) {
                        n++;
                    }
                }
                return obj("count", n);
            }
        });

        // ---- one pin ----

        s.route("POST", "/api/pins/confirm", req -> {
            String me = req.user();
            synchronized (store) {
                for (String uid : ids(req.field("ids"))) {
                    Map<String, Object> p = needPin(store, uid, me);
                    if (strList(p, "receivers").contains(me)) {
                        confirm(s, p, me);
                    }
                }
            }
            return null;
        });

        // The creator reminds the receivers who have not confirmed yet.
        s.route("POST", "/api/pins/remind", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> p = needPin(store, need(req, "pin_uid"), me);
                needCreator(p, me, "reminds");
                List<String> late = new ArrayList<>();
                for (String r : strList(p, "receivers")) {
                    if (!mapOf(p, "confirmed").containsKey(r)) {
                        late.add(r);
                    }
                }
                store.list("pinReminders").add(obj("pinUid", s(p, "uid"), "type", req.str("type"), "receivers", late, "time", now()));
                sendPin(s, p, late);
            }
            return null;
        });

        // The creator takes a pin back (uid: the forwarded copy to take back, else the pin itself).
        s.route("POST", "/api/pins/revokePin", req -> {
            String me = req.user();
            synchronized (store) {
                String uid = req.str("uid");
                Map<String, Object> p = uid == null ? null : store.find("pins", "uid", uid);
                if (p == null) {
                    p = needPin(store, need(req, "pin_uid"), me);
                }
                needCreator(p, me, "revokes");
                p.put("revoked", true);
                deliverEach(s, me, strList(p, "receivers"), "RCE:PinRevoke", byOperator(me, p));
            }
            return null;
        });

        s.route("GET", "/api/pins/{uid}", req -> {
            String me = req.user();
            releaseDue(s);
            synchronized (store) {
                return pinJson(store, needPin(store, req.vars.get("uid"), me), me);
            }
        });

        // The creator deletes the pin for everyone; a receiver removes it from their box.
        s.route("DELETE", "/api/pins/{uid}", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> p = needPin(store, req.vars.get("uid"), me);
                if (s(p, "creatorId").equals(me)) {
                    store.list("pins").remove(p);
                    if (b(p, "sent")) {
                        deliverEach(s, me, strList(p, "receivers"), "RCE:PinDeleted", byOperator(me, p));
                    }
                } else {
                    strList(p, "hiddenFor").add(me);
                }
            }
            return null;
        });

        // A delayed pin not sent yet is called off.
        s.route("DELETE", "/api/pins/{uid}/cancel", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> p = needPin(store, req.vars.get("uid"), me);
                needCreator(p, me, "cancels");
                if (b(p, "sent")) {
                    throw fail(INVALID_PARAMETER, "already sent");
                }
                store.list("pins").remove(p);
            }
            return null;
        });

        s.route("POST", "/api/pins/{uid}/confirm", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> p = needPin(store, req.vars.get("uid"), me);
                if (!strList(p, "receivers").contains(me)) {
                    throw fail(NOT_PERMITTED, "not a receiver");
                }
                confirm(s, p, me);
            }
            return null;
        });

        s.route("GET", "/api/pins/{uid}/receivers", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> p = needPin(store, req.vars.get("uid"), me);
                List<Map<String, Object>> out = new ArrayList<>();
                for (String r : strList(p, "receivers")) {
                    Map<String, Object> st = staff(store, r);
                    out.add(obj("pin_uid", s(p, "uid"), "receiver_uid", r, "name", nameOf(store, r),
                            "portrait_url", s(st, "portrait"), "is_confirmed", mapOf(p, "confirmed").containsKey(r),
                            "confirm_dt", l(mapOf(p, "confirmed"), r)));
                }
                return out;
            }
        });

        // More receivers for a sent pin (when it is forwarded): the new ones get it, the others are told.
        s.route("POST", "/api/pins/{uid}/receivers", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> p = needPin(store, req.vars.get("uid"), me);
                List<String> receivers = strList(p, "receivers");
                List<String> added = new ArrayList<>();
                for (String id : ids(req.field("ids"))) {
                    needStaff(store, id);
                    if (!receivers.contains(id) && !id.equals(s(p, "creatorId"))) {
                        added.add(id);
                    }
                }
                if (added.isEmpty()) {
                    throw fail(INVALID_PARAMETER, "no new receivers");
                }
                List<String> before = new ArrayList<>(receivers);
                before.add(s(p, "creatorId"));
                receivers.addAll(added);
                deliverEach(s, me, before, "RCE:PinNewReciver", obj("pinUid", s(p, "uid"), "timestamp", now(), "receivers", added));
                if (b(p, "sent")) {
                    sendPin(s, p, added);
                }
            }
            return null;
        });

        s.route("GET", "/api/pins/{uid}/attachments", req -> {
            String me = req.user();
            synchronized (store) {
                return attachmentsJson(needPin(store, req.vars.get("uid"), me));
            }
        });

        // The comments between start and end; reading them marks them read (PinCommentRead to the user's clients).
        s.route("GET", "/api/pins/{uid}/comments", req -> {
            String me = req.user();
            long start = longParam(req, "start", 0);
            long end = longParam(req, "end", Long.MAX_VALUE);
            synchronized (store) {
                Map<String, Object> p = needPin(store, req.vars.get("uid"), me);
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> c : objList(p, "comments")) {
                    if (l(c, "create_dt") >= start && l(c, "create_dt") <= end) {
                        out.add(c);
                    }
                }
                if (unreadComments(p, me) > 0) {
                    mapOf(p, "readComments").put(me, now());
                    deliver(s, SYSTEM, PRIVATE, me, "RCE:PinCommentRead", obj("pinUid", s(p, "uid"), "timestamp", now()));
                }
                return out;
            }
        });

        s.route("POST", "/api/pins/{uid}/comments", req -> {
            String me = req.user();
            String text = need(req, "comment");
            synchronized (store) {
                Map<String, Object> p = needPin(store, req.vars.get("uid"), me);
                Map<String, Object> c = obj("uid", store.newId("pc"), "publisher_uid", me, "pin_uid", s(p, "uid"),
                        "parent_uid", "", "content", text, "comment_type", 0, "create_dt", now());
                objList(p, "comments").add(c);
                mapOf(p, "readComments").put(me, now());
                List<String> others = new ArrayList<>(strList(p, "receivers"));
                others.add(s(p, "creatorId"));
                deliverEach(s, me, others, "RCE:PinComment", obj("publisherUid", me, "pinUid", s(p, "uid"), "content", text, "timestamp", now()));
                return c;
            }
        });

        // The copies of this pin the user forwarded, and all forwarded copies of a pin.
        s.route("GET", "/api/pins/{uid}/getSelfForward", req -> {
            String me = req.user();
            synchronized (store) {
                String uid = needPin(store, req.vars.get("uid"), me).get("uid").toString();
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> f : store.findAll("pins", "forwardFrom", uid)) {
                    if (s(f, "creatorId").equals(me)) {
                        out.add(pinJson(store, f, me));
                    }
                }
                return out;
            }
        });
        s.route("GET", "/api/pins/{uid}/getForwardPin", req -> {
            String me = req.user();
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> f : store.findAll("pins", "forwardFrom", req.vars.get("uid"))) {
                    if (visible(f, me)) {
                        out.add(pinJson(store, f, me));
                    }
                }
                return out;
            }
        });

    }

    /** Registered first: "/api/pins/pinGroups" must come before "/api/pins/{uid}". */
    static void registerGroups(StubServer s) {
        Store store = s.store();
        // ---- distribution groups: the user's own named lists of pin receivers ----

        s.route("GET", "/api/pins/pinGroups", req -> {
            String me = req.user();
            String owner = req.query.get("uid") == null || req.query.get("uid").isEmpty() ? me : req.query.get("uid");
            synchronized (store) {
                List<Map<String, Object>> all = new ArrayList<>();
                for (Map<String, Object> g : store.findAll("pinGroups", "owner", owner)) {
                    if (nameMatches(g, req.query.get("keyword"))) {
                        all.add(groupJson(store, g));
                    }
                }
                return data(page(all, intParam(req, "offset", 0), intParam(req, "limit", 0)), "total_count", all.size());
            }
        });

        s.route("GET", "/api/pins/pinGroup/{uid}/items", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = needGroup(store, req.vars.get("uid"), me);
                List<Map<String, Object>> items = new ArrayList<>();
                for (String id : strList(g, "receivers")) {
                    Map<String, Object> st = staff(store, id);
                    if (st != null && nameMatches(st, req.query.get("keyword"))) {
                        items.add(obj("id", id, "name", s(st, "name"), "portrait_url", s(st, "portrait")));
                    }
                }
                return obj("uid", s(g, "uid"), "name", s(g, "name"), "data", items);
            }
        });

        s.route("POST", "/api/pins/pinGroup", req -> {
            String me = req.user();
            String name = req.str("pinGroup_name");
            synchronized (store) {
                checkGroupName(store, me, name, null);
                List<String> receivers = ids(req.field("receiver_ids"));
                checkReceivers(store, receivers);
                Map<String, Object> g = obj("uid", store.newId("pg"), "owner", me, "name", name.trim(), "receivers", receivers, "mainly", 0);
                long v = touch(store, g);
                store.list("pinGroups").add(g);
                groupChanged(s, me, g, "RCE:PinGroupCreate");
                return obj("data", groupJson(store, g), "version", v);
            }
        });

        s.route("PUT", "/api/pins/setPinGroup", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = needGroup(store, need(req, "pinGroup_uid"), me);
                if (req.field("pinGroup_name") != null) {
                    checkGroupName(store, me, req.str("pinGroup_name"), s(g, "uid"));
                    g.put("name", req.str("pinGroup_name").trim());
                }
                if (req.field("mainly") != null) {
                    g.put("mainly", intParam(req, "mainly", 0));
                }
                if (req.field("receiver_ids") != null) {
                    List<String> receivers = ids(req.field("receiver_ids"));
                    checkReceivers(store, receivers);
                    g.put("receivers", receivers);
                }
                long v = touch(store, g);
                groupChanged(s, me, g, "RCE:PinGroupSet");
                return obj("data", groupJson(store, g), "version", v);
            }
        });

        s.route("DELETE", "/api/pins/pinGroup/{uid}", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = needGroup(store, req.vars.get("uid"), me);
                store.list("pinGroups").remove(g);
                groupChanged(s, me, g, "RCE:PinGroupDeleted");
            }
            return null;
        });

        s.route("POST", "/api/pins/checkPinGroupName", req -> {
            String me = req.user();
            synchronized (store) {
                checkGroupName(store, me, req.str("pinGroup_name"), req.str("pinGroup_uid"));
            }
            return null;
        });

        // The user's groups that hold the staff, and setting them by name (or uid).
        s.route("GET", "/api/staffs/getPersonalGroup/{staffId}", req -> {
            String me = req.user();
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> g : store.findAll("pinGroups", "owner", me)) {
                    if (strList(g, "receivers").contains(req.vars.get("staffId"))) {
                        out.add(groupJson(store, g));
                    }
                }
                return data(out);
            }
        });

        s.route("PUT", "/api/staffs/changePersonalGroup", req -> {
            String me = req.user();
            String staffId = need(req, "staff_uid");
            List<String> names = ids(req.field("receiver_names"));
            synchronized (store) {
                needStaff(store, staffId);
                for (Map<String, Object> g : store.findAll("pinGroups", "owner", me)) {
                    List<String> receivers = strList(g, "receivers");
                    boolean want = names.contains(s(g, "name")) || names.contains(s(g, "uid"));
                    if (want != receivers.contains(staffId)) {
                        if (want) {
                            receivers.add(staffId);
                        } else {
                            receivers.remove(staffId);
                        }
                        touch(store, g);
                        groupChanged(s, me, g, "RCE:PinGroupSet");
                    }
                }
            }
            return null;
        });
    }
}
