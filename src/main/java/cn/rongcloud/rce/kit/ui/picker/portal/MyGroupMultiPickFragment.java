/*
 * Lists the user's favourite groups so several can be picked, using MyGroupPickAdapter for
 * checkable rows. Each check or uncheck in the adapter goes through an inner listener to whatever
 * PickMyGroupListener the host set with setPickMyGroupListener. The listener is read at click
 * time, so the host may set it before or after the view is created. Checked state itself comes
 * from PickManager, and onResume redraws the rows to match it.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.ItemModel;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickMyGroupListener;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.FavGroupInfo;

import java.util.ArrayList;
import java.util.List;

public class MyGroupMultiPickFragment extends Fragment{

    private RelativeLayout rlEmptyResult;
    private ImageView imgEmpty;
    private TextView tvEmpty;
    private RecyclerView recyclerView;
    private MyGroupPickAdapter recyclerAdapter;

    /**
     * Set by the host and may be null; picks are then dropped without error.
     */
    private PickMyGroupListener pickMyGroupListener;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RceLog.e("MyGroupMultiPickFragment","");
        View v = inflater.inflate(R.layout.rce_activity_my_group, container, false);

        rlEmptyResult = (RelativeLayout) v.findViewById(R.id.empty_result);
        imgEmpty = (ImageView) v.findViewById(R.id.img_empty);
        tvEmpty = (TextView) v.findViewById(R.id.text_empty);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerAdapter = new MyGroupPickAdapter(getActivity());
        recyclerView.setAdapter(recyclerAdapter);

        // A relay rather than the host's listener itself, so the adapter never holds a stale
        // reference and the fragment controls forwarding.
        recyclerAdapter.setPickMyGroupListener(new PickMyGroupListener() {
            @Override
            public void onPickMyGroups(SelectedContactInfo info, boolean isPick) {
                if(pickMyGroupListener != null){
                    pickMyGroupListener.onPickMyGroups(info,isPick);
                }
            }
        });


        initRecyclerData();


        setWaterMark(v);
        // Shows the action bar while this list is on screen; onDestroyView hides it again.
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

    @Override
    public void onResume() {
        super.onResume();
        // Rows read checked ids from PickManager when bound, so rebinding on resume shows picks
        // made on other screens.
        recyclerAdapter.notifyDataSetChanged();
    }

    private void initRecyclerData() {
        GroupTask.getInstance().getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> favGroupInfos) {
                ArrayList<ItemModel> itemModelList = new ArrayList<>();
                // Each favourite group becomes a GroupItemModel row. A null or empty reply shows
                // the empty view with the no-groups icon and text instead of the list.
                if (favGroupInfos != null && favGroupInfos.size() > 0) {
                    for (FavGroupInfo groupInfo : favGroupInfos) {
                        ItemModel.GroupItemModel groupItemModel = new ItemModel.GroupItemModel(groupInfo);
                        itemModelList.add(groupItemModel);
                    }
                    recyclerAdapter.setItemModelList(itemModelList);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    rlEmptyResult.setVisibility(View.VISIBLE);
                    imgEmpty.setBackgroundResource(R.drawable.rce_ic_no_groups);
                    tvEmpty.setText(R.string.rce_tips_no_groups);
                }
            }
        });
    }


    private void setWaterMark(View v) {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            v.setBackground(new WaterMark.Builder(getActivity()).build().getBitmapDrawable());
        }
    }


    /**
     * May be called at any time; the relay reads the field on each click.
     */
    public void setPickMyGroupListener(PickMyGroupListener pickMyGroupListener){
        this.pickMyGroupListener = pickMyGroupListener;
    }
}
