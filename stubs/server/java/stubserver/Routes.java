// Part of the stand-in backend (stubs/server): helpers the area route files share — the app's error
// codes, reading request fields, mapping seed records to the JSON shapes the app's models parse,
// keyword matching (names and their pinyin), the users' own relation records (star contacts,
// favourite groups, aliases, friends, settings) and telling users through the IM service.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Routes {
    // The app's RceErrorCode values.
    static final int NOT_PERMITTED = 10003;
    static final int INVALID_PARAMETER = 10005;
    static final int USER_NOT_FOUND = 10101;
    static final int USER_PASSWORD_NOT_MATCH = 10102;
    static final int USER_DISABLED = 10105;
    static final int USER_ACCOUNT_LOCKED = 10107;
    static final int USER_SEND_CODE_OVER_FREQUENCY = 10108;
    static final int USER_INVALID_PHONE_NUMBER = 10109;
    static final int USER_NAME_INVALID_FORMAT = 10110;
    static final int USER_PASSWORD_FORMAT_ERROR = 10111;
    static final int USER_OLD_PASSWORD_INVALID = 10112;
    static final int USER_NOT_SEND_CODE = 10113;
    static final int USER_VERIFY_CODE_ERROR = 10120;
    static final int USER_VERIFY_CODE_OVER_TIME = 10121;
    static final int USER_EMAIL_ALREADY_BOUND = 10129;
    static final int USER_PHONE_ALREADY_BOUND = 10130;
    static final int USER_PHONE_BOUND_BY_OTHER = 10161;
    static final int STAFF_NOT_FOUND = 10201;
    static final int DEPART_NOT_FOUND = 10202;
    static final int GROUP_NOT_FOUND = 10301;
    static final int GROUP_MEMBER_NOT_FOUND = 10302;
    static final int GROUP_MANAGER_ONLY = 10303;
    static final int FRIEND_ALREADY_CREATED = 10401;
    static final int FRIEND_REQUEST_TIMEOUT = 10402;

    /** The client's Conversation.ConversationType values. */
    static final int PRIVATE = 1;
    static final int GROUP = 3;
    /** The sender of the server's own notices (group, pin, moment and account messages). */
    static final String SYSTEM = "__system__";

    private Routes() {
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** A new random token (session-like values: IM and web tokens, links, codes). */
    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    /** The usual list answer of the app server: {"data":[…]} plus the given extra pairs. */
    static Map<String, Object> data(Object list, Object... kv) {
        Map<String, Object> m = obj("data", list);
        m.putAll(obj(kv));
        return m;
    }

    static String s(Map<String, Object> r, String key) {
        Object v = r == null ? null : r.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static long l(Map<String, Object> r, String key) {
        Object v = r == null ? null : r.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int i(Map<String, Object> r, String key) {
        return (int) l(r, key);
    }

    static boolean b(Map<String, Object> r, String key) {
        Object v = r == null ? null : r.get(key);
        return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0
                : v != null && ("true".equals(v) || "1".equals(v));
    }

    /** A list of ids: a JSON array, or one text of ids separated by commas. */
    static List<String> ids(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o != null && !String.valueOf(o).isEmpty()) {
                    out.add(String.valueOf(o));
                }
            }
        } else if (v != null) {
            String text = String.valueOf(v).trim();
            if (text.startsWith("[")) {
                return ids(Json.parse(text));
            }
            for (String p : text.split(",")) {
                if (!p.trim().isEmpty()) {
                    out.add(p.trim());
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<String> strList(Map<String, Object> r, String key) {
        Object v = r.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<String>();
            r.put(key, v);
        }
        List<Object> list = (List<Object>) v;
        for (int k = 0; k < list.size(); k++) {
            list.set(k, String.valueOf(list.get(k)));
        }
        return (List<String>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objList(Map<String, Object> r, String key) {
        Object v = r.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<Map<String, Object>>();
            r.put(key, v);
        }
        return (List<Map<String, Object>>) v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** The seed config's features.<name> object (empty when it has none). */
    static Map<String, Object> feature(Store store, String name) {
        Object features = store.map("config").get("features");
        Object f = features instanceof Map ? castMap(features).get(name) : null;
        return f instanceof Map ? castMap(f) : obj();
    }

    /** A field holding an object (a list of ids turns into an object of id -> 0). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> mapOf(Map<String, Object> r, String key) {
        Object v = r.get(key);
        if (!(v instanceof Map)) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (v instanceof List) {
                for (Object o : (List<?>) v) {
                    m.put(String.valueOf(o), 0L);
                }
            }
            v = m;
            r.put(key, v);
        }
        return (Map<String, Object>) v;
    }

    static ApiException fail(int code, String msg) {
        return new ApiException(code, msg);
    }

    /** A field that must be present and not empty, else INVALID_PARAMETER. */
    static String need(Req req, String name) throws ApiException {
        String v = req.str(name);
        if (v == null || v.trim().isEmpty()) {
            throw fail(INVALID_PARAMETER, "missing " + name);
        }
        return v;
    }

    static int intParam(Req req, String name, int def) throws ApiException {
        return (int) longParam(req, name, def);
    }

    static long longParam(Req req, String name, long def) throws ApiException {
        String v = req.str(name);
        try {
            return v == null || v.isEmpty() ? def : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw fail(INVALID_PARAMETER, "bad " + name);
        }
    }

    /** The page [offset, offset+limit) of a list; limit <= 0 means the rest. */
    static <T> List<T> page(List<T> all, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        return new ArrayList<>(all.subList(from, to));
    }

    // ---- keyword matching ----

    /** The seed's pinyin of a name ("zhang wei"), run together: "zhangwei". */
    static String pinyinFull(Map<String, Object> r) {
        return s(r, "pinyin").replace(" ", "").toLowerCase(Locale.ROOT);
    }

    /** The initials of the seed's pinyin: "zw". */
    static String pinyinInitial(Map<String, Object> r) {
        StringBuilder b = new StringBuilder();
        for (String p : s(r, "pinyin").toLowerCase(Locale.ROOT).split(" ")) {
            if (!p.isEmpty()) {
                b.append(p.charAt(0));
            }
        }
        return b.toString();
    }

    /** Whether the record's name (or the pinyin of it, whole or initials) holds the keyword. */
    static boolean nameMatches(Map<String, Object> r, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        String kw = keyword.trim().toLowerCase(Locale.ROOT);
        return s(r, "name").toLowerCase(Locale.ROOT).contains(kw)
                || (!pinyinFull(r).isEmpty() && pinyinFull(r).contains(kw))
                || (!pinyinInitial(r).isEmpty() && pinyinInitial(r).startsWith(kw));
    }

    // ---- records ----

    static Map<String, Object> staff(Store store, String id) {
        return store.find("staffs", "id", id);
    }

    /** A staff record that exists and is not deleted, else STAFF_NOT_FOUND. */
    static Map<String, Object> needStaff(Store store, String id) throws ApiException {
        Map<String, Object> st = staff(store, id);
        if (st == null || i(st, "state") == 2) {
            throw fail(STAFF_NOT_FOUND, "no staff " + id);
        }
        return st;
    }

    static String nameOf(Store store, String userId) {
        Map<String, Object> st = staff(store, userId);
        if (st != null) {
            return s(st, "name");
        }
        Map<String, Object> robot = store.find("robots", "id", userId);
        return robot == null ? userId : s(robot, "name");
    }

    static List<String> namesOf(Store store, List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            out.add(nameOf(store, id));
        }
        return out;
    }

    /** Marks a record changed: it carries the new data version, so diffs since an older one hold it. */
    static long touch(Store store, Map<String, Object> r) {
        long v = store.nextVersion();
        r.put("version", v);
        r.put("updateDt", now());
        return v;
    }

    /** The ancestors of an organisation node, from its company down: [{id,name,type}…]. */
    static List<Map<String, Object>> pathOf(Store store, String departId, String companyId) {
        List<Map<String, Object>> path = new ArrayList<>();
        String d = departId;
        int guard = 0;
        while (d != null && !d.isEmpty() && guard++ < 50) {
            Map<String, Object> dept = store.find("departments", "id", d);
            if (dept == null) {
                break;
            }
            path.add(0, obj("id", d, "name", s(dept, "name"), "type", 1));
            if (companyId == null || companyId.isEmpty()) {
                companyId = s(dept, "companyId");
            }
            d = s(dept, "parentId");
        }
        Map<String, Object> company = store.find("companies", "id", companyId);
        if (company != null) {
            path.add(0, obj("id", companyId, "name", s(company, "name"), "type", i(company, "type") == 1 ? 3 : 2));
        }
        return path;
    }

    /** The depart_path text the app keeps: the ids from the company down, joined by ",". */
    static String departPath(Store store, String departId) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> p : pathOf(store, departId, null)) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(s(p, "id"));
        }
        return b.toString();
    }

    /** A staff record as the app's StaffInfo (Gson field names). */
    static Map<String, Object> staffJson(Store store, Map<String, Object> st) {
        String departId = s(st, "departId");
        Map<String, Object> dept = store.find("departments", "id", departId);
        Map<String, Object> supervisor = staff(store, s(st, "supervisorId"));
        List<Map<String, Object>> path = pathOf(store, departId, s(st, "companyId"));
        Map<String, Object> m = obj(
                "id", s(st, "id"),
                "userId", s(st, "id"),
                "name", s(st, "name"),
                "email", s(st, "email"),
                "email_state", st.containsKey("emailState") ? i(st, "emailState") : (s(st, "email").isEmpty() ? 0 : 1),
                "portrait_url", s(st, "portrait"),
                "portrait_big_url", s(st, "portraitBig").isEmpty() ? s(st, "portrait") : s(st, "portraitBig"),
                "mobile", s(st, "mobile"),
                "tel", s(st, "tel"),
                "depart_id", departId,
                "depart_name", s(dept, "name"),
                "company_id", s(st, "companyId"),
                "duty_name", s(st, "duty"),
                "managerId", s(dept, "managerId"),
                "version", l(st, "version"),
                "departPath", departPath(store, departId),
                "state", i(st, "state"),
                "supervisor_id", s(st, "supervisorId"),
                "supervisor_name", s(supervisor, "name"),
                "user_type", i(st, "userType"),
                "code", s(st, "staffNo"),
                "is_executive", i(st, "executive"),
                "order", i(st, "order"),
                "vchar_p3", "",
                "extra", "",
                "name_keyword_initial", pinyinInitial(st),
                "name_keyword_full", pinyinFull(st),
                "staff_no", s(st, "staffNo"),
                "main_duty", s(st, "duty"),
                "invita_state", st.containsKey("invitaState") ? i(st, "invitaState") : 1,
                "display_mobile", st.containsKey("displayMobile") ? i(st, "displayMobile") : 1);
        m.put("main_org", obj("path", path));
        List<Map<String, Object>> orgs = new ArrayList<>();
        if (dept != null) {
            orgs.add(orgMemberJson(store, st, 0, departId));
        }
        m.put("orgs_info", orgs);
        return m;
    }

    /** A robot or staff as the app's UserBasicInfo. */
    static Map<String, Object> userBasicJson(Map<String, Object> r, int userType) {
        return obj("id", s(r, "id"), "name", s(r, "name"), "portrait_url", s(r, "portrait"),
                "user_type", r.containsKey("userType") ? i(r, "userType") : userType);
    }

    static int memberCount(Store store, String departId) {
        int n = 0;
        for (Map<String, Object> st : store.list("staffs")) {
            if (OrgRoutes.orgsOf(st).contains(departId) && i(st, "state") != 2) {
                n++;
            }
        }
        return n;
    }

    /** A department record as the app's DepartmentInfo. */
    static Map<String, Object> departmentJson(Store store, Map<String, Object> d) {
        String id = s(d, "id");
        Map<String, Object> company = store.find("companies", "id", s(d, "companyId"));
        return obj(
                "id", id,
                "name", s(d, "name"),
                "parent_id", s(d, "parentId"),
                "manager_id", s(d, "managerId"),
                "portrait_url", s(d, "portrait"),
                "depart_path", departPath(store, s(d, "parentId").isEmpty() ? "" : s(d, "parentId")),
                "full_name", (company == null ? "" : s(company, "name") + "/") + s(d, "name"),
                "company_id", s(d, "companyId"),
                "member_count", memberCount(store, id),
                "create_dt", l(d, "createDt"),
                "update_dt", l(d, "updateDt"),
                "version", l(d, "version"),
                "int_p1", 0,
                "int_p2", 0,
                "vchar_p3", s(d, "orgType").isEmpty() ? "0" : s(d, "orgType"),
                "name_keyword_initial", pinyinInitial(d),
                "name_keyword_full", pinyinFull(d),
                "state", i(d, "state"));
    }

    /**
     * A staff (type 0), department (1) or company (2/3) as the app's OrganizationMemberInfo;
     * the path runs from the company down to the node's parent.
     */
    static Map<String, Object> orgMemberJson(Store store, Map<String, Object> r, int type, String parentId) {
        String id = s(r, "id");
        List<Map<String, Object>> path;
        String parent;
        int parentType;
        if (type == 0) {
            parent = parentId != null ? parentId : s(r, "departId");
            path = pathOf(store, parent, s(r, "companyId"));
            parentType = 1;
        } else if (type == 1) {
            parent = s(r, "parentId").isEmpty() ? s(r, "companyId") : s(r, "parentId");
            path = pathOf(store, s(r, "parentId"), s(r, "companyId"));
            parentType = s(r, "parentId").isEmpty() ? 2 : 1;
        } else {
            parent = s(r, "parentId");
            path = new ArrayList<>();
            parentType = 2;
        }
        Map<String, Object> m = obj(
                "id", id,
                "name", s(r, "name"),
                "alias", "",
                "parent_id", parent,
                "parent_type", parentType,
                "type", type,
                "company_type", i(r, "type") == 1 ? 1 : 0,
                "portrait_url", s(r, "portrait"),
                "member_count", type == 1 ? memberCount(store, id) : 0,
                "executive_count", 0,
                "is_executive", i(r, "executive") != 0,
                "depart_name", type == 0 ? s(store.find("departments", "id", parent), "name") : "",
                "path", path,
                "create_dt", l(r, "createDt"),
                "update_dt", l(r, "updateDt"));
        if (type == 0) {
            m.put("duty_name", s(r, "duty"));
            m.put("mobile", s(r, "mobile"));
            m.put("staff_no", s(r, "staffNo"));
            m.put("user_type", i(r, "userType"));
        }
        return m;
    }

    // ---- the users' own records about others: {owner, id, …} ----

    /** The owner's record in the list whose field holds the value, or null. */
    static Map<String, Object> owned(Store store, String list, String owner, String field, Object value) {
        for (Map<String, Object> r : store.findAll(list, "owner", owner)) {
            if (Store.same(r.get(field), value)) {
                return r;
            }
        }
        return null;
    }

    /** Marks the owner's relation to id (a star contact, a favourite group) as present, made when new. */
    static void relate(Store store, String list, String owner, String id) {
        Map<String, Object> r = owned(store, list, owner, "id", id);
        if (r == null) {
            r = obj("owner", owner, "id", id, "createDt", now());
            store.list(list).add(r);
        }
        r.put("deleted", false);
        touch(store, r);
    }

    /** Marks the relation removed; false when the owner has no such relation. */
    static boolean unrelate(Store store, String list, String owner, String id) {
        Map<String, Object> r = owned(store, list, owner, "id", id);
        if (r == null || b(r, "deleted")) {
            return false;
        }
        r.put("deleted", true);
        touch(store, r);
        return true;
    }

    /** The owner's present relations of the list, {"data":[{id,create_dt,update_dt}…],"version":newest change}. */
    static Map<String, Object> relations(Store store, String list, String owner) {
        long version = 0;
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> r : store.findAll(list, "owner", owner)) {
            version = Math.max(version, l(r, "version"));
            if (!b(r, "deleted")) {
                data.add(obj("id", s(r, "id"), "create_dt", l(r, "createDt"), "update_dt", l(r, "updateDt")));
            }
        }
        return obj("data", data, "version", version);
    }

    // ---- IM notices ----

    /** Sends a message through the IM service; content is the message's JSON. */
    static String deliver(StubServer server, String from, int type, String targetId, String objectName,
                          Map<String, Object> content) {
        return server.im().deliver(from, type, targetId, objectName, Json.write(content));
    }

    /**
     * Tells the user's clients that something of theirs changed (RCE:UpdateStatus; updateType as
     * the app's UpdateStatusMessage: 1 favourite groups, 3 conversation settings, 7 user settings,
     * 9 password).
     */
    static void statusUpdated(StubServer server, String userId, int updateType) {
        deliver(server, SYSTEM, PRIVATE, userId, "RCE:UpdateStatus", obj("uid", userId, "version", now(), "updateType", updateType));
    }

    /** Sends the same private message to each user but the sender. */
    static void deliverEach(StubServer server, String from, Collection<String> to, String objectName,
                            Map<String, Object> content) {
        for (String u : new ArrayList<>(to)) {
            if (!u.equals(from)) {
                deliver(server, from, PRIVATE, u, objectName, content);
            }
        }
    }
}
