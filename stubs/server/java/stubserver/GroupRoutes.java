// Part of the stand-in backend (stubs/server): IM groups — create, info, members (invite, join,
// remove, quit), name, portrait, notice, manager, mute, join verification, invite permission,
// nicknames, dismiss — and the user's favourite groups. Every change reaches the members through
// the IM service as the app's group notices (RCE:GrpNtfy, RCE:GrpMemChanged, RCE:GrpCmd,
// RCE:GrpNoticeNtfy; RCE:GrpJoinVerify from the approval robot to the manager).
// Group record: {id, name, portrait, creatorId, managerId, members[], aliases{uid:nick},
// joined{uid:time}, notice, noticeUpdateDt, isMute, isVerify, inviteManagerOnly, noticeManagerOnly,
// status (1 = dismissed), pending[{inviter, ids[]}], muted{uid: 1 allow-list | 2 block-list}, version,
// createDt}.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Routes.*;

final class GroupRoutes {
    static final int MAX_MEMBERS = 500;

    // GroupNotifyMessage actions.
    static final int CREATE = 1;
    static final int DISMISS = 2;
    static final int RENAME = 3;
    static final int NOTICE = 4;
    static final int NOTICE_DELETE = 5;
    static final int MANAGER = 6;
    static final int MUTE_OPEN = 7;
    static final int MUTE_CLOSE = 8;
    static final int MUTE_ADD = 9;
    static final int MUTE_REMOVE = 10;
    static final int PORTRAIT = 11;
    // GroupMemberChangedNotifyMessage actions.
    static final int INVITE = 1;
    static final int JOIN = 2;
    static final int KICK = 3;
    static final int QUIT = 4;

    private GroupRoutes() {
    }

    static Map<String, Object> group(Store store, String id) throws ApiException {
        Map<String, Object> g = store.find("groups", "id", id);
        if (g == null) {
            throw fail(GROUP_NOT_FOUND, "no group " + id);
        }
        return g;
    }

    /** A group the user is a member of (it is not dismissed). */
    static Map<String, Object> memberGroup(Store store, String id, String me) throws ApiException {
        Map<String, Object> g = group(store, id);
        if (i(g, "status") == 1) {
            throw fail(GROUP_NOT_FOUND, "group dismissed");
        }
        if (!strList(g, "members").contains(me)) {
            throw fail(GROUP_MEMBER_NOT_FOUND, "not a member");
        }
        return g;
    }

    static Map<String, Object> managedGroup(Store store, String id, String me) throws ApiException {
        Map<String, Object> g = memberGroup(store, id, me);
        if (!s(g, "managerId").equals(me)) {
            throw fail(GROUP_MANAGER_ONLY, "manager only");
        }
        return g;
    }

    /** A group as the app's GroupInfo. */
    static Map<String, Object> groupJson(Store store, Map<String, Object> g) {
        return obj("id", s(g, "id"), "name", s(g, "name"), "portrait_url", s(g, "portrait"), "type", i(g, "type"),
                "depart_id", s(g, "departId"), "manager_id", s(g, "managerId"), "creator_id", s(g, "creatorId"),
                "notice", s(g, "notice"), "notice_update_dt", l(g, "noticeUpdateDt"),
                "member_count", strList(g, "members").size(), "max_count", MAX_MEMBERS,
                "company_id", s(g, "companyId"), "version", l(g, "version"), "is_mute", i(g, "isMute"),
                "is_verify", i(g, "isVerify"), "group_status", i(g, "status"),
                "permission_invite_member", i(g, "inviteManagerOnly"),
                "permission_publish_notice", i(g, "noticeManagerOnly"),
                "create_dt", l(g, "createDt"));
    }

    /** The notice's common part (BaseGroupNotifyMessage's keys). */
    static Map<String, Object> notice(Store store, Map<String, Object> g, String operator, int action, List<String> targets) {
        return obj("operatorUserId", operator, "operatorName", nameOf(store, operator), "targetGroupId", s(g, "id"),
                "targetGroupName", s(g, "name"), "groupType", i(g, "type"), "action", action,
                "targetUserIds", targets, "targetUserNames", namesOf(store, targets));
    }

    /** Sends a notice to every member (the server is the sender, so the operator gets it too). */
    static void tell(StubServer s, Map<String, Object> g, String objectName, Map<String, Object> content) {
        deliver(s, SYSTEM, GROUP, s(g, "id"), objectName, content);
    }

    /**
     * The group's administrator puts members on the block-list or takes them off it; the members
     * hear of it through the group notice.
     */
    static void blockMembers(StubServer s, String groupId, List<String> ids, boolean blocked) throws ApiException {
        Store store = s.store();
        synchronized (store) {
            Map<String, Object> g = group(store, groupId);
            for (String id : ids) {
                if (blocked) {
                    mapOf(g, "muted").put(id, 2);
                } else {
                    mapOf(g, "muted").remove(id);
                }
            }
            touch(store, g);
            tell(s, g, "RCE:GrpNtfy", notice(store, g, s(g, "managerId"), blocked ? MUTE_ADD : MUTE_REMOVE, ids));
        }
    }

    /** The request's group name, trimmed: 1 to 64 characters. */
    static String groupName(Req req) throws ApiException {
        String name = req.str("name");
        if (name == null || name.trim().isEmpty() || name.trim().length() > 64) {
            throw fail(INVALID_PARAMETER, "bad group name");
        }
        return name.trim();
    }

    static List<String> staffIds(Store store, Object v) throws ApiException {
        List<String> ids = ids(v);
        for (String id : ids) {
            needStaff(store, id);
        }
        return ids;
    }

    /** Adds members (those not in yet); returns the ones added. */
    static List<String> addMembers(Map<String, Object> g, List<String> ids) throws ApiException {
        List<String> members = strList(g, "members");
        List<String> added = new ArrayList<>();
        for (String id : ids) {
            if (!members.contains(id) && !added.contains(id)) {
                added.add(id);
            }
        }
        if (members.size() + added.size() > MAX_MEMBERS) {
            throw fail(INVALID_PARAMETER, "group full");
        }
        members.addAll(added);
        for (String id : added) {
            mapOf(g, "joined").put(id, now());
        }
        return added;
    }

    /**
     * With join verification on, people join only once the manager agrees: the request waits in the
     * group, and the approval robot asks the manager (RCE:GrpJoinVerify).
     */
    static Map<String, Object> askManager(StubServer s, Map<String, Object> g, String me, int action, List<String> ids) {
        Store store = s.store();
        objList(g, "pending").add(obj("inviter", me, "ids", ids, "time", now()));
        Map<String, Object> unread = store.map("groupApprovalUnread");
        unread.put(s(g, "managerId"), l(unread, s(g, "managerId")) + 1);
        deliver(s, approvalRobot(store), PRIVATE, s(g, "managerId"), "RCE:GrpJoinVerify", notice(store, g, me, action, ids));
        return obj("need_join_permit", 1);
    }

    static void register(StubServer s) {
        Store store = s.store();

        // Fixed paths before "/api/groups/{id}".
        s.route("POST", "/api/groups/approvals/read", req -> {
            String me = req.user();
            synchronized (store) {
                store.map("groupApprovalUnread").put(me, 0);
            }
            return null;
        });

        // Adds the group chat's people (receiver_ids) to the user's distribution groups named.
        s.route("PUT", "/api/groups/changePersonalGroup", req -> {
            String me = req.user();
            List<String> names = ids(req.field("receiver_names"));
            synchronized (store) {
                List<String> ids = staffIds(store, req.field("receiver_ids"));
                for (Map<String, Object> pg : store.findAll("pinGroups", "owner", me)) {
                    if (names.contains(s(pg, "name")) || names.contains(s(pg, "uid"))) {
                        List<String> receivers = strList(pg, "receivers");
                        for (String id : ids) {
                            if (!receivers.contains(id)) {
                                receivers.add(id);
                            }
                        }
                        touch(store, pg);
                    }
                }
            }
            return null;
        });

        s.route("POST", "/api/groups", req -> {
            String me = req.user();
            String name = groupName(req);
            synchronized (store) {
                List<String> ids = staffIds(store, req.field("member_ids"));
                ids.remove(me);
                if (ids.isEmpty()) {
                    throw fail(INVALID_PARAMETER, "no members");
                }
                Map<String, Object> me1 = staff(store, me);
                Map<String, Object> g = obj("id", store.newId("g"), "name", name,
                        "portrait", req.str("portrait_url") == null ? "" : req.str("portrait_url"), "type", 0,
                        "creatorId", me, "managerId", me, "members", new ArrayList<String>(),
                        "companyId", s(me1, "companyId"), "notice", "", "status", 0, "createDt", now());
                List<String> all = new ArrayList<>();
                all.add(me);
                all.addAll(ids);
                addMembers(g, all);
                touch(store, g);
                store.list("groups").add(g);
                tell(s, g, "RCE:GrpNtfy", notice(store, g, me, CREATE, ids));
                return groupJson(store, g);
            }
        });

        s.route("GET", "/api/groups/{id}", req -> {
            req.user();
            synchronized (store) {
                return groupJson(store, group(store, req.vars.get("id")));
            }
        });

        s.route("DELETE", "/api/groups/{id}", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = managedGroup(store, req.vars.get("id"), me);
                tell(s, g, "RCE:GrpNtfy", notice(store, g, me, DISMISS, new ArrayList<>()));
                g.put("status", 1);
                g.put("members", new ArrayList<String>());
                touch(store, g);
            }
            return null;
        });

        s.route("GET", "/api/groups/{id}/members", req -> {
            req.user();
            synchronized (store) {
                Map<String, Object> g = group(store, req.vars.get("id"));
                List<String> members = strList(g, "members");
                List<Map<String, Object>> data = new ArrayList<>();
                int order = 0;
                for (String id : members) {
                    Map<String, Object> st = staff(store, id);
                    long joined = l(mapOf(g, "joined"), id);
                    data.add(obj("id", id, "name", nameOf(store, id), "portrait_url", s(st, "portrait"),
                            "alias", s(mapOf(g, "aliases"), id), "create_dt", joined, "udpate_dt", joined,
                            "gorder", order++, "mute_status", i(mapOf(g, "muted"), id)));
                }
                return obj("total_count", members.size(), "count", members.size(), "id", s(g, "id"), "offset", 0,
                        "limit", members.size(), "data", data);
            }
        });

        s.route("GET", "/api/groups/{id}/members/{userId}", req -> {
            req.user();
            synchronized (store) {
                Map<String, Object> g = group(store, req.vars.get("id"));
                String uid = req.vars.get("userId");
                Map<String, Object> st = staff(store, uid);
                if (st == null) {
                    throw fail(STAFF_NOT_FOUND, "no staff " + uid);
                }
                if (!strList(g, "members").contains(uid)) {
                    // the app takes this error as "not in the group" (join page, chat locked)
                    throw fail(GROUP_MEMBER_NOT_FOUND, uid + " is not in " + s(g, "id"));
                }
                return obj("group_id", s(g, "id"), "id", uid, "name", s(st, "name"),
                        "alias", s(mapOf(g, "aliases"), uid), "portrait_url", s(st, "portrait"), "status", 0,
                        "mute_status", i(mapOf(g, "muted"), uid));
            }
        });

        // Invite: with join verification on, a member's invitation waits for the manager (need_join_permit 1).
        s.route("POST", "/api/groups/{id}/members", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = memberGroup(store, req.vars.get("id"), me);
                boolean manager = s(g, "managerId").equals(me);
                if (i(g, "inviteManagerOnly") == 1 && !manager) {
                    throw fail(GROUP_MANAGER_ONLY, "only the manager invites");
                }
                List<String> ids = staffIds(store, req.field("ids"));
                ids.removeAll(strList(g, "members"));
                if (ids.isEmpty()) {
                    throw fail(INVALID_PARAMETER, "no one to invite");
                }
                if (i(g, "isVerify") == 1 && !manager) {
                    return askManager(s, g, me, INVITE, ids);
                }
                List<String> added = addMembers(g, ids);
                touch(store, g);
                tell(s, g, "RCE:GrpMemChanged", notice(store, g, me, INVITE, added));
                return obj("need_join_permit", 0);
            }
        });

        // Joining by the group's QR code.
        s.route("POST", "/api/groups/{id}/join", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = group(store, req.vars.get("id"));
                if (i(g, "status") == 1) {
                    throw fail(GROUP_NOT_FOUND, "group dismissed");
                }
                if (strList(g, "members").contains(me)) {
                    return obj("need_join_permit", 0);
                }
                List<String> ids = new ArrayList<>();
                ids.add(me);
                if (i(g, "isVerify") == 1) {
                    return askManager(s, g, me, JOIN, ids);
                }
                addMembers(g, ids);
                touch(store, g);
                tell(s, g, "RCE:GrpMemChanged", notice(store, g, me, JOIN, ids));
                return obj("need_join_permit", 0);
            }
        });

        s.route("DELETE", "/api/groups/{id}/members", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = managedGroup(store, req.vars.get("id"), me);
                List<String> ids = ids(req.field("ids"));
                ids.remove(me);
                ids.retainAll(strList(g, "members"));
                if (ids.isEmpty()) {
                    throw fail(GROUP_MEMBER_NOT_FOUND, "no such members");
                }
                tell(s, g, "RCE:GrpMemChanged", notice(store, g, me, KICK, ids));
                strList(g, "members").removeAll(ids);
                touch(store, g);
            }
            return null;
        });

        // Leaving; a leaving manager hands the group to the next member.
        s.route("POST", "/api/groups/{id}/quit", req -> {
            String me = req.user();
            synchronized (store) {
                Map<String, Object> g = memberGroup(store, req.vars.get("id"), me);
                List<String> ids = new ArrayList<>();
                ids.add(me);
                tell(s, g, "RCE:GrpMemChanged", notice(store, g, me, QUIT, ids));
                List<String> members = strList(g, "members");
                members.remove(me);
                if (s(g, "managerId").equals(me) && !members.isEmpty()) {
                    g.put("managerId", members.get(0));
                    tell(s, g, "RCE:GrpNtfy", notice(store, g, me, MANAGER, new ArrayList<>(members.subList(0, 1))));
                }
                unrelate(store, "favGroups", me, s(g, "id"));
                touch(store, g);
            }
            return null;
        });

        s.route("PUT", "/api/groups/{id}/alias", req -> {
            String me = req.user();
            String alias = req.str("alias") == null ? "" : req.str("alias").trim();
            if (alias.length() > 32) {
                throw fail(USER_NAME_INVALID_FORMAT, "nickname too long");
            }
            synchronized (store) {
                Map<String, Object> g = memberGroup(store, req.vars.get("id"), me);
                mapOf(g, "aliases").put(me, alias);
                touch(store, g);
                tell(s, g, "RCE:GrpCmd", notice(store, g, me, 0, new ArrayList<>()));
            }
            return null;
        });

        s.route("PUT", "/api/groups/{id}/name", req -> {
            String me = req.user();
            String name = groupName(req);
            synchronized (store) {
                Map<String, Object> g = memberGroup(store, req.vars.get("id"), me);
                g.put("name", name);
                touch(store, g);
                tell(s, g, "RCE:GrpNtfy", notice(store, g, me, RENAME, new ArrayList<>()));
            }
            return null;
        });

        s.route("PUT", "/api/groups/{id}/portrait", req -> {
            String me = req.user();
            String url = need(req, "portrait_url");
            synchronized (store) {
                Map<String, Object> g = memberGroup(store, req.vars.get("id"), me);
                g.put("portrait", url);
                touch(store, g);
                tell(s, g, "RCE:GrpNtfy", notice(store, g, me, PORTRAIT, new ArrayList<>()));
            }
            return null;
        });

        // The notice (empty = removed): a notice change, and the notice itself as a chat message.
        s.route("PUT", "/api/groups/{id}/notice", req -> {
            String me = req.user();
            String content = req.str("content") == null ? "" : req.str("content");
            synchronized (store) {
                Map<String, Object> g = memberGroup(store, req.vars.get("id"), me);
                if (i(g, "noticeManagerOnly") == 1 && !s(g, "managerId").equals(me)) {
                    throw fail(GROUP_MANAGER_ONLY, "only the manager publishes notices");
                }
                g.put("notice", content);
                g.put("noticeUpdateDt", now());
                touch(store, g);
                tell(s, g, "RCE:GrpNtfy", notice(store, g, me, content.isEmpty() ? NOTICE_DELETE : NOTICE, new ArrayList<>()));
                if (!content.isEmpty()) {
                    Map<String, Object> msg = notice(store, g, me, 1, new ArrayList<>());
                    msg.put("content", content);
                    deliver(s, me, GROUP, s(g, "id"), "RCE:GrpNoticeNtfy", msg);
                }
            }
            return null;
        });

        s.route("PUT", "/api/groups/{id}/manager", req -> {
            String me = req.user();
            String target = need(req, "manager_id");
            synchronized (store) {
                Map<String, Object> g = managedGroup(store, req.vars.get("id"), me);
                if (!strList(g, "members").contains(target)) {
                    throw fail(GROUP_MEMBER_NOT_FOUND, "not a member");
                }
                g.put("managerId", target);
                touch(store, g);
                List<String> t = new ArrayList<>();
                t.add(target);
                tell(s, g, "RCE:GrpNtfy", notice(store, g, me, MANAGER, t));
            }
            return null;
        });

        s.route("PUT", "/api/groups/{id}/mute", req -> {
            String me = req.user();
            int on = intParam(req, "is_mute", -1);
            synchronized (store) {
                Map<String, Object> g = managedGroup(store, req.vars.get("id"), me);
                if (on != 0 && on != 1) {
                    throw fail(INVALID_PARAMETER, "is_mute is 0 or 1");
                }
                g.put("isMute", on);
                touch(store, g);
                tell(s, g, "RCE:GrpNtfy", notice(store, g, me, on == 1 ? MUTE_OPEN : MUTE_CLOSE, new ArrayList<>()));
            }
            return null;
        });

        String[][] flags = {{"join_verify", "is_verify", "isVerify"},
                {"invite_permission", "permission_invite_member", "inviteManagerOnly"}};
        for (String[] f : flags) {
            s.route("PUT", "/api/groups/{id}/" + f[0], req -> {
                String me = req.user();
                int on = intParam(req, f[1], -1);
                synchronized (store) {
                    Map<String, Object> g = managedGroup(store, req.vars.get("id"), me);
                    if (on != 0 && on != 1) {
                        throw fail(INVALID_PARAMETER, f[1] + " is 0 or 1");
                    }
                    g.put(f[2], on);
                    touch(store, g);
                    tell(s, g, "RCE:GrpCmd", notice(store, g, me, 0, new ArrayList<>()));
                }
                return null;
            });
        }

        // ---- favourite groups ----

        s.route("GET", "/api/userrelation/favgroups", req -> {
            String me = req.user();
            synchronized (store) {
                return relations(store, "favGroups", me);
            }
        });

        s.route("POST", "/api/userrelation/favgroups", req -> {
            String me = req.user();
            synchronized (store) {
                for (String id : ids(req.field("ids"))) {
                    memberGroup(store, id, me);
                    relate(store, "favGroups", me, id);
                }
            }
            statusUpdated(s, me, 1);
            return null;
        });

        s.route("DELETE", "/api/userrelation/favgroups/{id}", req -> {
            String me = req.user();
            synchronized (store) {
                if (!unrelate(store, "favGroups", me, req.vars.get("id"))) {
                    throw fail(GROUP_NOT_FOUND, "not a favourite");
                }
            }
            statusUpdated(s, me, 1);
            return null;
        });
    }

    /** The robot that sends join requests to managers (features.group.group_invite_robot_id). */
    static String approvalRobot(Store store) {
        String id = s(feature(store, "group"), "group_invite_robot_id");
        return id.isEmpty() ? SYSTEM : id;
    }
}
