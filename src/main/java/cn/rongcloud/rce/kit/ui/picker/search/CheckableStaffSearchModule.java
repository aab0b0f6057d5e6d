/*
 * Runs staff searches against the app server for a pick-people screen and shows the hits as
 * checkable rows. search() reads a stored current organization id. If it is non-empty, it queries
 * that organization's member endpoint. Otherwise it queries a cross-organization endpoint and
 * appends a friend search to the results. Each outcome, including failures, is posted to
 * searchResultHandler, which reports the list to the SearchManager on the handler's thread. Rows
 * take their check state from PickManager and toggle it on click. Each row's department path is
 * resolved from a shared cache, then the local database, then the server. Paging uses pageSize and
 * pageOffset, moved by changeOffset and resetOffset.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.GZQsearchStaffInfo;
import cn.rongcloud.rce.kit.ui.contact.OrganizationHelper;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.SearchManager;
import cn.rongcloud.rce.kit.ui.searchx.modules.StaffSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.rong.common.RLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on StaffSearchModule and reuses its inherited state: searchKeyWord, pageSize, pageOffset,
 * totalSearchResultCount, onSearchResultItemClickListener and fileTransferRobotId.
 */
public class CheckableStaffSearchModule extends StaffSearchModule {

    private static final String TAG = "CheckableStaffSearchModule";
    /**
     * Assigned in onInit and used by the row click handler, so onInit must run before any row can
     * be clicked.
     */
    private PickManager pickManager;
    /**
     * Used as the tag of every outgoing HTTP request.
     */
    private Context context;
    /**
     * This module's own reference, which searchResultHandler uses to report completed searches.
     */
    protected SearchManager searchManager;


    /**
     * Calls the parent setup first, then keeps the context and manager that later searches and the
     * handler depend on.
     */
    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        this.context = context;
        this.searchManager = searchManager;
        pickManager = PickManager.getInstance();
    }

    @Override
    public void search(final String keyword) {
        // The keyword is stored before the request is sent, so row highlighting in update() uses
        // the latest typed keyword even while older responses are still arriving.
        this.searchKeyWord = keyword;
        // An empty stored id, which is also the default when the key is absent, selects the
        // cross-organization branch below.
        String currentOrgId = (String) SPUtils.get(RceApp.getContext(),"currentOrgIdTemp","");
        OkHttpClient client = new OkHttpClient();
        // The cached session cookie is sent as a header on both endpoints.
        String cookie = CacheTask.getInstance().getCookie();
        if(!TextUtils.isEmpty(currentOrgId)){
            // The keyword is percent-encoded before it goes into the query string. pageSize
            // and pageOffset are read at call time, so changeOffset or resetOffset must run before
            // search for the wanted page.
            String url = RceApp.config.getAppServer() + "/organization/" + currentOrgId +
                    "/all_members_two?type=staff&scope=name,mobile,staff_no&keyword="+ Uri.encode(keyword) +"&limit="+pageSize+"&offset="+pageOffset+"";
            // GET request built with the cookie header and tagged with the module context.
            Request request = new Request.Builder().url(url).addHeader("Cookie", cookie).get().tag(
                    context).build();
            Log.i("search", "——————————————————————————————————————————————search-loadstart"+new Date().getTime());
            // Each search builds a fresh client with a 5000 ms read timeout. A failed request
            // completes the search with an empty result list.
            Call call = Utils.createOkHttpBuilder(client).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request);
            // OkHttp runs these callbacks on a background thread, which is why results are passed
            // through searchResultHandler instead of touching searchManager directly.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("lfq", "onFailure");
                    Log.i("search", "——————————————————————————————————————————————search-loadfail"+e.getMessage()+new Date().getTime());
                    postSearchResult(new ArrayList<SearchStaffInfo>(), keyword);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i("search", "——————————————————————————————————————————————search-loadsucess"+new Date().getTime());
                    if (response.isSuccessful()) {
                        // The body can be read only once, so it is read here and then parsed from
                        // the string.
                        String res = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            // The code value is read but ignored; the reply is treated as a
                            // success whenever "result" holds a JSON object with a "data" array. A
                            // missing key throws JSONException and the search completes with no
                            // results.
                            jsonObject.get("code").toString().trim();
                            String result = jsonObject.get("result").toString().trim();
                            JSONObject resultObject = new JSONObject(result);
                            String dataResult = resultObject.get("data").toString().trim();
                            Gson gson = new Gson();
                            // Gson turns the "data" array into server-side staff objects, which
                            // the loop below maps into SearchStaffInfo.
                            List<GZQsearchStaffInfo> staffInfoList = gson.fromJson(dataResult,new TypeToken<List<GZQsearchStaffInfo>>(){}.getType());

                            // This logs the count from the previous search; the new count is only
                            // set in searchResultHandler.
                            RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);

                            List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
                            // Field mapping: parent_id goes into the department name, duty_name
                            // into duty, and mobile into the phone number. Alias, name, id and
                            // portrait are copied across unchanged.
                            for (GZQsearchStaffInfo gzqStaffInfo:staffInfoList){
                                SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                                searchStaffInfo.setAlias(gzqStaffInfo.getAlias());
                                searchStaffInfo.setName(gzqStaffInfo.getName());
                                searchStaffInfo.setId(gzqStaffInfo.getId());
                                searchStaffInfo.setDepartName(gzqStaffInfo.getParent_id());
                                searchStaffInfo.setDuty(gzqStaffInfo.getDuty_name());
                                searchStaffInfo.setPhoneNumber(gzqStaffInfo.getMobile());
                                searchStaffInfo.setPortraitUrl(gzqStaffInfo.getPortrait_url());
                                searchStaffInfos.add(searchStaffInfo);
                            }
                            postSearchResult(searchStaffInfos, keyword);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            postSearchResult(new ArrayList<SearchStaffInfo>(), keyword);
                        }
                    } else {
                        // On a non-2xx status the body is only logged and the search still
                        // completes, with an empty list.
                        String res = response.body().string();
                        Log.i("lfq", response.message() + " error : body " + res);
                        postSearchResult(new ArrayList<SearchStaffInfo>(), keyword);
                    }
                }
            });
        }else {
            // The cross-organization endpoint takes only the keyword and paging parameters, with
            // no type or scope filter.
            String url = RceApp.config.getAppServer() + "/staffs/search/inOrgsNew?keyword=" + Uri.encode(keyword)+"&"+"limit="+pageSize+"&offset="+pageOffset+"";
            Request request = new Request.Builder().url(url).addHeader("Cookie", cookie).get().tag(
                    context).build();
            Log.i("search", "——————————————————————————————————————————————search-loadstart"+new Date().getTime());
            Call call = Utils.createOkHttpBuilder(client).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("lfq", "onFailure");
                    Log.i("search", "——————————————————————————————————————————————search-loadfail"+e.getMessage()+new Date().getTime());
                    postSearchResult(new ArrayList<SearchStaffInfo>(), keyword);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i("search", "——————————————————————————————————————————————search-loadsucess"+new Date().getTime());
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            // Parsing follows the organization branch: "result" must hold an
                            // object with a "data" array, or JSONException ends the search empty.
                            jsonObject.get("code").toString().trim();
                            String result = jsonObject.get("result").toString().trim();
                            JSONObject resultObject = new JSONObject(result);
                            String dataResult = resultObject.get("data").toString().trim();
                            Gson gson = new Gson();
                            List<GZQsearchStaffInfo> staffInfoList = gson.fromJson(dataResult,new TypeToken<List<GZQsearchStaffInfo>>(){}.getType());

                            RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);

                            // Declared final because the friend-search callback below appends to
                            // this same list before posting it.
                            final List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
                            for (GZQsearchStaffInfo gzqStaffInfo:staffInfoList){
                                SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                                searchStaffInfo.setAlias(gzqStaffInfo.getAlias());
                                searchStaffInfo.setName(gzqStaffInfo.getName());
                                searchStaffInfo.setId(gzqStaffInfo.getId());
                                searchStaffInfo.setDepartName(gzqStaffInfo.getParent_id());
                                searchStaffInfo.setDuty(gzqStaffInfo.getDuty_name());
                                searchStaffInfo.setPhoneNumber(gzqStaffInfo.getMobile());
                                searchStaffInfo.setPortraitUrl(gzqStaffInfo.getPortrait_url());
                                searchStaffInfos.add(searchStaffInfo);
                            }
                        // A second request is made here. If it fails, the staff results are
                        // delivered alone. Friends
                        // are appended after staff, and the same person may appear in both lists.
                        FriendTask.getInstance().searchFriendsWithName(keyword, new SimpleResultCallback<List<SearchStaffInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(final List<SearchStaffInfo> friends) {
                                // Friends are added after the staff entries of this page, so the
                                // posted list can be longer than pageSize.
                                searchStaffInfos.addAll(friends);
                                postSearchResult(searchStaffInfos, keyword);
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                postSearchResult(searchStaffInfos, keyword);
                            }
                        });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            postSearchResult(new ArrayList<SearchStaffInfo>(), keyword);
                        }
                    } else {
                        String res = response.body().string();
                        Log.i("lfq", response.message() + " error : body " + res);
                        postSearchResult(new ArrayList<SearchStaffInfo>(), keyword);
                    }
                }
            });
        }
    }

    /**
     * Carries the list in msg.obj and the request's own keyword in a Bundle. A late reply is
     * therefore reported under the keyword it was made for. For example, if "li" is searched and
     * then "liu", a slow "li" response still arrives tagged "li", not with the current
     * searchKeyWord.
     */
    private void postSearchResult(List<SearchStaffInfo> infos, String keyword) {
        Message message = searchResultHandler.obtainMessage();
        message.obj = infos;
        Bundle data = new Bundle();
        data.putString("keyword", keyword);
        message.setData(data);
        searchResultHandler.sendMessage(message);
    }

    /**
     * Created with the no-argument Handler constructor in a field initializer, so it is bound to
     * the Looper of the thread that constructs this module. handleMessage runs on that thread,
     * which is where searchManager is called.
     */
    private Handler searchResultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            List<SearchStaffInfo> searchStaffInfos = (List<SearchStaffInfo>) msg.obj;
            Bundle data = msg.getData();
            String keyword = data.getString("keyword");
            // The count becomes the size of the delivered list, not a server-side total. A page of
            // 20 staff plus 3 friends sets it to 23, and a failed request sets it to 0.
            totalSearchResultCount = searchStaffInfos.size();
            searchManager.onModuleSearchComplete(CheckableStaffSearchModule.this, keyword, searchStaffInfos);
        }
    };


    /**
     * Position 1 maps to the footer layout, and every other position maps to the checkable result
     * layout. The returned layout id doubles as the view type that onCreateViewHolder compares
     * against.
     */
    @Override
    public int getItemViewType(SearchStaffInfo model, int position) {
        int resId = R.layout.rce_searchx_fragment_base_checkable_result_item;
        if (position == 0){
            resId = R.layout.rce_searchx_fragment_base_checkable_result_item;
        }else if (position == 1){
            resId = R.layout.rce_searchx_item_footview;
        }
        return resId;
    }

    /**
     * Chooses the holder by layout id. The footer holder also receives the model list, and any
     * other view type yields null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List models) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == R.layout.rce_searchx_fragment_base_checkable_result_item) {
            viewHolder = new CheckableStaffItemViewHolder(itemView);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            viewHolder = new FootViewHolder(itemView, models);
        }
        return viewHolder;
    }

    /**
     * A footer row is updated only when decorated is true. Every other holder is treated as a
     * staff row and bound to the model.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo model, boolean decorated) {
        if (holder instanceof FootViewHolder){
            if (!decorated)return;
            ((FootViewHolder)holder).update(decorated);
        }else{
            ((CheckableStaffItemViewHolder) holder).update(model);
        }
    }

    /**
     * A registered result listener takes precedence over navigation. Otherwise the file-transfer
     * robot id opens the robot detail screen, and any other id opens the user detail screen with
     * the select flag set.
     */
    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo model) {
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(model);
        } else {
            if(model.getId().equals(fileTransferRobotId)){
                Intent intent = new Intent(context, RobotDetailActivity.class);
                intent.putExtra(Const.USER_ID, fileTransferRobotId);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, model.getId());
                intent.putExtra(Const.IS_SELECT, true);
                context.startActivity(intent);
            }

        }
    }


    /**
     * Row for one staff hit. It shows the portrait, the highlighted name, a check box, the
     * department path and the duty, and it toggles the pick state when tapped.
     */
    protected class CheckableStaffItemViewHolder extends BaseCheckableResultItemViewHolder<SearchStaffInfo> implements View.OnClickListener {

        private ImageView rightIcon;
        /**
         * Check state captured at bind time. onClick reads it to decide whether a tap checks or
         * unchecks the user.
         */
        private CheckStatus status;
        /**
         * Id of the user this holder was last bound to. Path lookups that finish after the holder
         * has been rebound compare against it and leave the views alone.
         */
        private String lastBoundId;
        private TextView duty;

        /**
         * The whole row is made clickable here, and the click is handled by onClick below.
         */
        public CheckableStaffItemViewHolder(View itemView) {
            super(itemView, false);
            rightIcon = itemView.findViewById(R.id.rce_right_icon);
            duty = itemView.findViewById(R.id.rce_duty);
            setItemView(rightIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void update(SearchStaffInfo model) {
            if (TextUtils.isEmpty(model.getPortraitUrl())) {
                portrait.setAvatar(model.getId(), model.getName(), R.drawable.rc_default_portrait);
            } else {
                portrait.setAvatar(model.getPortraitUrl(), R.drawable.rc_default_portrait);
            }

            StringBuilder nameBuilder = new StringBuilder();
            // If the alias itself matched the keyword (aliasMatchStart of 0 or more), only the
            // alias is shown. Otherwise the alias, if any, is wrapped in parentheses in front of
            // the name. For example, alias "Tom" and name "Li Lei" give "(Tom)Li Lei".
            if (!TextUtils.isEmpty(model.getAlias())
                    && model.getAliasMatchStart() >= 0) {
                nameBuilder.append(model.getAlias());
            } else {
                // alias
                if (!TextUtils.isEmpty(model.getAlias())) {
                    // (alias)
                    nameBuilder.append("(");
                    nameBuilder.append(model.getAlias());
                    nameBuilder.append(")");
                }

                // name
                nameBuilder.append(model.getName());
            }
            String displayName = nameBuilder.toString();
            // The keyword is searched again in the final display string, because the parenthesised
            // form moves the offsets. The match end is increased by one before styling, so a match
            // at 1..3 is styled from 1 to 4. With no match, the text is set plain.
            SearchUtils.Range nameMatchRange = SearchUtils
                    .rangeOfKeyword(displayName, searchKeyWord);
            if (nameMatchRange != null) {
                title.setTextAndStyle(displayName, nameMatchRange.getStart(),
                        nameMatchRange.getEnd() + 1);
            } else {
                title.setText(displayName);
            }

            checkBox.setVisibility(View.VISIBLE);

            // The user id is stored as the row tag, and onClick reads it back, so a click always
            // acts on the user currently bound.
            String userId = model.getId();
            itemView.setTag(userId);
            // PickManager is the source of truth for the check state; the holder keeps only a
            // snapshot for the next click.
            status = PickManager.getInstance().getStaffCheckStatus(userId);
            updateCheckBox(status);
            updateDetail(model);
            //如果当前用户无法向该联系人发起会话，淡化portrait & title
            boolean granted = IAM.granted(model.getId(), model.isExecutive());
            if (granted) {
                portrait.setImageAlpha(255);
                title.setAlpha(1.0f);
            } else {
                portrait.setImageAlpha(128);
                title.setAlpha(0.5f);
            }
        }



        /**
         * Resolves the department path in order: the shared pathMap cache, then the local database
         * record's main organization, then the server record's main organization, and finally the
         * organization chief path. Each resolved path is cached per user id in pathMap, so later
         * binds of the same user are served at once.
         */
        protected void updateDetail(final SearchStaffInfo model) {

            // Set before any asynchronous call, so callbacks can tell whether this holder still
            // shows the same user.
            lastBoundId = model.getId();
            String path = pathMap.get(model.getId());
            if(!TextUtils.isEmpty(path)){
                detail.setText(path);
                detail.setVisibility(View.VISIBLE);
            } else {
                // Clears text left over from a recycled row while the lookup runs. Visibility
                // stays as it was until a path or a failure arrives.
                detail.setText("");
                // A user missing from the local database falls through to the server
                // lookup.
                StaffInfo info = UserTask.getInstance().getStaffInfoFromDB(model.getId());
                if(info != null && info.getMain_org() != null && info.getMain_org().getPath() != null){
                        String p = OrganizationHelper.getStaffMainPath(info.getMain_org());
                        pathMap.put(model.getId(),p);
                        //考虑异步问题，ViewHolder会绑上一个
                        if(lastBoundId != null && !lastBoundId.equals(model.getId())){
                            return;
                        }
                        if (TextUtils.isEmpty(p)) {
                            detail.setVisibility(View.GONE);
                        } else {
                            detail.setText(p);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        UserTask.getInstance().getStaffInfoFromServer(model.getId(), new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo info) {
                                // The server record is used only when its main organization
                                // carries a path. Otherwise the lookup falls through to the
                                // chief-path request.
                                if(info.getMain_org() != null && info.getMain_org().getPath() != null){
                                    String p = OrganizationHelper.getStaffMainPath(info.getMain_org());
                                    pathMap.put(model.getId(),p);
                                    //考虑异步问题，ViewHolder会绑上一个
                                    if(lastBoundId != null && !lastBoundId.equals(model.getId())){
                                        return;
                                    }
                                    if (TextUtils.isEmpty(p)) {
                                        detail.setVisibility(View.GONE);
                                    } else {
                                        detail.setText(p);
                                        detail.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    OrganizationTask.getInstance().getOrganizationChiefPath(model.getId(), OrganizationType.STAFF, new SimpleResultCallback<List<OrganizationPathInfo>>() {
                                        @Override
                                        public void onSuccessOnUiThread(List<OrganizationPathInfo> organizationPathInfoList) {
                                            // Joins the returned path entries into one display
                                            // string.
                                            String p = OrganizationHelper.getPathString(organizationPathInfoList);
                                            // A fixed leading segment is removed from the joined
                                            // path before it is cached and shown.
                                            if (p.contains("科协组织云>")) {
                                                p = p.replace("科协组织云>", "");
                                            }
                                            pathMap.put(model.getId(),p);
                                            //考虑异步问题，ViewHolder会绑上一个
                                            if(lastBoundId != null && !lastBoundId.equals(model.getId())){
                                                return;
                                            }

                                            // An empty resolved path hides the detail line instead
                                            // of showing a blank one.
                                            if (TextUtils.isEmpty(p)) {
                                                detail.setVisibility(View.GONE);
                                            } else {
                                                detail.setText(p);
                                                detail.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onFailOnUiThread(RceErrorCode errorCode) {
                                            // A failed lookup hides the detail only while this
                                            // holder is still bound to the same user.
                                            if(lastBoundId != null && !lastBoundId.equals(model.getId())){
                                                return;
                                            }
                                            detail.setVisibility(View.GONE);
                                        }
                                    });
                                }

                            }
                        });
                    }
                }
            // Duty is set at once from the search result, independent of the path lookup.
            duty.setText(model.getDuty());
        }

        /**
         * Maps each state to a check-box image. UN_CHECKABLE and any unlisted state also make the
         * row non-clickable, while PART_UNCHECKABLE keeps it clickable. Clickability is reset to
         * true first, so a recycled row does not stay disabled.
         */
        private void updateCheckBox( CheckStatus status) {
            itemView.setClickable(true);
            switch (status) {
                case CHECKED:
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_full);
                    break;
                case PART_CHECKED:
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_part);
                    break;
                case UN_CHECKED:
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_none);
                    break;
                case UN_CHECKABLE:
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                    itemView.setClickable(false);
                    break;
                case PART_UNCHECKABLE:
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_part_gray);
                    break;
                default:
                    checkBox.setImageResource(R.drawable.rce_ic_checkbox_none);
                    itemView.setClickable(false);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            String userId = (String) v.getTag();
            // Passes the snapshot state through isToCheck. A CHECKED row is therefore unchecked,
            // and partial or unchecked rows are checked.
            pickManager.checkStaff(userId, isToCheck(status));
        }
    }


    /**
     * Path cache shared by all rows of this module and keyed by user id. It is never cleared in
     * this class, so it lives as long as the module.
     */
    private Map<String, String> pathMap = new HashMap<>();

    /**
     * Returns true for PART_CHECKED, PART_UNCHECKABLE and UN_CHECKED, and false for CHECKED and
     * UN_CHECKABLE. An UN_CHECKABLE row never reaches this, because updateCheckBox makes it
     * non-clickable.
     */
    protected boolean isToCheck(CheckStatus checkStatus){
        return checkStatus == CheckStatus.PART_CHECKED ||
                checkStatus == CheckStatus.PART_UNCHECKABLE ||
                checkStatus == CheckStatus.UN_CHECKED;
    }


    /**
     * Adds one row for the footer. A null list gives 0 rows, and 3 results give 4 rows.
     */
    @Override
    public int getItemCount(List models) {
        return models == null ? 0 : models.size() + 1;
    }

    /**
     * Ignores its argument and returns the size of the last delivered list, as set in
     * searchResultHandler.
     */
    public int getTotalSearchResultCount(List models) {
        return  totalSearchResultCount;
    }

    /**
     * Returns the keyword of the latest search() call, which may differ from the keyword of the
     * results on screen while a reply is pending.
     */
    public String getSearchWord(){
        return searchKeyWord;
    }

    /**
     * Moves to the next page by one page size. With pageSize 20, successive calls move pageOffset
     * from 0 to 20 to 40. search() must be called afterwards to load that page.
     */
    public void changeOffset(){
        pageOffset += pageSize;
    }

    /**
     * Returns paging to the first page. It should be called before searching a new keyword,
     * otherwise the new search starts at the old offset.
     */
    public void resetOffset(){
        pageOffset = 0;
    }
}
