package cn.rongcloud.rce.kit.ui.picker.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.ui.contactx.portal.FriendListFragment;

/**
 * The friends list in a single picker: a tap picks the friend through the listener set with
 * setOnStaffItemClickListener; the new-friends entry is hidden.
 */
public class FriendListSinglePickFragment extends FriendListFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        newFriendLayout.setVisibility(View.GONE);
        return view;
    }
}
