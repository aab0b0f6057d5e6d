/*
 * Feeds a list view with the breadcrumb levels: setOrganizationNames replaces the held nodes, and
 * getView draws each one as its name, with the colour and the trailing arrow chosen by whether it
 * sits at the last position. Position doubles as the item id, so ids shift whenever the path
 * changes.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Breadcrumb of the organization levels opened so far, "A > B > C"; the last level is the current
 * one and is drawn in the plain text colour, the others as links.
 */
public class OrganizationPathAdapter extends BaseAdapter {

    private final List<OrganizationPathNode> nodes = new ArrayList<>();

    public OrganizationPathAdapter() {
    }

    /**
     * Copies the nodes; call notifyDataSetChanged afterwards.
     */
    public void setOrganizationNames(List<OrganizationPathNode> organizationPathNodes) {
        // Copying means later edits to the caller's list do not show until this is called again; a
        // null list leaves the breadcrumb empty.
        nodes.clear();
        if (organizationPathNodes != null) {
            nodes.addAll(organizationPathNodes);
        }
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public OrganizationPathNode getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, so the colour and arrow below are set on every
        // call and not only on inflate; a view that was last before may now sit mid-path.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_contactx_organization_path_item, parent, false);
        }
        TextView nameTextView = (TextView) convertView.findViewById(R.id.rce_title);
        View arrow = convertView.findViewById(R.id.img_right_arrow);
        nameTextView.setText(nodes.get(position).getName());
        // With three nodes, positions 0 and 1 get the highlight colour and a visible arrow, and
        // position 2 gets the normal colour and no arrow; a single node is both first and last.
        boolean last = position == nodes.size() - 1;
        nameTextView.setTextColor(ContextCompat.getColor(parent.getContext(),
                last ? R.color.color_normal_text : R.color.rce_search_highlight));
        arrow.setVisibility(last ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
