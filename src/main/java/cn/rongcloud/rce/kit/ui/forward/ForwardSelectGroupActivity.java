/*
 * Lets the user pick favorite groups as targets for forwarding either one message or a list of
 * messages, then sends copies through IMTask.IMKitApi. onCreate reads the forward mode, the
 * message or messages, and any contacts already chosen from the Intent into
 * selectedContactInfoList, which is keyed by id in insertion order. initView then loads favorite
 * groups asynchronously into ForwardSelectGroupAdapter. In single-select mode, tapping a row or a
 * search result opens a confirmation dialog and forwards at once. In multi-select mode, taps
 * toggle the row in selectedContactInfoList and selectedItemList up to DEFAULT_MAX_FORWARD_COUNT,
 * and the summary bar either opens a detail screen or confirms. Sends are staggered on a
 * background handler by TIME_DELAY milliseconds each, and the activity finishes as soon as they
 * are scheduled.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.search.SearchBarListener;
import cn.rongcloud.rce.kit.ui.search.SearchBarView;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.Event;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ForwardSelectGroupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result code returned by the action-bar OK button in multi-select mode. It carries an empty
     * Intent, so the caller gets no selection data with it.
     */
    private static final int MULTI_SELECTED_GROUP = 5;
    /**
     * Cap checked against the size of selectedContactInfoList when a group is added. Contacts
     * passed in through the Intent count toward it too, so with 10 prefilled entries no group can
     * be added here.
     */
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;
    // 默认转发间隔
    private static final int TIME_DELAY = 300;
    private LinearLayout containerView;
    private RecyclerView selectForwardGroupView;
    private RelativeLayout rlEmptyResult;
    private ImageView imgEmpty;
    private TextView tvEmpty;
    private TextView selectedShowTextView;
    private TextView selectedConfirmTextView;
    private LinearLayout summaryLinearLayout;
    /**
     * Contacts received through the Intent. They are only used to seed selectedContactInfoList,
     * and the field is null when the extra is absent.
     */
    private List<SelectedContactInfo> infos;
    //所有选中的contact
    private LinkedHashMap<String, SelectedContactInfo> selectedContactInfoList = new LinkedHashMap<>();
    /**
     * Adapter models checked on this screen; it holds only group rows, never contacts.
     * onActivityResult walks it to uncheck rows that were removed on the detail screen.
     */
    private List<ForwardSelectGroupAdapter.ForwardGroupModel> selectedItemList;
    private ForwardSelectGroupAdapter forwardGroupAdapter;
    private boolean isMultiSelect;
    private Message forwardMessage;
    /**
     * Read only when isSingleForward is false. The initializer is replaced by the Intent extra
     * whenever an Intent is present.
     */
    private ArrayList<Message> forwardMessages = new ArrayList<>();
    /**
     * Chooses between sending forwardMessage alone and sending every entry of forwardMessages. It
     * defaults to true when the extra is missing.
     */
    private boolean isSingleForward;
    private ImageView backImageView;
    private SearchBarView searchBarView;
    private String sendContactMsgUserName;
    private SearchBarListener searchBarListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.e("cn.rongcloud.rce.kit.ui.forward.ForwardSelectGroupActivity", "");
        setContentView(R.layout.rce_activity_forward_select_group);
        selectedItemList = new ArrayList<>();
        // Registration lets onEventMainThread receive recall events; it is paired with the
        // unregister call in onDestroy.
        EventBus.getDefault().register(this);
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (staffInfo != null) {
            sendContactMsgUserName = staffInfo.getName();
        }
        infos = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            // Both flags must be read before initView, because the view setup and the action bar
            // branch on them.
            isSingleForward = intent.getBooleanExtra(ForwardConst.SINGLE_FORWARD, true);
            isMultiSelect = intent.getBooleanExtra(ForwardConst.IS_MULTI_SELECT, false);
            forwardMessage = intent.getParcelableExtra(ForwardConst.FORWARD_MESSAGE);
            forwardMessages = intent.getParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST);
            infos = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
        }
        selectedItemList = new ArrayList<>();
        // Seeding the map makes groups picked elsewhere appear checked once the list loads, and
        // they count toward the limit. When two entries share an id, the later one replaces the
        // earlier.
        if (infos != null) {
            for (SelectedContactInfo contactInfo : infos) {
                selectedContactInfoList.put(contactInfo.getId(), contactInfo);
            }
        }

        // Runs after the Intent is read, because row listeners and the summary bar depend on
        // isMultiSelect and the seeded map.
        initView();
    }

    /**
     * Binds the views, starts the asynchronous favorite-group load, then applies the watermark and
     * the summary state. The group list arrives later, so the summary computed at the end reflects
     * only the prefilled entries until a row is toggled.
     */
    private void initView() {
        summaryLinearLayout = (LinearLayout) findViewById(R.id.ll_group_selected_show);
        // The bar with the show-selected and confirm buttons is made visible only in multi-select
        // mode; otherwise it keeps its layout default.
        if (isMultiSelect) {
            summaryLinearLayout.setVisibility(View.VISIBLE);

        }
        selectedShowTextView = (TextView) findViewById(R.id.tv_group_selected_show);
        selectedConfirmTextView = (TextView) findViewById(R.id.tv_group_selected_confirm);
        containerView = (LinearLayout) findViewById(R.id.layout_forward_select_group);
        selectForwardGroupView = (RecyclerView) findViewById(R.id.rv_select_forward_group_view);
        selectForwardGroupView.setLayoutManager(new LinearLayoutManager(this));
        forwardGroupAdapter = new ForwardSelectGroupAdapter(this);
        selectForwardGroupView.setAdapter(forwardGroupAdapter);
        rlEmptyResult = (RelativeLayout) findViewById(R.id.empty_result);
        imgEmpty = (ImageView) findViewById(R.id.img_empty);
        tvEmpty = (TextView) findViewById(R.id.text_empty);
        selectedConfirmTextView.setOnClickListener(this);
        selectedShowTextView.setOnClickListener(this);

        //所有群组（收藏群）
        GroupTask.getInstance().getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            // Delivered on the UI thread, so views and the adapter are touched directly. A null
            // list leaves the adapter unchanged and shows no empty state.
            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> favGroupInfoList) {
                //所有群组列表对象
                List<ForwardSelectGroupAdapter.ForwardGroupModel> modelList = new ArrayList<>();

                //群组不为空时处理，多选转发和非多选转发分开处理
                if (favGroupInfoList != null) {
                    //多选转发处理
                    if (isMultiSelect) {
                        //循环处理群列表
                        for (int i = 0; i < favGroupInfoList.size(); i++) {
                            FavGroupInfo favGroupInfo = favGroupInfoList.get(i);
                            ForwardSelectGroupAdapter.ForwardGroupModel model = new ForwardSelectGroupAdapter.ForwardGroupModel();
                            model.setId(favGroupInfo.getId());
                            model.setPortraitUri(favGroupInfo.getPortraitUrl());
                            // The display name has the member count appended through rce_counts.
                            // That same combined text is copied into SelectedContactInfo on
                            // selection, so the detail screen and dialogs show it too.
                            model.setName(favGroupInfo.getName() + getString(R.string.rce_counts, favGroupInfo.getCount()));
                            model.setMemberCnt(favGroupInfo.getCount());
                            model.setMulti(isMultiSelect);
                            model.setDefaultIcon(R.drawable.rce_ic_group_portrait);
                            model.setGroupType(favGroupInfo.getType());
                            //如果当前群组在所选联系人列表中，设置为选中
                            if (selectedContactInfoList.keySet().contains(model.getId())) {
                                // Pre-checked rows go into selectedItemList so that a later
                                // removal on the detail screen can find and uncheck them.
                                model.setChecked(true);
                                selectedItemList.add(model);
                            } else {
                                model.setChecked(false);
                            }
                            // Selection is judged by the map rather than the model's checked flag,
                            // so a group removed through onActivityResult counts as unselected on
                            // the next tap. Example: with 10 entries in the map, tapping an
                            // unselected group only shows the limit toast; with 9 entries, it is
                            // added and the count becomes 10.
                            model.setListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //判断当前群组是否已被选中
                                    if (selectedContactInfoList.keySet().contains(model.getId())) {
                                        //从多选列表中移除
                                        selectedItemList.remove(model);
                                        //从已选中列表中移除
                                        selectedContactInfoList.remove(model.getId());
                                        //设置未被选中
                                        model.setChecked(false);
                                        setSelectedContactViewProperty();
                                        // The whole list is redrawn because the row position of
                                        // the model is not tracked.
                                        forwardGroupAdapter.notifyDataSetChanged();
                                    } else {
                                        //判断当前已转发群数量，小于10，直接往多选列表中添加，否则提示超过最大限制
                                        if (selectedContactInfoList.size() < DEFAULT_MAX_FORWARD_COUNT) {
                                            selectedItemList.add(model);
                                            model.setChecked(true);
                                            // The new entry is tagged GROUP, so
                                            // setSelectedShowText counts it as a group and the
                                            // multi-forward dialog sends to a group conversation.
                                            SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
                                            selectedContactInfo.setId(model.getId());
                                            selectedContactInfo.setPortraitUrl(model.getPortraitUri());
                                            selectedContactInfo.setName(model.getName());
                                            selectedContactInfo.setConversationType(Conversation.ConversationType.GROUP);
                                            selectedContactInfo.setDefaultIcon(R.drawable.rce_ic_group_portrait);
                                            selectedContactInfoList.put(model.getId(), selectedContactInfo);
                                            setSelectedContactViewProperty();
                                            forwardGroupAdapter.notifyDataSetChanged();
                                        } else {
                                            //显示会话最大个数显示
                                            Toast.makeText(ForwardSelectGroupActivity.this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                            //一条群转发数据处理完成，保存到群列表中
                            modelList.add(model);
                        }
                    } else {
                        //非多选转发处理
                        //没有群的话显示空布局
                        if (favGroupInfoList.size() == 0) {
                            // The empty view is set up only in single-select mode. A multi-select
                            // screen with no groups simply shows no rows.
                            selectForwardGroupView.setVisibility(View.GONE);
                            rlEmptyResult.setVisibility(View.VISIBLE);
                            imgEmpty.setBackgroundResource(R.drawable.rce_ic_no_groups);
                            tvEmpty.setText(R.string.rce_tips_no_groups);
                        } else {
                            //循环处理收藏群列表
                            for (int i = 0; i < favGroupInfoList.size(); i++) {
                                FavGroupInfo favGroupInfo = favGroupInfoList.get(i);
                                final ForwardSelectGroupAdapter.ForwardGroupModel forwardGroupModel = new ForwardSelectGroupAdapter.ForwardGroupModel();
                                forwardGroupModel.setId(favGroupInfo.getId());
                                forwardGroupModel.setPortraitUri(favGroupInfo.getPortraitUrl());
                                forwardGroupModel.setDefaultIcon(R.drawable.rce_ic_group_portrait);
                                forwardGroupModel.setGroupType(favGroupInfo.getType());
                                forwardGroupModel.setName(favGroupInfo.getName() + getString(R.string.rce_counts, favGroupInfo.getCount()));
                                forwardGroupModel.setMemberCnt(favGroupInfo.getCount());
                                // In single-select mode, each row forwards through a confirmation
                                // dialog and does not touch the selection map.
                                forwardGroupModel.setListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showForwardGroupDialog(forwardGroupModel);
                                    }
                                });
                                //非多选一条群数据处理完毕，添加到群列表中
                                modelList.add(forwardGroupModel);
                            }
                        }
                    }
                    //多选模式和非多选中处理结束，添加数据到转发群适配器
                    forwardGroupAdapter.setModelList(modelList);
                }
            }
        });
        // Both calls run synchronously, before the favorite-group callback has filled the list.
        setForwardSelectGroupWaterMark();
        setSelectedContactViewProperty();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Multi-select gets a title and an OK button that only returns MULTI_SELECTED_GROUP and
        // finishes; sending in that mode happens only through the confirm button. Single-select
        // gets a back button and a search bar instead.
        if (isMultiSelect) {
            View view = actionBar.setActionBar(R.layout.rce_activity_multi_select_group);
            TextView titleTextView = (TextView) view.findViewById(R.id.tv_nav_title);
            TextView okTextView = (TextView) view.findViewById(R.id.tv_ok);
            titleTextView.setText(getString(R.string.rce_select_forward_my_group));
            okTextView.setText(getString(R.string.rce_OK));
            okTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(MULTI_SELECTED_GROUP, intent);
                    finish();
                }
            });
        } else {
            View view = actionBar.setActionBar(R.layout.rce_activity_select_fav_group);
            backImageView = (ImageView) view.findViewById(R.id.group_select_iv_back);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            searchBarView = (SearchBarView) view.findViewById(R.id.group_select_search_bar);
            // Each search start queries the local database. The clear button does nothing, so the
            // last results stay until another search runs.
            searchBarListener = new SearchBarListener() {
                @Override
                public void onSearchStart(String keyword) {
                    search(keyword);
                }

                @Override
                public void onClearButtonClick() {

                }

                @Override
                public void onSoftSearchKeyClick() {
                    // The keyboard search key only hides the keyboard; results come from
                    // onSearchStart.
                    Utils.closeKeyBoard(ForwardSelectGroupActivity.this, searchBarView);
                }
            };
            searchBarView.setSearchBarListener(searchBarListener);
        }
    }

    /**
     * Only reachable from the single-select action bar, so every result row opens the confirmation
     * dialog. The result replaces whatever list the adapter held before.
     */
    private void search(String keyword) {
        RceLog.e("keyword", keyword);
        GroupTask.getInstance().searchGroupFromDb(keyword, true, new SimpleResultCallback<List<SearchGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchGroupInfo> groupInfoList) {
                List<ForwardSelectGroupAdapter.ForwardGroupModel> modelList = new ArrayList<>();
                // An empty result hides the list and shows the no-groups view. Any other result
                // restores the list view, undoing an earlier empty state.
                if (groupInfoList == null || groupInfoList.size() == 0) {
                    selectForwardGroupView.setVisibility(View.GONE);
                    rlEmptyResult.setVisibility(View.VISIBLE);
                    imgEmpty.setBackgroundResource(R.drawable.rce_ic_no_groups);
                    tvEmpty.setText(R.string.rce_tips_no_groups);
                } else {
                    selectForwardGroupView.setVisibility(View.VISIBLE);
                    rlEmptyResult.setVisibility(View.GONE);
                    for (int i = 0; i < groupInfoList.size(); i++) {
                        SearchGroupInfo searchGroupInfo = groupInfoList.get(i);
                        final ForwardSelectGroupAdapter.ForwardGroupModel forwardGroupModel = new ForwardSelectGroupAdapter.ForwardGroupModel();
                        forwardGroupModel.setId(searchGroupInfo.getId());
                        forwardGroupModel.setPortraitUri(searchGroupInfo.getGroupPortraitUrl());
                        forwardGroupModel.setDefaultIcon(R.drawable.rce_ic_group_portrait);
                        // The type string must match a GroupInfo.GroupType constant name;
                        // otherwise valueOf throws IllegalArgumentException.
                        forwardGroupModel.setGroupType(GroupInfo.GroupType.valueOf(searchGroupInfo.getType()));
                        forwardGroupModel.setName(searchGroupInfo.getGroupName() + getString(R.string.rce_counts, searchGroupInfo.getMemberCnt()));
                        forwardGroupModel.setMemberCnt(searchGroupInfo.getMemberCnt());
                        forwardGroupModel.setListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showForwardGroupDialog(forwardGroupModel);
                            }
                        });
                        modelList.add(forwardGroupModel);
                    }
                }
                // The model list is set even when it is empty, which clears rows left from the
                // previous search.
                forwardGroupAdapter.setModelList(modelList);
            }
        });
        // These run when the search is issued, not when its results arrive.
        setForwardSelectGroupWaterMark();
        setSelectedContactViewProperty();
    }

    /**
     * 设置水印
     */
    private void setForwardSelectGroupWaterMark() {
        // The watermark is applied only when the feature flag is on. It is set as the container
        // background, so it is drawn behind the list.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            WaterMark.Builder builder = new WaterMark.Builder(this);
            WaterMark watermark = builder.build();
            containerView.setBackground(watermark.getBitmapDrawable());
        }
    }

    /**
     * 显示转发选择群提示对话框
     *
     * @param forwardGroupModel
     */
    private void showForwardGroupDialog(final ForwardSelectGroupAdapter.ForwardGroupModel forwardGroupModel) {
        // The model's group type is dereferenced below, so every model passed in must carry a
        // non-null type. DEPARTMENT, COMPANY and ALL get their tag string; any other type passes
        // 0.
        ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(this);
        forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
        forwardMessageDialog.setName(forwardGroupModel.getName());
        forwardMessageDialog.setPortraitUri(forwardGroupModel.getPortraitUri());
        forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        if (forwardGroupModel.getGroupType().equals(GroupInfo.GroupType.DEPARTMENT)) {
            forwardMessageDialog.setDepartStringRes(R.string.rce_group_tag_department);
        } else if (forwardGroupModel.getGroupType().equals(GroupInfo.GroupType.COMPANY)) {
            forwardMessageDialog.setDepartStringRes(R.string.rce_group_tag_company);
        } else if (forwardGroupModel.getGroupType().equals(GroupInfo.GroupType.ALL)) {
            forwardMessageDialog.setDepartStringRes(R.string.rce_group_tag_all);
        } else {
            forwardMessageDialog.setDepartStringRes(0);
        }
        forwardMessageDialog.setDefaultPortraitIcon(R.drawable.rce_ic_group_portrait);
        forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // Single mode sends forwardMessage once and skips quietly when it is null. List
                // mode schedules message i at i * TIME_DELAY; for example, 3 messages go out at 0,
                // 300 and 600 ms, in their original order.
                if (isSingleForward) {
                    if (forwardMessage != null) {
                        startForwardMessage(forwardGroupModel.getId(), Conversation.ConversationType.GROUP, forwardMessage);
                    }
                } else {
                    for (int i = 0; i < forwardMessages.size(); i++) {
                        //分别延迟i * TIME_DELAY后转发一条消息
                        final int finalI = i;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(forwardGroupModel.getId(), Conversation.ConversationType.GROUP, forwardMessages.get(finalI));
                            }
                        }, i * TIME_DELAY);
                    }
                }
                // The success toast and finish happen as soon as the sends are scheduled, not when
                // they complete. The send calls pass no callbacks, so this screen never learns the
                // outcome.
                Toast.makeText(ForwardSelectGroupActivity.this,
                        getString(R.string.rce_forward__message_success), Toast.LENGTH_LONG).show();
                // The same result code ends every path that forwards from this screen.
                setResult(86);
                finish();

            }

            @Override
            public void onNegativeButtonClicked() {
                // Cancelling sets result 0 but keeps the screen open, so the user can choose
                // another group.
                setResult(RESULT_CANCELED);
            }
        });
        forwardMessageDialog.show();
    }

    /**
     * 转发消息
     * @param targetId
     * @param conversationType
     * @param message
     */
    private void startForwardMessage(String targetId, Conversation.ConversationType conversationType, Message message) {
        // Builds a new Message addressed to targetId that reuses the original content object.
        // Location content goes through sendLocationMessage; everything else, including null
        // content, goes through sendMessage. The message argument itself must not be null.
        if (message.getContent() != null && message.getContent() instanceof LocationMessage) {
            Message locationMessage = Message.obtain(targetId, conversationType, message.getContent());
            IMTask.IMKitApi.sendLocationMessage(locationMessage, null, null, null);
        } else {
            Message newMessage = Message.obtain(targetId, conversationType, message.getContent());
            // The cast picks which sendMessage overload the null callback binds to.
            IMTask.IMKitApi.sendMessage(newMessage, null, null, (IRongCallback.ISendMediaMessageCallback) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 60 is the detail screen opened from onClick.
        if (resultCode == RESULT_OK) {
            if (requestCode == 60) {
                // data and its REMOVED list are dereferenced directly, so that screen must always
                // return them when it reports RESULT_OK.
                ArrayList<String> removeIdList = data.getStringArrayListExtra(ForwardConst.REMOVED);
                for (String id : removeIdList) {
                    if (selectedContactInfoList.keySet().contains(id)) {
                        selectedContactInfoList.remove(id);
                    }
                    // A removed id may belong to a contact, which matches no group model and only
                    // leaves the map. Matched models stay in selectedItemList but are unchecked.
                    for (ForwardSelectGroupAdapter.ForwardGroupModel model : selectedItemList) {
                        if (model.getId().equals(id)) {
                            model.setChecked(false);
                            forwardGroupAdapter.notifyDataSetChanged();
                        }
                    }
                }
                //所有选中的列表显示删除的将所有选中的列表，点击确定时转发的消息也会从这个列表中获取
                setSelectedContactViewProperty();
            }
        } else {
            // Non-OK results go to the superclass; RESULT_OK results with other request codes are
            // ignored.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Finishes with whatever result was last set, which is the Android default unless a dialog
        // set one.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops recall events reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any remote recall event closes the screen, whichever message was recalled. List mode also
     * returns result 83 to the caller.
     */
    public void onEventMainThread(Event.RemoteMessageRecallEvent remoteMessageRecallEvent) {
        if (!ForwardActivity.isForwardMessage(remoteMessageRecallEvent.getMessageId(), forwardMessage, forwardMessages)) {
            return;
        }
        if (isSingleForward) {
            finish();
        } else {
            setResult(83);
            finish();
        }
    }

    /**
     * 设置选中状态的属性
     */
    protected void setSelectedContactViewProperty() {
        //所有选中的人中进行统计，如果选中一个以上，设置相关属性
        int count = 0;
        for (SelectedContactInfo info : selectedContactInfoList.values()) {
            if (info.isCheckable()) {
                count++;
            }
        }
        //如果选中数量大于0,则可点击，否则不可点击
        selectedShowTextView.setClickable(count > 0);
        selectedShowTextView.setTextColor(count > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
        setSelectedShowText();
        selectedConfirmTextView.setClickable(count > 0);
        selectedConfirmTextView.setTextColor(count > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }

    /**
     * 更新选中的总数（联系人＋群）
     */
    private void setSelectedShowText() {
        // Entries whose id equals the current user id are skipped, and an entry without a
        // conversation type counts as a contact. Example: 2 contacts and 1 group give the contacts
        // text followed by the groups text. Only groups gives the only-group text.
        int selectContactCount = 0;
        int selectGroupCount = 0;
        // The guard keeps this a no-op if it is ever called before the views are bound.
        if (selectedContactInfoList != null && selectedShowTextView != null) {

            for (SelectedContactInfo info : selectedContactInfoList.values()) {
                if (info.getId().equals(CacheTask.getInstance().getUserId())) {
                    continue;
                }
                if (info.getConversationType() != null) {
                    if (info.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        selectGroupCount += 1;
                    } else {
                        selectContactCount += 1;
                    }
                } else {
                    selectContactCount += 1;
                }
            }
            if (selectGroupCount == 0) {
                selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, selectContactCount));
            } else if (selectContactCount == 0) {
                selectedShowTextView.setText(getString(R.string.rce_selected_only_group, selectGroupCount));
            } else {
                selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, selectContactCount)
                        + getString(R.string.rce_selected_groups_count, selectGroupCount));
            }
        }
    }

    @Override
    public void onClick(View v) {
        //查看所有转发列表（联系人和群）
        if (v.getId() == R.id.tv_group_selected_show) {
            // A copy of every selected entry is sent, and the REMOVED ids returned under request
            // code 60 are applied in onActivityResult.
            ArrayList<SelectedContactInfo> forwardSelectedContactArrayList = new ArrayList<>();
            forwardSelectedContactArrayList.addAll(selectedContactInfoList.values());
            Intent intent = new Intent(this, ForwardSelectedDetailActivity.class);
            intent.putExtra(ForwardConst.FROM_FORWARD_GROUP, true);
            intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, forwardSelectedContactArrayList);
            startActivityForResult(intent, 60);
        } else if (v.getId() == R.id.tv_group_selected_confirm) {
            //选中数为一，直接单条转发消息，否则弹框进行转发
            if (selectedContactInfoList.size() == 1) {
                // Taking the first key of the LinkedHashMap yields the one entry when the map has
                // size 1.
                String id = (String) selectedContactInfoList.keySet().toArray()[0];
                showSingleForwardDialog(selectedContactInfoList.get(id));
            } else {
                showMultiForwardMessageDialog();
            }
        }
    }

    /**
     * 多条转发对话框显示
     */
    private void showMultiForwardMessageDialog() {
        // Builds forwardInfos from the map. An entry is skipped when its id contains the current
        // user id as a substring. Entries without a conversation type are copied as PRIVATE
        // targets; the others are passed on as they are.
        ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(this);
        forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        forwardMessageDialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
        final List<SelectedContactInfo> forwardInfos = new ArrayList<>();
        for (SelectedContactInfo selectedInfo : selectedContactInfoList.values()) {
            if (selectedInfo.getId().contains(IMTask.IMKitApi.getCurrentUserId())) {
                continue;
            }
            if (selectedInfo.getConversationType() == null) {
                SelectedContactInfo info = new SelectedContactInfo();
                info.setConversationType(Conversation.ConversationType.PRIVATE);
                info.setName(selectedInfo.getName());
                info.setPortraitUrl(selectedInfo.getPortraitUrl());
                info.setId(selectedInfo.getId());
                forwardInfos.add(info);
            } else {
                forwardInfos.add(selectedInfo);
            }
        }
        forwardMessageDialog.setSelectedContactInfoList(forwardInfos);
        forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // Target k starts at sendIndex * TIME_DELAY in single mode. In list mode, target
                // k's batch starts at k * n * TIME_DELAY and message i within it at i * TIME_DELAY
                // more. Example: 3 messages and 2 targets send at 0, 300 and 600 ms, then at 900,
                // 1200 and 1500 ms, so batches never interleave.
                int sendIndex = 0;
                for (final SelectedContactInfo info : forwardInfos) {
                    final Conversation.ConversationType type;
                    if (info.getConversationType() == null) {
                        type = Conversation.ConversationType.PRIVATE;
                    } else {
                        type = info.getConversationType();
                    }

                    if (isSingleForward) {
                        //依次发送给选择的列表
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(info.getId(), type, forwardMessage);
                            }
                        }, sendIndex * TIME_DELAY);
                    } else {
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                for (int i = 0; i < forwardMessages.size(); i++) {
                                    final int finalI = i;
                                    TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            startForwardMessage(info.getId(), type, forwardMessages.get(finalI));

                                        }
                                    }, i * TIME_DELAY);
                                }
                            }
                        }, sendIndex * forwardMessages.size() * TIME_DELAY);
                    }
                    sendIndex++;
                }
                // As with the group dialog, this confirms scheduling rather than delivery, and the
                // activity closes right away.
                Toast.makeText(ForwardSelectGroupActivity.this,
                        getString(R.string.rce_forward__message_success), Toast.LENGTH_SHORT).show();

                setResult(86);
                finish();

            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        forwardMessageDialog.show();
    }

    /**
     * 显示选中联系人的详情
     *
     * @param info 每条item信息
     */
    private void showSingleForwardDialog(final SelectedContactInfo info) {
        // Handles the one selected entry, which may be a contact or a group. It sends with the
        // entry's stored conversation type as is and uses the generic default portrait instead of
        // the group icon.
        final ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(this);
        forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
        forwardMessageDialog.setName(info.getName());
        forwardMessageDialog.setPortraitUri(info.getPortraitUrl());
        forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        forwardMessageDialog.setDefaultPortraitIcon(R.drawable.rc_default_portrait);
        forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // Single mode sends immediately on the calling thread rather than through the
                // background handler. List mode staggers the messages by TIME_DELAY each.
                if (isSingleForward) {
                    startForwardMessage(info.getId(), info.getConversationType(), forwardMessage);
                } else {
                    for (int i = 0; i < forwardMessages.size(); i++) {
                        final int finalI = i;
                        //每隔0.3秒转发一条消息
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(info.getId(), info.getConversationType(), forwardMessages.get(finalI));
                            }
                        }, i * TIME_DELAY);
                    }
                }
                // This path shows a different success string from the other two forward dialogs,
                // but returns the same result code.
                Toast.makeText(ForwardSelectGroupActivity.this,
                        getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                setResult(86);
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        forwardMessageDialog.show();
    }
}
