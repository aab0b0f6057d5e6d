// Part of the stand-in backend (stubs/server): the IM service that the IM client stand-in
// (io.rong.imlib.RongIMClient) talks to under /im. It issues tokens, keeps one copy of every
// message per receiver (a person, or each member of a group but the sender) behind a per-user
// sequence that /im/pull reads from, keeps each conversation's history for the sender and the
// receivers alike (/im/history; a recalled message stands there as its recall notice), delivers
// recall notices, keeps uploaded files, and can kick a user off; a disabled account is refused at
// connect and dropped at its next pull. Replies carry
// the client's own codes ({"code":0,...}), not the app server's envelope.
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Routes.GROUP;
import static stubserver.Routes.strList;
import static stubserver.Routes.token;

public class ImService {
    /** The client's RongIMClient.ErrorCode values. */
    static final int SUCCESS = 0;
    static final int PARAMETER_ERROR = 1;
    static final int TOKEN_INCORRECT = 3;
    static final int USER_BLOCKED = 4;
    static final int NOT_IN_GROUP = 6;
    static final int MESSAGE_NOT_FOUND = 7;

    static final String RECALL_NOTICE = "RC:RecallNtf";

    private final StubServer server;
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, String> userTokens = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> inboxes = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> histories = new HashMap<>();
    private final Set<String> kicked = new HashSet<>();
    private final Map<String, Sent> sent = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long uids;

    /** What the service remembers of a sent message, for recalls. */
    private static final class Sent {
        final String from;
        final int conversationType;
        final String targetId;
        final String objectName;
        final List<String> receivers;

        Sent(String from, int conversationType, String targetId, String objectName, List<String> receivers) {
            this.from = from;
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.objectName = objectName;
            this.receivers = receivers;
        }
    }

    private static final class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Sequence numbers start from the server's start time: a client that pulled from an earlier
     * server in the same process (tests start one per test) keeps its last number and still gets
     * this server's messages.
     */
    private final long seqBase = System.currentTimeMillis() * 1000;

    ImService(StubServer server) {
        this.server = server;
        server.route("POST", "/im/connect", this::connect);
        server.route("GET", "/im/pull", this::pull);
        server.route("GET", "/im/history", this::history);
        server.route("POST", "/im/send", this::send);
        server.route("POST", "/im/recall", this::recall);
        server.route("POST", "/im/upload", this::upload);
        server.route("GET", "/im/file/{id}/{name}", this::file);
    }

    /** The user's IM token, made on first use; the app server's login hands it to the app. */
    public synchronized String tokenFor(String userId) {
        String token = userTokens.get(userId);
        if (token == null) {
            token = token();
            userTokens.put(userId, token);
            tokenUsers.put(token, userId);
        }
        return token;
    }

    /** Tells the user's client, at its next pull, that it was signed out by another login. */
    public synchronized void kick(String userId) {
        kicked.add(userId);
    }

    /**
     * Sends a message as fromUserId, as the client's /im/send does; used by the app server's own
     * routes (group notices, pins, …). Returns the message's uid.
     */
    public String deliver(String fromUserId, int conversationType, String targetId, String objectName,
                          String contentJson) {
        List<String> receivers = receivers(fromUserId, conversationType, targetId);
        synchronized (this) {
            return store(fromUserId, conversationType, targetId, objectName, contentJson, System.currentTimeMillis(), receivers);
        }
    }

    private synchronized String userOf(Req req) {
        String token = req.header("X-IM-Token");
        return token == null ? null : tokenUsers.get(token);
    }

    private static Raw reply(int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        return Raw.json(m);
    }

    private Object connect(Req req) throws ApiException {
        String token = req.str("token");
        String userId;
        synchronized (this) {
            userId = token == null ? null : tokenUsers.get(token);
        }
        if (userId == null) {
            return reply(TOKEN_INCORRECT);
        }
        if (blocked(userId)) {
            return reply(USER_BLOCKED);
        }
        synchronized (this) {
            kicked.remove(userId);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", SUCCESS);
        m.put("userId", userId);
        m.put("time", System.currentTimeMillis());
        return Raw.json(m);
    }

    /** A staff member whose account is not in state 0 (disabled or deleted) is blocked. */
    private boolean blocked(String userId) {
        synchronized (server.store()) {
            Map<String, Object> staff = server.store().find("staffs", "id", userId);
            return staff != null && staff.get("state") instanceof Number && ((Number) staff.get("state")).intValue() != 0;
        }
    }

    private Object pull(Req req) {
        String userId = userOf(req);
        if (userId == null) {
            return reply(TOKEN_INCORRECT);
        }
        long since;
        try {
            since = Long.parseLong(req.query.getOrDefault("since", "0"));
        } catch (NumberFormatException e) {
            return reply(PARAMETER_ERROR);
        }
        if (blocked(userId)) {
            return reply(USER_BLOCKED);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (this) {
            List<Map<String, Object>> inbox = inbox(userId);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> message : inbox) {
                if (((Number) message.get("seq")).longValue() > since) {
                    out.add(message);
                }
            }
            m.put("code", SUCCESS);
            m.put("seq", inbox.isEmpty() ? since : Math.max(since, ((Number) inbox.get(inbox.size() - 1).get("seq")).longValue()));
            m.put("messages", out);
            m.put("kicked", kicked.contains(userId));
        }
        return Raw.json(m);
    }

    /**
     * The user's messages of one conversation (conversationType, targetId) sent before the time
     * "before" (any time when it is not positive), newest first, at most "count".
     */
    private Object history(Req req) {
        String userId = userOf(req);
        if (userId == null) {
            return reply(TOKEN_INCORRECT);
        }
        String targetId = req.query.get("targetId");
        int type;
        long before;
        int count;
        try {
            type = Integer.parseInt(req.query.getOrDefault("conversationType", ""));
            before = Long.parseLong(req.query.getOrDefault("before", "0"));
            count = Integer.parseInt(req.query.getOrDefault("count", "20"));
        } catch (NumberFormatException e) {
            return reply(PARAMETER_ERROR);
        }
        if (targetId == null || count <= 0) {
            return reply(PARAMETER_ERROR);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (this) {
            List<Map<String, Object>> held = histories.getOrDefault(userId, new ArrayList<>());
            for (int i = held.size() - 1; i >= 0 && out.size() < count; i--) {
                Map<String, Object> message = held.get(i);
                if (((Number) message.get("conversationType")).intValue() == type && targetId.equals(message.get("targetId"))
                        && (before <= 0 || ((Number) message.get("sentTime")).longValue() < before)) {
                    out.add(message);
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", SUCCESS);
        m.put("messages", out);
        return Raw.json(m);
    }

    private Object send(Req req) throws ApiException {
        String userId = userOf(req);
        if (userId == null) {
            return reply(TOKEN_INCORRECT);
        }
        Object type = req.field("conversationType");
        String targetId = req.str("targetId");
        String objectName = req.str("objectName");
        String content = req.str("content");
        if (!(type instanceof Number) || targetId == null || objectName == null || content == null) {
            return reply(PARAMETER_ERROR);
        }
        int conversationType = ((Number) type).intValue();
        if (conversationType == GROUP) {
            synchronized (server.store()) {
                Map<String, Object> group = server.store().find("groups", "id", targetId);
                if (group == null || !strList(group, "members").contains(userId)) {
                    return reply(NOT_IN_GROUP);
                }
            }
        }
        List<String> receivers = receivers(userId, conversationType, targetId);
        long now = System.currentTimeMillis();
        String uid;
        synchronized (this) {
            uid = store(userId, conversationType, targetId, objectName, content, now, receivers);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", SUCCESS);
        m.put("uid", uid);
        m.put("sentTime", now);
        return Raw.json(m);
    }

    /**
     * The sender takes a message back, or a group's manager takes back a member's (then marked as
     * the admin's recall); everyone who holds a copy gets the recall notice.
     */
    private Object recall(Req req) throws ApiException {
        String userId = userOf(req);
        if (userId == null) {
            return reply(TOKEN_INCORRECT);
        }
        String uid = req.str("uid");
        long now = System.currentTimeMillis();
        Sent s;
        synchronized (this) {
            s = uid == null ? null : sent.get(uid);
        }
        if (s == null) {
            return reply(MESSAGE_NOT_FOUND);
        }
        boolean admin = !userId.equals(s.from);
        if (admin) {
            synchronized (server.store()) {
                Map<String, Object> group = s.conversationType == GROUP ? server.store().find("groups", "id", s.targetId) : null;
                if (group == null || !(Store.same(group.get("managerId"), userId) || Store.same(group.get("creatorId"), userId))) {
                    return reply(PARAMETER_ERROR);
                }
            }
        }
        synchronized (this) {
            Map<String, Object> notice = new LinkedHashMap<>();
            notice.put("operatorId", userId);
            notice.put("recallTime", now);
            notice.put("originalObjectName", s.objectName);
            notice.put("messageUId", uid);
            notice.put("isAdmin", admin);
            String content = Json.write(notice);
            for (List<Map<String, Object>> held : histories.values()) {
                for (Map<String, Object> message : held) {
                    if (uid.equals(message.get("uid"))) {
                        message.put("objectName", RECALL_NOTICE);
                        message.put("content", content);
                    }
                }
            }
            List<String> holders = new ArrayList<>(s.receivers);
            holders.add(s.from);
            for (String holder : holders) {
                if (holder.equals(userId)) {
                    continue;
                }
                String seenTarget = s.conversationType == GROUP ? s.targetId : (holder.equals(s.from) ? s.targetId : s.from);
                put(holder, s.conversationType, seenTarget, userId, RECALL_NOTICE, content, newUid(), now);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", SUCCESS);
        m.put("recallTime", now);
        return Raw.json(m);
    }

    private Object upload(Req req) {
        if (userOf(req) == null) {
            return reply(TOKEN_INCORRECT);
        }
        String name = req.query.getOrDefault("name", "file");
        String id;
        synchronized (this) {
            id = newUid();
            uploads.put(id, new Upload(name, req.raw));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", SUCCESS);
        try {
            m.put("url", "http://" + req.host() + "/im/file/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return Raw.json(m);
    }

    /** An uploaded file; a "Range: bytes=N-" request gets the rest from byte N. */
    private Object file(Req req) {
        Upload upload;
        synchronized (this) {
            upload = uploads.get(req.vars.get("id"));
        }
        if (upload == null) {
            return new Raw(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
        return Raw.file("application/octet-stream", upload.data, req.header("Range"));
    }

    /**
     * Who gets a copy: every member of the group but the sender, else the one target. Read before
     * taking this service's lock, so the store's lock is never taken inside it.
     */
    private List<String> receivers(String from, int conversationType, String targetId) {
        List<String> receivers = new ArrayList<>();
        if (conversationType == GROUP) {
            synchronized (server.store()) {
                Map<String, Object> group = server.store().find("groups", "id", targetId);
                if (group != null) {
                    for (String member : strList(group, "members")) {
                        if (!member.equals(from)) {
                            receivers.add(member);
                        }
                    }
                }
            }
        } else if (!targetId.equals(from)) {
            receivers.add(targetId);
        }
        return receivers;
    }

    /** Stores one copy per receiver, and the conversation's history of each side; the caller holds the lock. */
    private String store(String from, int conversationType, String targetId, String objectName, String content, long time,
                         List<String> receivers) {
        String uid = newUid();
        for (String receiver : receivers) {
            String seenTarget = conversationType == GROUP ? targetId : from;
            put(receiver, conversationType, seenTarget, from, objectName, content, uid, time);
            held(receiver).add(copy(conversationType, seenTarget, from, objectName, content, uid, time));
        }
        held(from).add(copy(conversationType, targetId, from, objectName, content, uid, time));
        sent.put(uid, new Sent(from, conversationType, targetId, objectName, receivers));
        return uid;
    }

    private void put(String receiver, int conversationType, String seenTarget, String from, String objectName,
                     String content, String uid, long time) {
        List<Map<String, Object>> inbox = inbox(receiver);
        Map<String, Object> message = copy(conversationType, seenTarget, from, objectName, content, uid, time);
        message.put("seq", seqBase + inbox.size() + 1);
        inbox.add(message);
    }

    private static Map<String, Object> copy(int conversationType, String seenTarget, String from, String objectName,
                                            String content, String uid, long time) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("uid", uid);
        message.put("conversationType", conversationType);
        message.put("targetId", seenTarget);
        message.put("senderUserId", from);
        message.put("objectName", objectName);
        message.put("content", content);
        message.put("sentTime", time);
        return message;
    }

    private List<Map<String, Object>> held(String userId) {
        return histories.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private List<Map<String, Object>> inbox(String userId) {
        List<Map<String, Object>> inbox = inboxes.get(userId);
        if (inbox == null) {
            inbox = new ArrayList<>();
            inboxes.put(userId, inbox);
        }
        return inbox;
    }

    private String newUid() {
        return "M" + (++uids) + "-" + Long.toString(System.nanoTime() & 0xffffff, 36);
    }
}
