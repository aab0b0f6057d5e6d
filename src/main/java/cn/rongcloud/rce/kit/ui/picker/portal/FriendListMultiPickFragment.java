/*
 * Shows the current user's friend list as a checkable staff list, reusing
 * BaseCheckableStaffListFragment's adapter and recycler. The view is built with "new friends"
 * hidden and a watermark applied when enabled, and the friend list is requested at once. When
 * hosted in BasePickActivity, the fragment shows the action bar while its view exists and hides it
 * again in onDestroyView.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.List;

public class FriendListMultiPickFragment extends BaseCheckableStaffListFragment {

    private RelativeLayout emptyLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rce_contactx_friends_fragment, container, false);

        emptyLayout = (RelativeLayout) v.findViewById(R.id.emptyLayout);

        LinearLayout newFriendLayout = (LinearLayout) v.findViewById(R.id.newFriendLayout);
        // The picker offers only existing friends, so the entry for new friend requests is hidden.
        newFriendLayout.setVisibility(View.GONE);//个人选择中隐藏新的朋友

        setWaterMark(v);

        loadFriends();

        // Shown here and hidden again in onDestroyView, so the bar is visible only while this list
        // is on screen.
        if(getActivity() instanceof BasePickActivity){
            ((BasePickActivity) getActivity()).setActionBarHidden(false);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(getActivity() instanceof BasePickActivity){
            ((BasePickActivity) getActivity()).setActionBarHidden(true);
        }
    }

    private void loadFriends() {
        FriendTask.getInstance().getFriendList(new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                // A non-empty list replaces the adapter's data. An empty one swaps the list for
                // the empty view and clears its click handler, so tapping it does nothing.
                if (staffInfos.size() > 0) {
                    baseStaffListAdapter.setStaffList(staffInfos);
                    baseStaffListAdapter.notifyDataSetChanged();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setOnClickListener(null);
                }
            }
        });
    }

    private void setWaterMark(View v) {
        // The watermark is drawn as the whole view's background, only when the feature flag is on.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            v.setBackground(new WaterMark.Builder(getActivity()).build().getBitmapDrawable());
        }
    }
}
