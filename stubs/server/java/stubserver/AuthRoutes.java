// Part of the stand-in backend (stubs/server): login (password or SMS code), the cached login's
// refresh, logout, SMS codes and their check, password reset and change, visitor registration,
// the web pages' token, QR-code third-party login and the OAuth client pages of the SSO host.
// Issued SMS codes are kept in store.map("smsCodes") (account or phone -> code) for tests to read.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static stubserver.Routes.*;

final class AuthRoutes {
    /** Wrong passwords allowed before the account is locked, and for how long. */
    static final int MAX_RETRY = 5;
    static final long LOCK_MS = 10 * 60 * 1000L;
    /** How long an SMS code stays valid, and the least time between two sends. */
    static final long CODE_VALID_MS = 10 * 60 * 1000L;
    static final long CODE_INTERVAL_MS = 60 * 1000L;

    private static final Random RANDOM = new Random();

    private AuthRoutes() {
    }

    /** The staff whose account, mobile, e-mail or id is the given name. */
    static Map<String, Object> byAccount(Store store, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String n = name.trim();
        for (Map<String, Object> st : store.list("staffs")) {
            if (i(st, "state") == 2) {
                continue;
            }
            if (s(st, "account").equalsIgnoreCase(n) || s(st, "mobile").equals(n)
                    || (!s(st, "email").isEmpty() && s(st, "email").equalsIgnoreCase(n)) || s(st, "id").equals(n)) {
                return st;
            }
        }
        return null;
    }

    static void checkPasswordFormat(String pwd) throws ApiException {
        if (pwd == null || pwd.length() < 6 || pwd.length() > 32) {
            throw fail(USER_PASSWORD_FORMAT_ERROR, "password must have 6 to 32 characters");
        }
    }

    static String maskPhone(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** Issues a new SMS code for the key (an account or a phone number). */
    static String sendCode(Store store, String key) throws ApiException {
        Map<String, Object> sent = store.map("smsCodeTimes");
        long last = l(sent, key);
        if (last > 0 && now() - last < CODE_INTERVAL_MS) {
            throw fail(USER_SEND_CODE_OVER_FREQUENCY, "code sent less than a minute ago");
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        store.map("smsCodes").put(key, code);
        sent.put(key, now());
        return code;
    }

    /** Checks a code issued for the key; it stays valid until used by a login, reset or registration. */
    static void checkCode(Store store, String key, String code) throws ApiException {
        Object expected = store.map("smsCodes").get(key);
        if (expected == null) {
            throw fail(USER_NOT_SEND_CODE, "no code sent to " + key);
        }
        if (now() - l(store.map("smsCodeTimes"), key) > CODE_VALID_MS) {
            throw fail(USER_VERIFY_CODE_OVER_TIME, "code expired");
        }
        if (!String.valueOf(expected).equals(code == null ? "" : code.trim())) {
            throw fail(USER_VERIFY_CODE_ERROR, "wrong code");
        }
    }

    static void useCode(Store store, String key) {
        store.map("smsCodes").remove(key);
        store.map("smsCodeTimes").remove(key);
    }

    /** The account a verify token (from /user/verify_code) was issued for; it is used up. */
    static String takeVerifyToken(Store store, String token) throws ApiException {
        Object key = token == null ? null : store.map("verifyTokens").remove(token);
        if (key == null) {
            throw fail(USER_VERIFY_CODE_ERROR, "bad verify token");
        }
        return String.valueOf(key);
    }

    static void register(StubServer s) {
        Store store = s.store();

        s.route("POST", "/api/user/login", req -> login(s, req, false));
        // The secure login's password comes encrypted with the key that the configuration gives.
        s.route("POST", "/api/user/security_login", req -> {
            req.json().put("password", s.decrypt(req.str("password")));
            return login(s, req, false);
        });
        s.route("POST", "/api/user/login_refresh", req -> login(s, req, true));

        s.route("POST", "/api/user/logout", req -> {
            String me = req.userId();
            s.endSession(req.cookie(StubServer.SESSION_COOKIE));
            if (me != null) {
                synchronized (store) {
                    needStaff(store, me).put("lastDevice", "");
                }
                SettingRoutes.presence(s, me, "Login_Status_Mobile", "offline");
            }
            return null;
        });

        s.route("POST", "/api/user/refresh_token", req -> obj("token", s.im().tokenFor(req.user())));

        StubServer.Handler verifyPassword = req -> {
            String me = req.user();
            synchronized (store) {
                if (!s(needStaff(store, me), "password").equals(req.str("password"))) {
                    throw fail(USER_PASSWORD_NOT_MATCH, "wrong password");
                }
            }
            return true;
        };
        s.route("POST", "/api/user/verify_password", verifyPassword);
        s.route("POST", "/api/user/security_verify_password", verifyPassword);

        // Forgotten password, and login by SMS code: the account or mobile must exist; the code goes
        // to its mobile.
        StubServer.Handler sendAccountCode = req -> {
            String account = req.vars.get("account").trim();
            synchronized (store) {
                Map<String, Object> st = byAccount(store, account);
                if (st == null) {
                    throw fail(USER_NOT_FOUND, "no account " + account);
                }
                sendCode(store, account);
                return obj("phone_number", maskPhone(s(st, "mobile")));
            }
        };
        s.route("POST", "/api/user/resetpwd/send_code/{account}", sendAccountCode);
        s.route("POST", "/api/user/send_code/{account}", sendAccountCode);

        // Registration: a mobile number of 11 digits that no account uses yet.
        s.route("POST", "/api/user/register/send_code/{phone}", req -> {
            String phone = req.vars.get("phone");
            if (!phone.matches("1\\d{10}")) {
                throw fail(USER_INVALID_PHONE_NUMBER, "bad phone number");
            }
            synchronized (store) {
                if (byAccount(store, phone) != null) {
                    throw fail(USER_PHONE_ALREADY_BOUND, "phone already registered");
                }
                sendCode(store, phone);
                return obj("phone_number", maskPhone(phone));
            }
        });

        // Checks a code without using it up; the token answers for it in reset and registration.
        s.route("POST", "/api/user/verify_code/{account}/{code}", req -> {
            String account = req.vars.get("account").trim();
            synchronized (store) {
                checkCode(store, account, req.vars.get("code"));
                String token = token();
                store.map("verifyTokens").put(token, account);
                return obj("token", token);
            }
        });

        StubServer.Handler resetPassword = req -> {
            String user = need(req, "user_name");
            String pwd = req.str("new_password");
            String me;
            synchronized (store) {
                Map<String, Object> st = byAccount(store, user);
                if (st == null) {
                    throw fail(USER_NOT_FOUND, "no account " + user);
                }
                checkPasswordFormat(pwd);
                String key = takeVerifyToken(store, req.str("verify_token"));
                if (byAccount(store, key) != st) {
                    throw fail(USER_VERIFY_CODE_ERROR, "token of another account");
                }
                useCode(store, key);
                st.put("password", pwd);
                st.put("pwdSecurity", 1);
                st.put("failCount", 0);
                st.put("lockedUntil", 0);
                me = s(st, "id");
            }
            s.endSessionsOf(me);
            statusUpdated(s, me, 9);
            return null;
        };
        s.route("POST", "/api/user/reset_password", resetPassword);
        s.route("POST", "/api/user/security_reset_password", resetPassword);

        StubServer.Handler changePassword = req -> {
            String me = req.user();
            String pwd = req.str("new_password");
            synchronized (store) {
                Map<String, Object> st = needStaff(store, me);
                if (!s(st, "password").equals(req.str("old_password"))) {
                    throw fail(USER_OLD_PASSWORD_INVALID, "wrong old password");
                }
                checkPasswordFormat(pwd);
                st.put("password", pwd);
                st.put("pwdSecurity", 1);
            }
            statusUpdated(s, me, 9);
            return null;
        };
        s.route("POST", "/api/user/change_password", changePassword);
        s.route("POST", "/api/user/security_change_password", changePassword);

        // A visitor registers with a verified phone; the new account's name is the phone number.
        StubServer.Handler register = req -> {
            String name = req.str("name");
            String tel = need(req, "tel");
            String pwd = req.str("password");
            if (name == null || name.trim().isEmpty() || name.trim().length() > 32) {
                throw fail(USER_NAME_INVALID_FORMAT, "bad name");
            }
            synchronized (store) {
                String key = takeVerifyToken(store, req.str("verify_token"));
                if (!key.equals(tel)) {
                    throw fail(USER_VERIFY_CODE_ERROR, "token of another phone");
                }
                checkPasswordFormat(pwd);
                if (byAccount(store, tel) != null) {
                    throw fail(USER_PHONE_ALREADY_BOUND, "phone already registered");
                }
                useCode(store, tel);
                String id = store.newId("v");
                Map<String, Object> st = obj("id", id, "name", name.trim(), "account", tel, "mobile", tel,
                        "password", pwd, "email", "", "departId", "", "companyId", "", "duty", "",
                        "staffNo", "", "userType", 1, "state", 0, "pwdSecurity", 1, "passport", s(req.json(), "zip"),
                        "createDt", now());
                touch(store, st);
                store.list("staffs").add(st);
                return obj("id", id, "name", name.trim());
            }
        };
        s.route("POST", "/api/user/register", register);
        s.route("POST", "/api/user/security_register", register);

        // The web pages' token (no session needed: the work pages call it with the account only).
        // A new token does not end the earlier ones (map "zkxTokens": token -> staff id), so a page
        // opened with the previous one still passes the bridge.
        s.route("POST", "/api/user/refresh_ZKXToken", req -> {
            synchronized (store) {
                Map<String, Object> st = byAccount(store, need(req, "username"));
                if (st == null) {
                    throw fail(USER_NOT_FOUND, "no account");
                }
                String st2 = "ST-" + token();
                store.map("zkxTokens").put(s(st, "zkxToken"), s(st, "id"));
                st.put("zkxToken", st2);
                return obj("st", st2);
            }
        });

        // Third-party login by QR code: the app's key for encrypting the user's details.
        s.route("POST", "/auth/admin-api/user/third_login", req -> {
            String appId = req.str("app_id");
            String authCode = req.str("auth_code");
            synchronized (store) {
                Map<String, Object> app = store.find("thirdApps", "app_id", appId);
                if (app == null || authCode == null || authCode.isEmpty()) {
                    return Raw.json(obj("code", INVALID_PARAMETER, "msg", app == null ? "未知的应用" : "缺少授权码", "result", null));
                }
                return Raw.json(obj("code", StubServer.OK, "msg", "", "result", obj("appKey", s(app, "appKey"))));
            }
        });

        // The SSO bridge: a valid web token of the staff sends the browser on to the target page.
        s.route("GET", "/sso/sign-bridge.html", req -> {
            String target = req.query.get("target");
            synchronized (store) {
                Map<String, Object> st = staff(store, req.query.get("empId"));
                String token = req.query.get("token");
                if (st != null && token != null && !token.isEmpty()
                        && (token.equals(s(st, "zkxToken")) || s(st, "id").equals(store.map("zkxTokens").get(token)))
                        && target != null && target.startsWith("http")) {
                    return new Raw(302, "text/plain", new byte[0]).header("Location", target);
                }
            }
            return Raw.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head>"
                    + "<body><p>登录已失效，请重新登录</p></body></html>");
        });

        // OAuth of the open SDK: the client's name, then an authorisation for the staff (plain JSON).
        s.route("GET", "/sso/oauthServer/custom/oauth/oauth/client", req -> {
            synchronized (store) {
                Map<String, Object> c = store.find("oauthClients", "client_id", req.query.get("client_id"));
                if (c == null) {
                    return new Raw(404, "application/json", Json.write(obj("error", "unknown client")).getBytes("UTF-8"));
                }
                return Raw.json(obj("client_id", s(c, "client_id"), "client", s(c, "client")));
            }
        });
        s.route("GET", "/sso/oauthServer/custom/oauth/oauth/authorize", req -> {
            synchronized (store) {
                Map<String, Object> c = store.find("oauthClients", "client_id", req.query.get("client_id"));
                String emp = req.query.get("emp_id");
                Map<String, Object> st = staff(store, emp);
                if (st == null) {
                    st = staff(store, "RY" + emp);
                }
                if (c == null || st == null) {
                    return new Raw(404, "application/json", Json.write(obj("error", c == null ? "unknown client" : "unknown staff")).getBytes("UTF-8"));
                }
                String code = token().substring(0, 16);
                store.map("oauthCodes").put(code, obj("client_id", s(c, "client_id"), "emp_id", s(st, "id")));
                Map<String, Object> dept = store.find("departments", "id", s(st, "departId"));
                return Raw.json(obj("code", code, "client_id", s(c, "client_id"), "emp_id", s(st, "id"),
                        "name", s(st, "name"), "mobile", s(st, "mobile"), "org", s(dept, "name")));
            }
        });
    }

    /**
     * The login: by password (loginType 1) or by SMS code (loginType 3). Wrong passwords count down
     * to a lock; the failure's result carries retry_count, and unlock_expired_time (ms left) once locked.
     * The refresh of a cached login checks the saved password (without counting failures), or for a
     * login by SMS code, which saves none, that the device is the one still signed in; it opens a
     * new session.
     */
    private static Object login(StubServer s, Req req, boolean refresh) throws ApiException {
        Store store = s.store();
        String username = req.str("username");
        String password = req.str("password");
        String loginType = req.str("loginType");
        Map<String, Object> agent = req.json().get("agent") instanceof Map ? castMap(req.json().get("agent")) : obj();
        String device = s(agent, "device_id");
        String loginStatus = s(req.json(), "status").isEmpty() ? "online" : s(req.json(), "status");
        String userId;
        boolean kickOthers;
        Map<String, Object> result;
        synchronized (store) {
            Map<String, Object> st = byAccount(store, username);
            if (st == null) {
                throw fail(USER_NOT_FOUND, "no account " + username);
            }
            if (i(st, "state") == 1) {
                throw fail(USER_DISABLED, "account disabled");
            }
            long locked = l(st, "lockedUntil") - now();
            if (locked > 0) {
                throw new ApiException(USER_ACCOUNT_LOCKED, "account locked", obj("retry_count", 0, "unlock_expired_time", locked));
            }
            if (!refresh && "3".equals(loginType)) {
                checkCode(store, username.trim(), req.str("validataCode"));
                useCode(store, username.trim());
            } else if (refresh && (password == null || password.isEmpty()) && !device.isEmpty()
                    && device.equals(s(st, "lastDevice"))) {
                // A login by SMS code saves no password: its device, still signed in, refreshes.
            } else if (!s(st, "password").equals(password)) {
                if (refresh) {
                    throw fail(USER_PASSWORD_NOT_MATCH, "saved password no longer valid");
                }
                int fails = i(st, "failCount") + 1;
                st.put("failCount", fails);
                if (fails >= MAX_RETRY) {
                    st.put("failCount", 0);
                    st.put("lockedUntil", now() + LOCK_MS);
                    throw new ApiException(USER_ACCOUNT_LOCKED, "account locked", obj("retry_count", 0, "unlock_expired_time", LOCK_MS));
                }
                throw new ApiException(USER_PASSWORD_NOT_MATCH, "wrong password", obj("retry_count", MAX_RETRY - fails));
            }
            st.put("failCount", 0);
            st.put("lockedUntil", 0);
            userId = s(st, "id");
            kickOthers = !refresh && !s(st, "lastDevice").isEmpty() && !s(st, "lastDevice").equals(device);
            st.put("lastDevice", device);
            if (s(st, "zkxToken").isEmpty()) {
                st.put("zkxToken", "ST-" + token());
            }
            List<Map<String, Object>> status = new ArrayList<>();
            status.add(obj("type", 0, "targetId", userId, "title", "Login_Status_Mobile", "value", loginStatus, "updateDt", now()));
            Map<String, Object> company = store.find("companies", "id", s(st, "companyId"));
            result = obj(
                    "token", s.im().tokenFor(userId),
                    "staff", staffJson(store, st),
                    "user_type", i(st, "userType"),
                    "pwd_security", st.containsKey("pwdSecurity") ? i(st, "pwdSecurity") : 1,
                    "mobile_access", true,
                    "login_status", status,
                    "iscm", s(st, "iscm").isEmpty() ? "0" : s(st, "iscm"),
                    "zkx_token", s(st, "zkxToken"),
                    "zkx_emp_id", s(st, "id"),
                    "zkx_org_id", s(company, "id"),
                    "mappingid", s(st, "departId"),
                    "new_mappinid", s(st, "departId"),
                    "two_new_mappinid", "");
        }
        if (kickOthers) {
            s.im().kick(userId);
        }
        String session = s.newSession(userId);
        SettingRoutes.presence(s, userId, "Login_Status_Mobile", loginStatus);
        Raw raw = Raw.json(StubServer.envelope(StubServer.OK, result));
        raw.header("Set-Cookie", StubServer.SESSION_COOKIE + "=" + session + "; Path=/");
        return raw;
    }
}
