// Part of the stand-in backend (stubs/server): staff sync and lookups, profile and portrait,
// visitors, robots, phone and e-mail binding, star contacts and aliases.
// Phone-change codes go to store.map("smsCodes") under the new phone; e-mail confirmation links
// go to store.list("mails") ({to, subject, link}) for tests to follow.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Routes.*;

/**
 * Serves the user-related REST routes over the shared in-memory Store, doing each read and write
 * of the store while holding the store's lock. Edits to a staff record go through ownStaff, which
 * accepts only the caller's own id. A phone change needs an SMS code sent and then checked through
 * AuthRoutes. An e-mail change binds the address at once as unconfirmed (state 0), and following
 * the mailed link sets it to 1. Star contacts and aliases are kept per owner, and the GET routes
 * hand back only what changed since the version the client sends.
 */
final class UserRoutes {
    private UserRoutes() {
    }

    /** Staff and visitors changed since the version (deleted ones carry state 2). */
    static List<Map<String, Object>> staffSince(Store store, long version) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> st : store.list("staffs")) {
            if (l(st, "version") > version) {
                out.add(staffJson(store, st));
            }
        }
        return out;
    }

    /** The user may change only their own record. */
    static Map<String, Object> ownStaff(Store store, Req req, String id) throws ApiException {
        String me = req.user();
        if (!me.equals(id)) {
            throw fail(NOT_PERMITTED, "not your record");
        }
        return needStaff(store, id);
    }

    static void sendConfirmMail(Store store, Req req, Map<String, Object> st, String email) {
        String token = token();
        store.map("emailLinks").put(token, obj("uid", s(st, "id"), "email", email));
        store.list("mails").add(obj("to", email, "subject", "请确认绑定邮箱",
                "link", "http://" + req.host() + "/api/user/confirm_email?token=" + token));
    }

    static void register(StubServer s) {
        Store store = s.store();

        s.route("GET", "/api/staffs/diff/{version}", req -> {
            req.user();
            long since = Long.parseLong(req.vars.get("version"));
            synchronized (store) {
                return obj("data", staffSince(store, since), "timestamp", store.version());
            }
        });

        s.route("POST", "/api/staffs/batch", req -> {
            req.user();
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (String id : ids(req.field("ids"))) {
                    Map<String, Object> st = staff(store, id);
                    if (st != null) {
                        out.add(staffJson(store, st));
                    }
                }
                return obj("data", out, "timestamp", store.version());
            }
        });

        // The record as the user sees it: with the alias the user gave the person, if any.
        s.route("GET", "/api/staffs/{id}", req -> {
            String me = req.user();
            String id = req.vars.get("id");
            synchronized (store) {
                Map<String, Object> m = staffJson(store, needStaff(store, id));
                Map<String, Object> alias = owned(store, "aliases", me, "id", id);
                if (alias != null) {
                    m.put("contactAlias", s(alias, "alias"));
                }
                return m;
            }
        });

        // The company the staff works in now (one they belong to).
        s.route("PUT", "/api/staffs/{id}", req -> {
            String id = req.vars.get("id");
            synchronized (store) {
                Map<String, Object> st = ownStaff(store, req, id);
                String company = req.str("company_id");
                if (company != null) {
                    if (store.find("companies", "id", company) == null) {
                        throw fail(INVALID_PARAMETER, "no company " + company);
                    }
                    st.put("companyId", company);
                }
                return obj("version", touch(store, st), "id", id);
            }
        });

        s.route("PUT", "/api/staffs/{id}/portrait", req -> {
            String id = req.vars.get("id");
            String url = need(req, "portrait_url");
            synchronized (store) {
                Map<String, Object> st = ownStaff(store, req, id);
                st.put("portrait", url);
                st.put("portraitBig", req.str("portrait_big_url") == null ? url : req.str("portrait_big_url"));
                return obj("version", touch(store, st), "id", id);
            }
        });

        // Whether others may invite the staff into groups without asking.
        s.route("PUT", "/api/staffs/{id}/openInvita", req -> {
            String id = req.vars.get("id");
            int state = intParam(req, "invita_state", -1);
            if (state != 0 && state != 1) {
                throw fail(INVALID_PARAMETER, "invita_state is 0 or 1");
            }
            synchronized (store) {
                Map<String, Object> st = ownStaff(store, req, id);
                st.put("invitaState", state);
                touch(store, st);
                return obj("invita_state", state);
            }
        });

        s.route("PUT", "/api/visitors/{id}/name", req -> {
            String id = req.vars.get("id");
            String name = need(req, "name").trim();
            if (name.length() > 32) {
                throw fail(USER_NAME_INVALID_FORMAT, "name too long");
            }
            synchronized (store) {
                Map<String, Object> st = ownStaff(store, req, id);
                if (i(st, "userType") != 1) {
                    throw fail(NOT_PERMITTED, "not a visitor");
                }
                st.put("name", name);
                st.remove("pinyin");
                touch(store, st);
            }
            return null;
        });

        // The mailed link: confirms the address and tells the user's clients (EmailConfirmMessage).
        s.route("GET", "/api/user/confirm_email", req -> {
            String uid;
            synchronized (store) {
                Object link = store.map("emailLinks").remove(String.valueOf(req.query.get("token")));
                if (!(link instanceof Map)) {
                    return Raw.html("<!DOCTYPE html><html><body><p>链接无效或已使用</p></body></html>");
                }
                @SuppressWarnings("unchecked") Map<String, Object> l = (Map<String, Object>) link;
                uid = s(l, "uid");
                Map<String, Object> st = staff(store, uid);
                if (st == null || !s(st, "email").equalsIgnoreCase(s(l, "email"))) {
                    return Raw.html("<!DOCTYPE html><html><body><p>链接已失效</p></body></html>");
                }
                st.put("emailState", 1);
                touch(store, st);
            }
            deliver(s, SYSTEM, PRIVATE, uid, "RCE:EmailConfirm", obj("staffUid", uid, "timestamp", now(), "operatorUid", uid));
            return Raw.html("<!DOCTYPE html><html><body><p>邮箱已确认</p></body></html>");
        });

        // The robot whose name (or pinyin) holds the keyword.
        s.route("GET", "/api/staffs/search/wjxzs", req -> {
            req.user();
            String kw = req.query.get("keyword");
            synchronized (store) {
                for (Map<String, Object> robot : store.list("robots")) {
                    if (nameMatches(robot, kw)) {
                        return userBasicJson(robot, 2);
                    }
                }
            }
            throw fail(USER_NOT_FOUND, "no robot matches");
        });

        // ---- phone ----

        s.route("POST", "/api/user/changePhone/send_code/{phone}/{userId}", req -> {
            String phone = req.vars.get("phone");
            synchronized (store) {
                Map<String, Object> me = ownStaff(store, req, req.vars.get("userId"));
                if (!phone.matches("1\\d{10}")) {
                    throw fail(USER_INVALID_PHONE_NUMBER, "bad phone number");
                }
                Map<String, Object> owner = AuthRoutes.byAccount(store, phone);
                if (owner != null && owner != me) {
                    throw fail(USER_PHONE_ALREADY_BOUND, "phone bound to another account");
                }
                AuthRoutes.sendCode(store, phone);
                return obj("message", "ok");
            }
        });

        s.route("POST", "/api/user/change_phone", req -> {
            String phone = need(req, "new_phone");
            synchronized (store) {
                Map<String, Object> me = ownStaff(store, req, need(req, "uid"));
                Map<String, Object> owner = AuthRoutes.byAccount(store, phone);
                if (owner != null && owner != me) {
                    throw fail(USER_PHONE_BOUND_BY_OTHER, "phone used by another account");
                }
                AuthRoutes.checkCode(store, phone, req.str("sms_code"));
                AuthRoutes.useCode(store, phone);
                me.put("mobile", phone);
                touch(store, me);
                return obj("mobile", phone);
            }
        });

        // ---- e-mail: bound at once as unconfirmed (email_state 0); the mailed link confirms it ----

        s.route("POST", "/api/user/change_email_two", req -> {
            String email = need(req, "email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw fail(INVALID_PARAMETER, "bad e-mail address");
            }
            synchronized (store) {
                Map<String, Object> me = ownStaff(store, req, need(req, "uid"));
                Map<String, Object> owner = store.find("staffs", "email", email);
                if (owner != null && owner != me && i(owner, "state") != 2) {
                    throw fail(USER_EMAIL_ALREADY_BOUND, "e-mail bound to another account");
                }
                me.put("email", email);
                me.put("emailState", 0);
                touch(store, me);
                sendConfirmMail(store, req, me, email);
            }
            return null;
        });

        s.route("POST", "/api/user/again_send_email", req -> {
            String email = need(req, "email").trim();
            synchronized (store) {
                Map<String, Object> me = ownStaff(store, req, need(req, "uid"));
                if (!email.equalsIgnoreCase(s(me, "email")) || i(me, "emailState") != 0) {
                    throw fail(INVALID_PARAMETER, "no unconfirmed e-mail " + email);
                }
                sendConfirmMail(store, req, me, email);
            }
            return null;
        });

        s.route("DELETE", "/api/user/relieve_email_bind", req -> {
            String email = need(req, "email").trim();
            synchronized (store) {
                Map<String, Object> me = ownStaff(store, req, need(req, "uid"));
                if (!email.equalsIgnoreCase(s(me, "email"))) {
                    throw fail(INVALID_PARAMETER, "not the bound e-mail");
                }
                me.put("email", "");
                me.put("emailState", 2);
                touch(store, me);
            }
            return null;
        });

        // ---- star contacts: the whole list when it changed since the version, else null ----

        s.route("GET", "/api/userrelation/starcontacts", req -> {
            String me = req.user();
            long since = longParam(req, "version", 0);
            synchronized (store) {
                Map<String, Object> stars = relations(store, "starContacts", me);
                if (l(stars, "version") <= since) {
                    stars.put("data", null);
                    stars.put("version", since);
                }
                return stars;
            }
        });

        s.route("POST", "/api/userrelation/starcontacts", req -> {
            String me = req.user();
            synchronized (store) {
                for (String id : ids(req.field("ids"))) {
                    needStaff(store, id);
                    relate(store, "starContacts", me, id);
                }
            }
            return null;
        });

        s.route("DELETE", "/api/userrelation/starcontacts/{id}", req -> {
            String me = req.user();
            synchronized (store) {
                if (!unrelate(store, "starContacts", me, req.vars.get("id"))) {
                    throw fail(STAFF_NOT_FOUND, "not a star contact");
                }
            }
            return null;
        });

        // ---- aliases the user gives staff: those changed since the version ("" = removed) ----

        s.route("GET", "/api/userrelation/alias", req -> {
            String me = req.user();
            long since = longParam(req, "version", 0);
            synchronized (store) {
                long version = since;
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> r : store.findAll("aliases", "owner", me)) {
                    version = Math.max(version, l(r, "version"));
                    if (l(r, "version") > since) {
                        list.add(obj("id", s(r, "id"), "alias", s(r, "alias")));
                    }
                }
                return obj("total_count", list.size(), "data", list, "version", version);
            }
        });

        s.route("PUT", "/api/userrelation/alias/{id}", req -> {
            String me = req.user();
            String id = req.vars.get("id");
            String alias = req.str("alias") == null ? "" : req.str("alias").trim();
            if (alias.length() > 32) {
                throw fail(USER_NAME_INVALID_FORMAT, "alias too long");
            }
            synchronized (store) {
                needStaff(store, id);
                Map<String, Object> r = owned(store, "aliases", me, "id", id);
                if (r == null) {
                    r = obj("owner", me, "id", id);
                    store.list("aliases").add(r);
                }
                r.put("alias", alias);
                touch(store, r);
            }
            return null;
        });
    }

    /** Registered after every other area: "/api/user/{id}" would otherwise take "/api/user/settings". */
    static void registerLast(StubServer s) {
        Store store = s.store();
        // A staff, visitor or robot as UserBasicInfo.
        s.route("GET", "/api/user/{id}", req -> {
            req.user();
            String id = req.vars.get("id");
            synchronized (store) {
                Map<String, Object> robot = store.find("robots", "id", id);
                if (robot != null) {
                    return userBasicJson(robot, 2);
                }
                Map<String, Object> st = staff(store, id);
                if (st == null) {
                    throw fail(USER_NOT_FOUND, "no user " + id);
                }
                return userBasicJson(st, 0);
            }
        });
    }
}
