// Part of the stand-in backend (stubs/server): companies, departments and the organisation tree
// (diffs by version, members, lookups), the staff searches of the contact screens, "my
// organisations" and "my focus".
// A staff belongs to its department (departId) and to the work groups listed in its "orgs".
// Relations that end are kept in store.list("orgNodeRemovals") so the tree's diff can report them.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Routes.*;

final class OrgRoutes {
    private OrgRoutes() {
    }

    /** The ids of the departments and work groups a staff belongs to. */
    static List<String> orgsOf(Map<String, Object> st) {
        List<String> out = new ArrayList<>();
        if (!s(st, "departId").isEmpty()) {
            out.add(s(st, "departId"));
        }
        Object more = st.get("orgs");
        if (more instanceof List) {
            for (Object o : (List<?>) more) {
                if (!out.contains(String.valueOf(o))) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    /** A company record as the app's CompanyInfo. */
    static Map<String, Object> companyJson(Store store, Map<String, Object> c) {
        int members = 0;
        for (Map<String, Object> st : store.list("staffs")) {
            if (Store.same(st.get("companyId"), c.get("id")) && i(st, "state") != 2) {
                members++;
            }
        }
        return obj("id", s(c, "id"), "name", s(c, "shortName").isEmpty() ? s(c, "name") : s(c, "shortName"),
                "full_name", s(c, "name"), "address", s(c, "address"), "version", l(c, "version"),
                "portrait_url", s(c, "portrait"), "email", s(c, "email"), "phone", s(c, "phone"),
                "member_count", members, "parent_id", s(c, "parentId"), "group_id", "", "group_manager_id", "",
                "level", 0, "hidden", 0, "type", i(c, "type"),
                "name_keyword_initial", pinyinInitial(c), "name_keyword_full", pinyinFull(c));
    }

    /** A tree relation as the app's InternalOrganizationNodeInfo. */
    static Map<String, Object> node(Store store, String parent, int parentType, String member, int memberType,
                                    int order, int state, long created, long updated, String companyId) {
        List<Map<String, Object>> path = parentType == 1 ? pathOf(store, parent, companyId) : pathOf(store, "", parent);
        return obj("parent_uid", parent, "parent_type", parentType, "member_uid", member, "member_type", memberType,
                "order", order, "path", path, "member_state", state, "create_dt", created, "update_dt", updated,
                "relation_type", 0);
    }

    /** The organisation tree's relations changed since the version, removals included. */
    static List<Map<String, Object>> nodesSince(Store store, long since) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : store.list("departments")) {
            if (l(d, "version") > since) {
                boolean top = s(d, "parentId").isEmpty();
                out.add(node(store, top ? s(d, "companyId") : s(d, "parentId"), top ? 2 : 1, s(d, "id"), 1,
                        i(d, "order"), i(d, "state") == 2 ? 2 : 0, l(d, "createDt"), l(d, "updateDt"), s(d, "companyId")));
            }
        }
        for (Map<String, Object> st : store.list("staffs")) {
            if (l(st, "version") > since && i(st, "userType") == 0) {
                for (String org : orgsOf(st)) {
                    out.add(node(store, org, 1, s(st, "id"), 0, i(st, "order"), i(st, "state"),
                            l(st, "createDt"), l(st, "updateDt"), s(st, "companyId")));
                }
            }
        }
        for (Map<String, Object> r : store.list("orgNodeRemovals")) {
            if (l(r, "version") > since) {
                out.add(node(store, s(r, "parent"), 1, s(r, "member"), i(r, "memberType"), 0, 2, 0, l(r, "updateDt"), ""));
            }
        }
        return out;
    }

    /** The direct members of a company or department: departments first, then staff. */
    static List<Map<String, Object>> members(Store store, String orgId) {
        List<Map<String, Object>> out = new ArrayList<>();
        boolean company = store.find("companies", "id", orgId) != null;
        List<Map<String, Object>> depts = new ArrayList<>(store.list("departments"));
        depts.sort((a, b) -> Long.compare(l(a, "order"), l(b, "order")));
        for (Map<String, Object> d : depts) {
            if (i(d, "state") == 2) {
                continue;
            }
            boolean child = company ? s(d, "parentId").isEmpty() && Store.same(d.get("companyId"), orgId)
                    : Store.same(d.get("parentId"), orgId);
            if (child) {
                out.add(orgMemberJson(store, d, 1, null));
            }
        }
        for (Map<String, Object> st : store.list("staffs")) {
            if (i(st, "state") != 2 && orgsOf(st).contains(orgId)) {
                out.add(orgMemberJson(store, st, 0, orgId));
            }
        }
        return out;
    }

    /** Every staff under a company or department, its sub-departments included. */
    static List<Map<String, Object>> staffUnder(Store store, String orgId) {
        List<String> orgs = new ArrayList<>();
        orgs.add(orgId);
        for (int k = 0; k < orgs.size(); k++) {
            String o = orgs.get(k);
            for (Map<String, Object> d : store.list("departments")) {
                boolean child = Store.same(d.get("parentId"), o)
                        || (s(d, "parentId").isEmpty() && Store.same(d.get("companyId"), o));
                if (child && !orgs.contains(s(d, "id"))) {
                    orgs.add(s(d, "id"));
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> st : store.list("staffs")) {
            if (i(st, "state") == 2 || i(st, "userType") != 0) {
                continue;
            }
            for (String o : orgsOf(st)) {
                if (orgs.contains(o) || Store.same(st.get("companyId"), orgId)) {
                    out.add(st);
                    break;
                }
            }
        }
        return out;
    }

    /** Whether a staff matches the keyword in one of the fields of the scope (name, mobile, staff_no). */
    static boolean staffMatches(Map<String, Object> st, String keyword, String scope) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        String kw = keyword.trim().toLowerCase(Locale.ROOT);
        String sc = scope == null || scope.isEmpty() ? "name,mobile,staff_no" : scope;
        return (sc.contains("name") && nameMatches(st, kw))
                || (sc.contains("mobile") && s(st, "mobile").contains(kw))
                || (sc.contains("staff_no") && s(st, "staffNo").toLowerCase(Locale.ROOT).contains(kw));
    }

    /** A staff as the search screens' GZQsearchStaffInfo (parent_id carries the department's name). */
    static Map<String, Object> searchJson(Store store, Map<String, Object> st, String viewer) {
        String alias = s(owned(store, "aliases", viewer, "id", st.get("id")), "alias");
        Map<String, Object> dept = store.find("departments", "id", s(st, "departId"));
        return obj("id", s(st, "id"), "name", s(st, "name"), "alias", alias, "mobile", s(st, "mobile"),
                "duty_name", s(st, "duty"), "parent_id", s(dept, "name"), "depart_id", s(st, "departId"),
                "portrait_url", s(st, "portrait"));
    }

    static Map<String, Object> searchPage(Store store, List<Map<String, Object>> found, Req req, String viewer) throws ApiException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> st : page(found, intParam(req, "offset", 0), intParam(req, "limit", 0))) {
            out.add(searchJson(store, st, viewer));
        }
        return data(out, "total_count", found.size(), "count", out.size());
    }

    /** An organisation as the contact screens' GZQmyorgModel (vchar_p3: "0" department, "1" work group, "2" company). */
    static Map<String, Object> myOrgJson(Store store, Map<String, Object> r, boolean company) {
        int count = staffUnder(store, s(r, "id")).size();
        return obj("id", s(r, "id"), "name", s(r, "name"), "alias", s(r, "shortName"), "member_count", String.valueOf(count),
                "vchar_p3", company ? "2" : (s(r, "orgType").isEmpty() ? "0" : s(r, "orgType")));
    }

    static void register(StubServer s) {
        Store store = s.store();

        s.route("GET", "/api/companies", req -> {
            req.user();
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> c : store.list("companies")) {
                    out.add(companyJson(store, c));
                }
                return out;
            }
        });

        s.route("GET", "/api/companies/{id}", req -> {
            req.user();
            synchronized (store) {
                Map<String, Object> c = store.find("companies", "id", req.vars.get("id"));
                if (c == null) {
                    throw fail(DEPART_NOT_FOUND, "no company");
                }
                return companyJson(store, c);
            }
        });

        // The companies a staff works in: that of its department and of each work group.
        s.route("GET", "/api/staffs/{id}/companies", req -> {
            req.user();
            synchronized (store) {
                Map<String, Object> st = needStaff(store, req.vars.get("id"));
                List<String> ids = new ArrayList<>();
                if (!s(st, "companyId").isEmpty()) {
                    ids.add(s(st, "companyId"));
                }
                for (String org : orgsOf(st)) {
                    String c = s(store.find("departments", "id", org), "companyId");
                    if (!c.isEmpty() && !ids.contains(c)) {
                        ids.add(c);
                    }
                }
                List<Map<String, Object>> out = new ArrayList<>();
                for (String id : ids) {
                    Map<String, Object> c = store.find("companies", "id", id);
                    if (c != null) {
                        out.add(companyJson(store, c));
                    }
                }
                return out;
            }
        });

        s.route("GET", "/api/departments/diff/{version}", req -> {
            req.user();
            long since = Long.parseLong(req.vars.get("version"));
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> d : store.list("departments")) {
                    if (l(d, "version") > since) {
                        out.add(departmentJson(store, d));
                    }
                }
                return obj("data", out, "timestamp", store.version());
            }
        });

        s.route("GET", "/api/organization/diff/{version}", req -> {
            req.user();
            long since = Long.parseLong(req.vars.get("version"));
            synchronized (store) {
                return obj("data", nodesSince(store, since), "timestamp", store.version());
            }
        });

        // The departments and work groups of the user, then the companies they belong to.
        s.route("GET", "/api/departments/myorg", req -> {
            String me = req.userId();
            String uid = req.query.get("uid") != null ? req.query.get("uid") : me;
            if (me == null) {
                throw fail(Req.NOT_LOGGED_IN, "not logged in");
            }
            synchronized (store) {
                Map<String, Object> st = needStaff(store, uid);
                List<Map<String, Object>> out = new ArrayList<>();
                for (String org : orgsOf(st)) {
                    Map<String, Object> d = store.find("departments", "id", org);
                    if (d != null && i(d, "state") != 2) {
                        out.add(myOrgJson(store, d, false));
                    }
                }
                Map<String, Object> c = store.find("companies", "id", s(st, "companyId"));
                if (c != null) {
                    out.add(myOrgJson(store, c, true));
                }
                return data(out);
            }
        });

        // The organisations the user follows (focustate 0 = following).
        s.route("GET", "/api/departments/myfocus", req -> {
            String me = req.user();
            String uid = req.query.get("uid") != null ? req.query.get("uid") : me;
            String state = req.query.get("focustate");
            synchronized (store) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> f : store.findAll("focus", "uid", uid)) {
                    if (state != null && !Store.same(i(f, "focustate"), state)) {
                        continue;
                    }
                    Map<String, Object> c = store.find("companies", "id", s(f, "orgId"));
                    Map<String, Object> d = store.find("departments", "id", s(f, "orgId"));
                    if (c != null) {
                        out.add(myOrgJson(store, c, true));
                    } else if (d != null && i(d, "state") != 2) {
                        out.add(myOrgJson(store, d, false));
                    }
                }
                return data(out);
            }
        });

        // Unfollow: JSON {uid}, or a form whose "orgid" names the organisation (the path may say "$orgid").
        s.route("POST", "/api/organization/{orgId}/cancel_focus", req -> {
            String me = req.user();
            Map<String, Req.Part> parts = req.parts();
            String orgId = req.vars.get("orgId");
            String uid = req.str("uid");
            if (parts.containsKey("orgid")) {
                orgId = parts.get("orgid").text();
            }
            if (parts.containsKey("uid")) {
                uid = parts.get("uid").text();
            }
            if (uid == null || uid.isEmpty()) {
                uid = me;
            }
            synchronized (store) {
                for (Map<String, Object> f : store.findAll("focus", "uid", uid)) {
                    if (Store.same(f.get("orgId"), orgId)) {
                        store.list("focus").remove(f);
                        return null;
                    }
                }
            }
            throw fail(DEPART_NOT_FOUND, "not following " + orgId);
        });

        s.route("POST", "/api/departments/sameDepart", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> mine = needStaff(store, me);
                List<String> out = new ArrayList<>();
                for (String id : ids(req.field("ids"))) {
                    Map<String, Object> st = staff(store, id);
                    if (st != null && !s(st, "departId").isEmpty() && Store.same(st.get("departId"), mine.get("departId"))) {
                        out.add(id);
                    }
                }
                return data(out);
            }
        });

        s.route("GET", "/api/departments/root", req -> {
            req.user();
            synchronized (store) {
                List<Map<String, Object>> all = new ArrayList<>();
                for (Map<String, Object> c : store.list("companies")) {
                    Map<String, Object> m = orgMemberJson(store, c, i(c, "type") == 1 ? 3 : 2, null);
                    m.put("member_count", staffUnder(store, s(c, "id")).size());
                    all.add(m);
                }
                List<Map<String, Object>> out = page(all, intParam(req, "offset", 0), intParam(req, "limit", 0));
                return obj("data", out, "total_count", all.size());
            }
        });

        s.route("GET", "/api/departments/{id}/branches", req -> {
            req.user();
            synchronized (store) {
                String id = req.vars.get("id");
                if (store.find("departments", "id", id) == null && store.find("companies", "id", id) == null) {
                    throw fail(DEPART_NOT_FOUND, "no department " + id);
                }
                List<Map<String, Object>> all = members(store, id);
                List<Map<String, Object>> out = page(all, intParam(req, "offset", 0), intParam(req, "limit", 0));
                return obj("data", out, "total_count", all.size());
            }
        });

        s.route("GET", "/api/departments/{deptId}/members/{userId}", req -> {
            req.user();
            synchronized (store) {
                Map<String, Object> st = needStaff(store, req.vars.get("userId"));
                String dept = req.vars.get("deptId");
                if (!orgsOf(st).contains(dept)) {
                    throw fail(STAFF_NOT_FOUND, "not a member of " + dept);
                }
                return obj("id", s(st, "id"), "depart_id", dept, "name", s(st, "name"), "duty_name", s(st, "duty"),
                        "path", departPath(store, dept));
            }
        });

        // A department (or a company, answered in the same shape with vchar_p3 "2").
        s.route("GET", "/api/departments/{id}", req -> {
            req.user();
            String id = req.vars.get("id");
            synchronized (store) {
                Map<String, Object> d = store.find("departments", "id", id);
                if (d != null && i(d, "state") != 2) {
                    return departmentJson(store, d);
                }
                Map<String, Object> c = store.find("companies", "id", id);
                if (c != null) {
                    return obj("id", id, "name", s(c, "name"), "parent_id", "", "manager_id", "", "portrait_url", s(c, "portrait"),
                            "depart_path", "", "full_name", s(c, "name"), "company_id", id,
                            "member_count", staffUnder(store, id).size(), "create_dt", 0, "update_dt", 0,
                            "version", l(c, "version"), "int_p1", 0, "int_p2", 0, "vchar_p3", "2",
                            "name_keyword_initial", pinyinInitial(c), "name_keyword_full", pinyinFull(c), "state", 0);
                }
            }
            throw fail(DEPART_NOT_FOUND, "no department " + id);
        });

        // The direct members of an organisation, of the member types listed in orgtype; for a work
        // group (vchar_p3 "1") orgtype names the group's kind, and all its members are listed.
        s.route("GET", "/api/organization/{id}/members", req -> {
            req.user();
            String id = req.vars.get("id");
            String types = "1".equals(req.query.get("vchar_p3")) ? null : req.query.get("orgtype");
            synchronized (store) {
                if (store.find("departments", "id", id) == null && store.find("companies", "id", id) == null) {
                    throw fail(DEPART_NOT_FOUND, "no organisation " + id);
                }
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> m : members(store, id)) {
                    if (types == null || types.isEmpty() || ("," + types + ",").contains("," + i(m, "type") + ",")) {
                        out.add(m);
                    }
                }
                return data(out, "total_count", out.size());
            }
        });

        // Staff of an organisation (sub-departments included) matching the keyword.
        s.route("GET", "/api/organization/{orgId}/all_members_two", req -> {
            String me = req.user();
            synchronized (store) {
                String orgId = req.vars.get("orgId");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> st : staffUnder(store, orgId)) {
                    if (staffMatches(st, req.query.get("keyword"), req.query.get("scope"))) {
                        found.add(st);
                    }
                }
                return searchPage(store, found, req, me);
            }
        });

        // Staff of the user's companies matching the keyword.
        s.route("GET", "/api/staffs/search/inOrgsNew", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> mine = staff(store, me);
                List<String> companies = new ArrayList<>();
                if (mine != null && !s(mine, "companyId").isEmpty()) {
                    companies.add(s(mine, "companyId"));
                }
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> st : store.list("staffs")) {
                    if (i(st, "state") == 2 || i(st, "userType") != 0) {
                        continue;
                    }
                    if ((companies.isEmpty() || companies.contains(s(st, "companyId")))
                            && staffMatches(st, req.query.get("keyword"), null)) {
                        found.add(st);
                    }
                }
                return searchPage(store, found, req, me);
            }
        });
    }
}
