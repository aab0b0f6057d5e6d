/*
 * Lists the current user's favourite groups in a RecyclerView backed by MyGroupAdapter. On
 * creation it builds the list, applies an optional watermark and registers on the EventBus; it
 * unregisters in onDestroy. Group data arrives asynchronously from GroupTask.getFavGroupList and
 * is turned into GroupItemModel rows, or into an empty-state view when there are none. The action
 * bar's two option buttons open a group search and the group creation picker, and a
 * BackToConversationListEvent closes the screen.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupActivity;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.searchx.SimpleSearchActivity;
import cn.rongcloud.rce.kit.ui.searchx.modules.FavGroupSearchModule;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FavGroupInfo;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyGroupActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private MyGroupAdapter recyclerAdapter;
    private RelativeLayout rlEmptyResult;
    private ImageView imgEmpty;
    private TextView tvEmpty;
    private RelativeLayout containerView;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_my_group);
        containerView = (RelativeLayout) findViewById(R.id.layout_my_group);
        rlEmptyResult = (RelativeLayout) findViewById(R.id.empty_result);
        imgEmpty = (ImageView) findViewById(R.id.img_empty);
        tvEmpty = (TextView) findViewById(R.id.text_empty);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerAdapter = new MyGroupAdapter(this);
        recyclerView.setAdapter(recyclerAdapter);
        // initRecyclerData calls actionBar.setTitle, so actionBar must already be assigned by
        // onCreateActionBar before this point.
        initRecyclerData();
        setListWaterMark();
        // Registration here is paired with unregister in onDestroy so the EventBus does not keep
        // delivering to a destroyed activity.
        EventBus.getDefault().register(this);
    }

    @Override public void onCreateActionBar(ActionBar actionBar) {
        // Stores the bar in the inherited field that initRecyclerData uses for the title.
        this.actionBar = actionBar;
        actionBar.setOptionDrawable(
                ContextCompat.getDrawable(this, R.drawable.rce_ic_nav_option_search));
        actionBar.setOptionDrawableNew(
                ContextCompat.getDrawable(this, R.drawable.rce_ic_nav_option_add));
    }

    @Override public void onOptionClick() {
        // Searches favourite groups through the shared search screen using FavGroupSearchModule.
        SimpleSearchActivity.startSearchActivity(this, FavGroupSearchModule.class);
    }

    @Override public void onOptionClickNew() {
        // Opens the group creation picker; 3000 is passed through to BasePickActivity as
        // given.
        BasePickActivity.startPickActivity(this, CreateGroupActivity.class, null, null,
                3000, PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE);
    }

    @Override protected void onDestroy() {
        // Unregisters before super.onDestroy so no event arrives during teardown.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initRecyclerData() {
        actionBar.setTitle(R.string.rce_contact_my_groups);
        GroupTask.getInstance().getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override public void onSuccessOnUiThread(List<FavGroupInfo> result) {
                ArrayList<ItemModel> model = new ArrayList<>();
                // A null or empty result switches to the empty-state view instead of handing an
                // empty list to the adapter.
                if (result != null && result.size() > 0) {
                    for (FavGroupInfo info : result) {
                        model.add(new ItemModel.GroupItemModel(info));
                    }
                    // Hands a new list to the adapter, which replaces its reference and redraws
                    // all rows.
                    recyclerAdapter.setItemModelList(model);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    rlEmptyResult.setVisibility(View.VISIBLE);
                    imgEmpty.setBackgroundResource(R.drawable.rce_ic_no_groups);
                    tvEmpty.setText(R.string.rce_tips_no_groups);
                }
            }
        });
    }

    private void setListWaterMark() {
        // When the watermark feature is on, the drawable goes on the container behind the list;
        // MyGroupAdapter makes rows transparent under the same flag so it shows through.
        if (FeatureConfigManager.getInstance()
                .getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            WaterMark waterMark = new WaterMark.Builder(this)
                    .build();
            containerView.setBackground(waterMark.getBitmapDrawable());
        }
    }

    /**
     * Called by the EventBus on the main thread when the app returns to the conversation list.
     */
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }
}
