/*
 * Builds display strings and id strings from organization path lists. Names are joined with ">"
 * and the last separator is dropped. Ids are each followed by ";;;", so the result keeps a
 * trailing separator.
 */
package cn.rongcloud.rce.kit.ui.contact;

import cn.rongcloud.rce.lib.model.MainOrg;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;

import java.util.List;

public class OrganizationHelper {

    private static final String ID_SPLIT = ";;;";
    /**
     * Example: names "A", "B" give "A>B". An empty list gives "".
     */
    public static String getPathString(List<OrganizationPathInfo> path) {
        StringBuilder sb = new StringBuilder();
        for(OrganizationPathInfo p : path) {
            sb.append(p.getName());
            sb.append(">");
        }
        if (sb.length() > 1) sb.delete(sb.length() - 1, sb.length());
        return sb.toString();
    }

    public static String getStaffMainPath(MainOrg org) {
        StringBuilder sb = new StringBuilder();
        if (org.getPath() != null && org.getPath().size() > 0) {
            for (OrganizationPathInfo p : org.getPath()) {
                // Skips any node whose name matches the fixed root name, ignoring case. A null or
                // empty path returns "".
                if (!p.getName().equalsIgnoreCase("科协组织云")) { // 去掉根节点
                    sb.append(p.getName());
                    sb.append(">");
                }
            }
            if (sb.length() > 1) sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

    /**
     * Example: ids 1 and 2 give "1;;;2;;;". An empty list gives "".
     */
    public static String getPathIdsFromPathInfo(List<OrganizationPathInfo> pathInfoList) {
        StringBuilder idsb = new StringBuilder();
        for (OrganizationPathInfo op : pathInfoList) {
            idsb.append(op.getId());
            idsb.append(ID_SPLIT);
        }
        return idsb.toString();
    }

    /**
     * Joins each member's path ids with no extra separator between members. The trailing ";;;" of
     * one member runs straight into the next member's ids.
     */
    public static String getPathIdsFromMemberInfo(List<OrganizationMemberInfo> list) {
       StringBuilder builder = new StringBuilder();
        for (OrganizationMemberInfo p : list) {
            builder.append(getPathIdsFromPathInfo(p.getPath()));
        }
         return builder.toString();
    }
}
