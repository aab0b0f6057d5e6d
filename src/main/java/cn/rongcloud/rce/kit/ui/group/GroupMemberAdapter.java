/*
 * List adapter for group members that can mark the owner and show checkboxes. It also offers
 * static helpers for the display name and keyword filtering that work without an instance.
 * setManagerId and setCheckedIds do not refresh the list, so call them before setMembers or call
 * notifyDataSetChanged yourself. getView reads all three fields on every bind, so a later refresh
 * picks up any changes.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 群成员列表（@成员、回执详情、成员管理共用）：头像和显示名（群昵称优先），
 * 可选地给群主加“群主”标记、显示勾选框。
 */
public class GroupMemberAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount works before setMembers is called.
     */
    private List<GroupMemberInfo> members = new ArrayList<>();
    private String managerId;
    private Set<String> checkedIds;

    public void setMembers(List<GroupMemberInfo> members) {
        // The caller's list is kept by reference, not copied, so later edits to it show up on the
        // next refresh.
        this.members = members;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list. A null id marks no row as owner.
     */
    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    /**
     * 设置后每行显示勾选框，勾选状态取自这个集合
     */
    public void setCheckedIds(Set<String> checkedIds) {
        // The set is kept by reference. Changing it and then calling notifyDataSetChanged updates
        // the ticks, and passing null hides every checkbox again.
        this.checkedIds = checkedIds;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public GroupMemberInfo getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_group_member, parent, false);
        }
        GroupMemberInfo member = getItem(position);
        ((AsyncImageView) convertView.findViewById(R.id.rce_portrait)).setAvatar(member.getPortraitUrl(), R.drawable.rce_default_portrait);
        ((TextView) convertView.findViewById(R.id.rce_title)).setText(displayName(member));
        // Compared with equals on the member id, so the id must be non-null. A null managerId
        // shows no owner tag.
        convertView.findViewById(R.id.rce_detail).setVisibility(
                member.getMemberId().equals(managerId) ? View.VISIBLE : View.GONE);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.rce_checkbox);
        checkBox.setVisibility(checkedIds != null ? View.VISIBLE : View.GONE);
        // A row is ticked only when checkboxes are enabled and the set contains its member id.
        checkBox.setChecked(checkedIds != null && checkedIds.contains(member.getMemberId()));
        return convertView;
    }

    /**
     * 群昵称，没有则用姓名，再没有用 id
     */
    public static String displayName(GroupMemberInfo member) {
        if (!TextUtils.isEmpty(member.getNickName())) {
            return member.getNickName();
        }
        // An empty name falls through to the member id, so the result is non-empty whenever the id
        // is.
        return TextUtils.isEmpty(member.getName()) ? member.getMemberId() : member.getName();
    }

    /**
     * 按显示名或姓名包含关键字过滤；关键字为空时全部保留
     */
    public static List<GroupMemberInfo> filter(List<GroupMemberInfo> all, String keyword) {
        List<GroupMemberInfo> result = new ArrayList<>();
        for (GroupMemberInfo member : all) {
            // Matching is case-sensitive substring matching on either field. For example, nickname
            // "Ann", name "Li Lei" and keyword "Lei" fail on the display name "Ann" but match the
            // name, so the member is kept.
            if (TextUtils.isEmpty(keyword) || displayName(member).contains(keyword)
                    || (member.getName() != null && member.getName().contains(keyword))) {
                result.add(member);
            }
        }
        return result;
    }
}
