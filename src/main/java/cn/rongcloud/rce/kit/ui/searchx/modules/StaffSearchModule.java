/*
 * Supplies staff results to the search screen and renders them. search first makes sure the
 * file-transfer robot's user record is loaded, then doSearch picks a source from the keyword:
 * keywords naming the file assistant query only the local database, and all others call the app
 * server, scoped to the stored organization id when one exists, otherwise across organizations
 * with matching friends added. Network results are converted into SearchStaffInfo, have duplicates
 * dropped, and go through postSearchResult to a Handler that records the count and reports to
 * SearchManager. Paging uses pageSize and pageOffset from the base class. StaffViewHolder draws
 * each row and caches organization paths per user id in pathMap.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.GZQsearchStaffInfo;
import cn.rongcloud.rce.kit.ui.contact.OrganizationHelper;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.SearchManager;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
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
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffSearchModule extends SimpleSearchModule<SearchStaffInfo> {
    private static final String TAG = "StaffSearchModule";
    private Context mContext;

    /**
     * A no-argument Handler runs on the Looper of the thread that builds the module. OkHttp
     * callbacks run on worker threads, so network results are routed through here before they
     * reach SearchManager.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // postSearchResult always puts a non-null list in obj and the keyword in the Bundle.
            // Setting the total to the list size means that on network paths the reported total
            // equals the delivered page, which replaces the database count set earlier in
            // doSearch.
            List<SearchStaffInfo> searchStaffUserInfo = (List<SearchStaffInfo>) msg.obj;
            String strKey = msg.getData().getString("keyword");
            totalSearchResultCount = searchStaffUserInfo.size();
            searchManager.onModuleSearchComplete(StaffSearchModule.this, strKey, searchStaffUserInfo);
        }
    };
    /**
     * Holds the item most recently bound by StaffViewHolder.update. onItemClick gets its item as a
     * parameter of the same name, so it does not read this field.
     */
    protected SearchStaffInfo searchStaffInfo;
    // 缓存用户路径信息，<userId, path>
    private Map<String, String> pathMap = new HashMap<>();
    /**
     * Read once when the module is built. It is passed to the database searches, picks the robot
     * drawable when a row has no portrait, and sends clicks on the robot to RobotDetailActivity.
     */
    protected String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();

    /**
     * When the robot record is missing locally, it is fetched from the server first. Success and
     * failure both start the same search, so each call runs doSearch exactly once, and the fetch
     * only delays it.
     */
    @Override
    public void search(final String keyword) {
        if (UserTask.getInstance().getRobotUserInfoFromDb(fileTransferRobotId) != null) {
            doSearch(keyword, pageSize, pageOffset);
        } else {
            UserTask.getInstance().getRobotUserInfoFromServer(fileTransferRobotId, new SimpleResultCallback<UserBasicInfo>() {
                @Override
                public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                    doSearch(keyword, pageSize, pageOffset);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    doSearch(keyword, pageSize, pageOffset);
                }
            });
        }
    }

    /**
     * The context is kept so it can tag the OkHttp requests built in doSearch.
     */
    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        mContext = context;
    }

    /**
     * Stores the keyword in searchKeyWord before any lookup, because getSearchWord and the row
     * highlighting in StaffViewHolder read that field. Results are delivered asynchronously
     * through SearchManager, never returned.
     */
    private void doSearch(String keyword, int limit, int offset) {
        this.searchKeyWord=keyword;
        // Counts the local staff and robot matches in the background and stores the count as the
        // total. On the network paths the Handler later overwrites it with the size of the
        // delivered list.
        UserTask.getInstance().searchALLStaffAndFileRobotFromDb(keyword, fileTransferRobotId, new cn.rongcloud.rce.lib.Callback<Integer>() {
            @Override
            public void onSuccess(Integer num) {
                totalSearchResultCount = new Integer(num);
                RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RLog.i(TAG, "errorCode = " + errorCode);
            }
        });


        // An empty string means no organization is stored, which selects the cross-organization
        // endpoint below.
        String strOrgId = (String) SPUtils.get(RceApp.getContext(), "currentOrgIdTemp", "");
        // Serves only as the base for Utils.createOkHttpBuilder. Each request uses its own client
        // built from that builder.
        OkHttpClient okHttpClient = new OkHttpClient();
        // The cached session cookie is sent as the Cookie header on both server requests.
        String cookieStr = CacheTask.getInstance().getCookie();
        // A match on any of the substrings keeps the search entirely local, with no network
        // request. For example, a keyword containing the assistant's full name matches the first
        // test already.
        if (keyword.contains("文件") || keyword.contains("小助手") || keyword.contains("文件小助手")) {
            UserTask.getInstance().searchALLStaffAndFileRobotFromDb(keyword, fileTransferRobotId, new cn.rongcloud.rce.lib.Callback<Integer>() {
                @Override
                public void onSuccess(Integer num) {
                    totalSearchResultCount = new Integer(num);
                    RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    RLog.i(TAG, "errorCode = " + errorCode);
                }
            });
            // Fetches one page at the given limit and offset and hands it to SearchManager
            // directly on the UI thread, bypassing the Handler, so the total stays the database
            // count. Only the success callback is overridden here.
            UserTask.getInstance().searchStaffAndFileRobotFromDb(keyword, fileTransferRobotId, limit, offset, new SimpleResultCallback<List<SearchStaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(final List<SearchStaffInfo> list) {
                    searchManager.onModuleSearchComplete(StaffSearchModule.this, keyword, list);
                }
            });
        } else {
            // 关键字编码后再拼入查询参数
            String encodedKeyword = Uri.encode(keyword);
            if (!TextUtils.isEmpty(strOrgId)) {
                // The organization-scoped endpoint searches staff by name, mobile and staff
                // number. For example, a keyword of "li ming" is sent as keyword=li%20ming, with
                // limit and offset taken straight from the page arguments.
                String url = RceApp.config.getAppServer() + "/organization/" + strOrgId + "/all_members_two?type=staff&scope=name,mobile,staff_no&keyword=" + encodedKeyword + "&limit=" + limit + "&offset=" + offset;
                // The context tag lets requests be identified by the screen that issued them, and
                // the cookie carries the session.
                Request request = new Request.Builder().url(url).addHeader("Cookie", cookieStr).get().tag(mContext).build();
                Log.i("search", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadstart" + new Date().getTime());
                OkHttpClient.Builder builderChange = Utils.createOkHttpBuilder(okHttpClient);
                // Each request uses a client derived from the shared builder with a five second
                // read timeout; a timeout arrives in onFailure, which delivers an empty result for
                // that keyword.
                builderChange.readTimeout(5000, TimeUnit.MILLISECONDS);
                OkHttpClient okHttpClientChange = builderChange.build();

                // enqueue returns at once and calls back on an OkHttp thread. That is why both
                // outcomes go through postSearchResult instead of calling SearchManager directly.
                okHttpClientChange.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A connection error or a read timeout delivers an empty list, so
                        // SearchManager still receives a completion for this keyword.
                        Log.i("lfq", "onFailure");
                        Log.i("search", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadfail" + e.getMessage() + new Date().getTime());
                        postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("search", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadsucess" + new Date().getTime());
                        // A non-2xx status falls to the else branch, which reads and logs the body
                        // and delivers an empty list.
                        if (response.isSuccessful()) {
                            // string() consumes the whole body, and the body can be read only
                            // once.
                            String strRes = response.body().string();
                            try {
                                JSONObject jsonObs = new JSONObject(strRes);
                                String codeStr = jsonObs.get("code").toString().trim();
                                String resultStr = jsonObs.get("result").toString().trim();
                                // The server reply is read as code, then result, then data, and
                                // data must be a JSON array of staff entries; a missing key throws
                                // JSONException and an empty result is delivered.
                                JSONObject jsonResult = new JSONObject(resultStr);
                                String dataStr = jsonResult.get("data").toString().trim();
                                Gson gson = new Gson();
                                // The TypeToken keeps the generic element type for Gson. The JSON
                                // field names in data must match GZQsearchStaffInfo's fields to be
                                // filled.
                                List<GZQsearchStaffInfo> listGZQData = gson.fromJson(dataStr, new TypeToken<List<GZQsearchStaffInfo>>() {
                                }.getType());

                                RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);
                                List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
                                for (GZQsearchStaffInfo gzqsearchStaffInfo : listGZQData) {
                                    // Each server entry is copied into a new SearchStaffInfo. The
                                    // department name field receives the server's parent_id value,
                                    // and the duty receives duty_name.
                                    SearchStaffInfo staffInfo = new SearchStaffInfo();
                                    staffInfo.setAlias(gzqsearchStaffInfo.getAlias());
                                    staffInfo.setName(gzqsearchStaffInfo.getName());
                                    staffInfo.setId(gzqsearchStaffInfo.getId());
                                    staffInfo.setDepartName(gzqsearchStaffInfo.getParent_id());
                                    staffInfo.setDuty(gzqsearchStaffInfo.getDuty_name());
                                    staffInfo.setPhoneNumber(gzqsearchStaffInfo.getMobile());
                                    staffInfo.setPortraitUrl(gzqsearchStaffInfo.getPortrait_url());
                                    // Duplicates are detected with List.contains, which depends on
                                    // SearchStaffInfo.equals. The first occurrence keeps its
                                    // position, and the check is linear for each entry.
                                    if (!searchStaffInfos.contains(staffInfo)) {
                                        searchStaffInfos.add(staffInfo);
                                    }
                                }

                                // The page is handed off to the Handler's thread. The keyword
                                // passed along is the one this request was started with.
                                postSearchResult(keyword, searchStaffInfos);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                            }

                        } else {
                            String res = response.body().string();
                            Log.i("lfq", response.message() + " error : body " + res);
                            postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                        }
                    }
                });
            } else {
                // Used when no organization id is stored. It has the same query shape without the
                // organization path or scope, for example keyword=li%20ming&limit=20&offset=0.
                String url = RceApp.config.getAppServer() + "/staffs/search/inOrgsNew?keyword=" + encodedKeyword + "&limit=" + limit + "&offset=" + offset;
                Request request = new Request.Builder().url(url).addHeader("Cookie", cookieStr).get().tag(mContext).build();
                Log.i("search", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadstart" + new Date().getTime());
                OkHttpClient.Builder builderChange = Utils.createOkHttpBuilder(okHttpClient);
                builderChange.readTimeout(5000, TimeUnit.MILLISECONDS);
                OkHttpClient okHttpClientChange = builderChange.build();

                okHttpClientChange.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("lfq", "onFailure");
                        Log.i("search", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadfail" + e.getMessage() + new Date().getTime());
                        postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("search", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadsucess" + new Date().getTime());
                        if (response.isSuccessful()) {
                            String strRes = response.body().string();
                            try {
                                JSONObject jsonObs = new JSONObject(strRes);
                                String codeStr = jsonObs.get("code").toString().trim();
                                String resultStr = jsonObs.get("result").toString().trim();
                                JSONObject jsonResult = new JSONObject(resultStr);
                                String dataStr = jsonResult.get("data").toString().trim();
                                Gson gson = new Gson();
                                List<GZQsearchStaffInfo> listGZQData = gson.fromJson(dataStr, new TypeToken<List<GZQsearchStaffInfo>>() {
                                }.getType());
                                int size = listGZQData.size();
                                RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);
                                List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
                                // The conversion and duplicate removal match the
                                // organization-scoped branch, field for field.
                                for (GZQsearchStaffInfo gzqsearchStaffInfo : listGZQData) {
                                    SearchStaffInfo staffInfo = new SearchStaffInfo();
                                    staffInfo.setAlias(gzqsearchStaffInfo.getAlias());
                                    staffInfo.setName(gzqsearchStaffInfo.getName());
                                    staffInfo.setId(gzqsearchStaffInfo.getId());
                                    staffInfo.setDepartName(gzqsearchStaffInfo.getParent_id());
                                    staffInfo.setDuty(gzqsearchStaffInfo.getDuty_name());
                                    staffInfo.setPhoneNumber(gzqsearchStaffInfo.getMobile());
                                    staffInfo.setPortraitUrl(gzqsearchStaffInfo.getPortrait_url());
                                    //添加到列表
                                    if (!searchStaffInfos.contains(staffInfo)) {
                                        searchStaffInfos.add(staffInfo);
                                    }
                                }

                                // Outside an organization, friends matching the name are appended
                                // after the staff results, and the combined list is sent once the
                                // friend search succeeds; if it fails, the staff results are sent
                                // alone.
                                FriendTask.getInstance().searchFriendsWithName(keyword, new SimpleResultCallback<List<SearchStaffInfo>>() {
                                    @Override
                                    public void onSuccessOnUiThread(List<SearchStaffInfo> friendInfos) {
                                        // Friend entries are appended as they arrive, after the
                                        // staff entries, and are not checked against them for
                                        // duplicates.
                                        searchStaffInfos.addAll(friendInfos);
                                        postSearchResult(keyword, searchStaffInfos);
                                    }

                                    @Override
                                    public void onFailOnUiThread(RceErrorCode errorCode) {
                                        postSearchResult(keyword, searchStaffInfos);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                            }

                        } else {
                            String res = response.body().string();
                            Log.i("lfq", response.message() + " error : body " + res);
                            postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves a result list onto the Handler's thread. obtainMessage takes a pooled Message, and
     * sendMessage queues it, so results are delivered in the order they were posted. The keyword
     * travels with the list, so the completion reports the keyword that started the request even
     * if searchKeyWord has changed since.
     */
    private void postSearchResult(String keyword, List<SearchStaffInfo> searchStaffInfos) {
        Message message = handler.obtainMessage();
        message.obj = searchStaffInfos;
        Bundle data = new Bundle();
        data.putString("keyword", keyword);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Layout resource ids double as view types. current 0 gives the result row and 1 gives the
     * footer, and any other value falls back to the result row.
     */
    @Override
    public int getItemViewType(SearchStaffInfo entity, int current) {
        int resultId = R.layout.rce_searchx_fragment_staff_result_item;
        //显示条目
        if (current == 0)
            resultId = R.layout.rce_searchx_fragment_staff_result_item;
            //显示底部
        else if (current == 1)
            resultId = R.layout.rce_searchx_item_footview;
        return resultId;
    }

    /**
     * Maps layout ids from getItemViewType back to holders. Any other type yields null. The footer
     * holder receives the whole data list.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int itemViewType, List data) {
        RecyclerView.ViewHolder viewHolder = null;
        if (itemViewType == R.layout.rce_searchx_fragment_staff_result_item)
            viewHolder = new StaffViewHolder(view);
        else if (itemViewType == R.layout.rce_searchx_item_footview)
            viewHolder = new FootViewHolder(view, data);
        return viewHolder;
    }

    /**
     * The footer is told whether more results exist. Every other holder is cast to
     * BaseResultItemViewHolder, so only holders created by onCreateViewHolder may arrive here.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo entity, boolean more) {
        if (holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            footViewHolder.update(more);
        } else {
            BaseResultItemViewHolder baseResultItemViewHolder = (BaseResultItemViewHolder) holder;
            baseResultItemViewHolder.update(entity);
        }
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_friend_category);
    }

    @Override
    public String getHint(Context context) {
        return context.getResources().getString(R.string.rce_search_category_contact);
    }

    /**
     * A registered listener takes precedence and receives the item alone. Otherwise the robot id
     * opens RobotDetailActivity and any other id opens UserDetailActivity, both with the id under
     * Const.USER_ID. getId must not be null here.
     */
    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo searchStaffInfo) {
        Intent intent;
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(searchStaffInfo);
        } else {
            if (searchStaffInfo.getId().equals(fileTransferRobotId)) {
                intent = new Intent(context, RobotDetailActivity.class);
                intent.putExtra(Const.USER_ID, fileTransferRobotId);
                context.startActivity(intent);
            } else {
                intent = new Intent(context, UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, searchStaffInfo.getId());
                context.startActivity(intent);
            }
        }
    }

    /**
     * Ignores the list and returns the stored count. That is either the database count from
     * doSearch or the page size set by the Handler, depending on which path finished last.
     */
    @Override
    public int getTotalSearchResultCount(List list) {
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    /**
     * Adds one row for the footer, so 20 results give 21 items with the footer last. A null list
     * gives 0, so no footer is shown.
     */
    @Override
    public int getItemCount(List data) {
        return data != null ? data.size() + 1 : 0;
    }

    @Override
    public void changeOffset() {
        // Advances by one page. With pageSize 20, successive calls move the offset from 0 to 20 to
        // 40, and the next search sends that value as its offset parameter.
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    /**
     * A fixed value that SearchManager reads when it orders this module among the other modules.
     */
    @Override
    public int getPriority() {
        return 1000;
    }

    /**
     * Returning true dims each row and disables clicks in StaffViewHolder.update. Here rows stay
     * fully active.
     */
    protected boolean isHalfGrey() {
        return false;
    }

    /**
     * An inner class, so it reads the module's fileTransferRobotId, searchKeyWord, pathMap and
     * isHalfGrey directly. All holders share one path cache.
     */
    private class StaffViewHolder extends BaseResultItemViewHolder<SearchStaffInfo> {
        private Context context;
        /**
         * The id of the item currently bound. Asynchronous path lookups compare against it so a
         * recycled row is not given another staff member's path.
         */
        private String staffId;
        private TextView duty;

        public StaffViewHolder(View view) {
            super(view, true);
            context = view.getContext();
            duty = (TextView) view.findViewById(R.id.rce_duty);
        }

        @Override
        public void update(final SearchStaffInfo item) {
            SearchUtils.Range range = null;
            String displayText = null;
            searchStaffInfo = item;

            // Set before any lookup starts, so callbacks that finish after the row is rebound can
            // detect the change.
            staffId = item.getId();
            // With no portrait URL, the robot gets its bundled drawable and anyone else gets an
            // avatar generated from id and name. Otherwise the URL is loaded, with the default
            // portrait as fallback.
            if (TextUtils.isEmpty(item.getPortraitUrl())) {
                if (fileTransferRobotId != null && fileTransferRobotId.equals(item.getId())) {
                    portrait.setImageResource(R.drawable.common_file_robot);
                } else {
                    portrait.setAvatar(item.getId(), item.getName(), R.drawable.rc_default_portrait);
                }
            } else
                portrait.setAvatar(item.getPortraitUrl(), R.drawable.rc_default_portrait);

            // A matched alias is shown alone. An unmatched alias is shown before the name, so
            // alias "Al" and name "Alan" give "(Al)Alan". With no alias, the name is shown.
            displayText = item.getAlias();
            if (!TextUtils.isEmpty(item.getAlias()) && item.getAliasMatchStart() >= 0) {
                if (item.getAliasMatchStart() >= 0)
                    displayText = item.getAlias();
                if (item.getAliasMatchStart() >= 0)
                    item.getAliasMatchStart();
                item.getAliasMatchEnd();
            } else {
                if (!TextUtils.isEmpty(item.getAlias())) {
                    displayText = "(" + item.getAlias() + ")" + item.getName();
                    item.getAlias().length();
                } else {
                    displayText = item.getName();
                }
                //item的符合开始位置
                if (item.getNameMatchStart() >= 0)
                    item.getNameMatchStart();
                //符合结束位置
                if (item.getNameMatchEnd() >= 0)
                    item.getNameMatchEnd();
            }

            //关键字范围
            range = SearchUtils.rangeOfKeyword(displayText, searchKeyWord);

            // With no keyword match, the text is shown unstyled. Otherwise the reported range is
            // passed with its end plus one, so a range of 4 to 5 styles positions 4 through 6.
            if (range != null)// 匹配关键字
                title.setTextAndStyle(displayText, range.getStart(), range.getEnd() + 1);
            else
                title.setText(displayText);

            //职务
            duty.setText(item.getDuty() != null ? item.getDuty() : "");

            // A cached non-empty path is shown at once. An empty cached path counts as a miss, so
            // the lookup runs again.
            String path = pathMap.get(item.getId());
            if (!TextUtils.isEmpty(path)) {
                detail.setText(path);
                detail.setVisibility(View.VISIBLE);
            } else {
                // 先清空立马设置，防止第一次显示时的闪动
                detail.setText("");
                // 通过数据库获取用户信息
                StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(item.getId());
                // The local record yields the path synchronously, and the path is cached for later
                // binds.
                if (staffInfo != null && staffInfo.getMain_org() != null) {
                    path = OrganizationHelper.getStaffMainPath(staffInfo.getMain_org());
                    pathMap.put(item.getId(), path);

                    //这里加if判断，为了防止文字错乱（不是同一个信息的文字）
                    if (staffId != null && !staffId.equals(item.getId())) {
                        return;
                    }
                    if (TextUtils.isEmpty(path)) {
                        detail.setVisibility(View.GONE);
                    } else {
                        detail.setText(path);
                        detail.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 数据库没有找到则从服务器查询
                    UserTask.getInstance().getStaffInfoFromServer(item.getId(), new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            String path;
                            if (staffInfo.getMain_org() == null || staffInfo.getMain_org().getPath() == null) {
                                OrganizationTask.getInstance().getOrganizationChiefPath(item.getId(), OrganizationType.STAFF,
                                        new SimpleResultCallback<List<OrganizationPathInfo>>() {
                                            @Override
                                            public void onSuccessOnUiThread(List<OrganizationPathInfo> result) {
                                                String path = OrganizationHelper.getPathString(result);
                                                // replace removes every occurrence of that root
                                                // segment literal, so only the segments after it
                                                // remain.
                                                if (path.contains("科协组织云>")) {
                                                    path = path.replace("科协组织云>", "");
                                                }
                                                // The path is cached before the staffId check, so
                                                // the result serves later binds even when this row
                                                // now shows someone else.
                                                pathMap.put(item.getId(), path);

                                                //这里加if判断，为了防止文字错乱（不是同一个信息的文字）
                                                if (staffId != null && !staffId.equals(item.getId())) {
                                                    return;
                                                }

                                                if (TextUtils.isEmpty(path)) {
                                                    detail.setVisibility(View.GONE);
                                                } else {
                                                    detail.setText(path);
                                                    detail.setVisibility(View.VISIBLE);
                                                }
                                            }

                                            @Override
                                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                                // Nothing is cached on failure, so the next bind of
                                                // this item retries the lookup.
                                                if (staffId != null && !staffId.equals(item.getId())) {
                                                    return;
                                                }
                                                detail.setVisibility(View.GONE);
                                            }
                                        });
                            } else {
                                path = OrganizationHelper.getStaffMainPath(staffInfo.getMain_org());
                                pathMap.put(item.getId(), path);

                                //这里加if判断，为了防止文字错乱（不是同一个信息的文字）
                                if (staffId != null && !staffId.equals(item.getId())) {
                                    return;
                                }

                                if (TextUtils.isEmpty(path)) {
                                    detail.setVisibility(View.GONE);
                                } else {
                                    detail.setText(path);
                                    detail.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }

            // Both branches set the alpha and clickability, so a recycled view never keeps the
            // state from its previous item. 128 out of 255 and 0.5 both give half opacity.
            if (isHalfGrey()) {
                portrait.setImageAlpha(128);
                title.setAlpha(0.5f);
                itemView.setClickable(false);
                itemView.setEnabled(false);
            } else {
                portrait.setImageAlpha(255);
                title.setAlpha(1f);
                itemView.setClickable(true);
                itemView.setEnabled(true);
            }
        }
    }

}
