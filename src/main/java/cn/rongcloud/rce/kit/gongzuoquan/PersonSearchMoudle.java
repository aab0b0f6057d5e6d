/*
 * Searches staff for the current organization and feeds results to the shared search manager, then
 * renders, binds and handles clicks on those result rows. A search first makes sure the
 * file-transfer robot's user info is available, then starts a local count query and an HTTP page
 * request that run at the same time. HTTP callbacks run off the UI thread, so results travel
 * through a Handler message to searchManager.onModuleSearchComplete. Paging state (pageOffset,
 * pageSize) and the running total live in the base module and are moved by
 * changeOffset/resetOffset. The row holder caches department paths per staff id in pathMap across
 * bindings.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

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

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contact.OrganizationHelper;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.SearchManager;
import cn.rongcloud.rce.kit.ui.searchx.modules.SimpleSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.FootViewHolder;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.rong.common.RLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 员工搜索
 */
public class PersonSearchMoudle extends SimpleSearchModule<SearchStaffInfo> {

    private static final String TAG = "StaffSearchModule";

    /**
     * Created without an explicit Looper, so it delivers to the looper of the thread that
     * constructs this module; postSearchResult sends here from OkHttp worker threads to hand
     * results back to that thread.
     */
    private Handler searchResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Unchecked cast; postSearchResult is the only sender and always puts a
            // List<SearchStaffInfo> in obj, with the keyword in the data Bundle.
            List<SearchStaffInfo> finalStaffList = (List<SearchStaffInfo>) msg.obj;
            String keyword = msg.getData().getString("keyword");
            searchManager.onModuleSearchComplete(PersonSearchMoudle.this, keyword, finalStaffList);
        }
    };
    //key是员工id，value是员工所在部门的path
    private Map<String, String> pathMap = new HashMap<>();
    private Context mContext;

    @Override
    public int getPriority() {
        return 1000;
    }

    /**
     * Read once when the module is constructed; compared against result ids to treat the
     * file-transfer robot specially in search, clicks and portraits.
     */
    protected String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();

    @Override
    public void search(String keyword) {
        // The search runs in every case: immediately when the robot is already in the local
        // database, otherwise after the server lookup finishes, whether it succeeds or fails.
        UserBasicInfo robotUserInfoFromDb = UserTask.getInstance().getRobotUserInfoFromDb(fileTransferRobotId);
        if (robotUserInfoFromDb != null){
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

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        // Kept so HTTP requests can be tagged with it in doSearch.
        this.mContext = context;
    }

    /**
     * Returns false here; when an override returns true, StaffViewHolder.update dims rows and
     * makes them non-clickable.
     */
    protected boolean isHalfGrey() {
        return false;
    }

    private void doSearch(final String keyword, final int limit, int offset) {
       // Stored so getSearchWord returns the keyword of the most recent search.
       this.searchKeyWord = keyword;
        // The total count comes from a local database search over staff plus the robot, while the
        // listed rows come from the server below, so the two are filled by separate sources and at
        // separate times.
        UserTask.getInstance().searchALLStaffAndFileRobotFromDb(keyword,fileTransferRobotId, new cn.rongcloud.rce.lib.Callback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                // This field is what getTotalSearchResultCount returns; on failure it keeps its
                // previous value and the error is only logged.
                totalSearchResultCount = new Integer(integer);
                RLog.i(TAG, "totalSearchResultCount = " + totalSearchResultCount);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RLog.i(TAG, "errorCode = " + errorCode);
            }
        });

        //远程查询员工
        String orgId = (String) SPUtils.get(RceApp.getContext(), "currentOrgIdTemp", "");

        // Takes the organization id from stored preferences; the staff list is requested for that
        // organization only.
        final OkHttpClient client = new OkHttpClient();
        String cookie = CacheTask.getInstance().getCookie();
        // Builds a paged GET. For example, keyword "li zhang" with limit 20 and offset 40 gives
        // keyword=li%20zhang&limit=20&offset=40 after Uri.encode; the name, mobile and staff_no
        // scopes are sent with every request.
        String serverUrl = RceApp.config.getAppServer() + "/organization/" + orgId + "/all_members_two?type=staff&scope=name,mobile,staff_no&keyword=" + Uri.encode(keyword) + "&limit=" + limit + "&offset=" + offset;

        // The session cookie from CacheTask is attached, and the request is tagged with the
        // context given in onInit.
        Request request = new Request.Builder()
                .url(serverUrl)
                .addHeader("Cookie", cookie)
                .get()
                .tag(mContext)
                .build();

        // The read timeout is 5000 ms. On timeout or network error, an empty result is posted
        // for this keyword.
        Call call = Utils.createOkHttpBuilder(client).readTimeout(5000,
                TimeUnit.MILLISECONDS).build().newCall(request);
        // Asynchronous; every outcome of this outer call (network failure, non-success status,
        // malformed JSON, parsed list) ends in exactly one postSearchResult for this keyword.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("lfq", "onFailure");
                postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status is logged with its body and reported as an empty list rather
                // than an error.
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        JSONObject json = new JSONObject(body);
                        String code = json.get("code").toString().trim();
                        String result = json.get("result").toString().trim();
                        // The response is expected in the form {"code":..,"result":{"data":[..]}}.
                        // A missing key throws JSONException, which is caught below, so an empty
                        // result is posted.
                        String data = new JSONObject(result).get("data").toString().trim();

                        Gson gson = new Gson();
                        // Gson maps each element of the data array onto GZQsearchStaffInfo by
                        // field name.
                        List<GZQsearchStaffInfo> gzQsearchStaffInfos = gson.fromJson(data, new TypeToken<List<GZQsearchStaffInfo>>() {
                        }.getType());
                        int size = gzQsearchStaffInfos.size();

                        // 远程查询员工所在部门
                        MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
                        String departmentCookie = CacheTask.getInstance().getCookie();
                        OkHttpClient departmentClient = new OkHttpClient();
                        Map<String, Object> departmentMap = new HashMap<>();
                        SearchStaffInfo searchStaffInfo;
                        //获取GZQsearchStaffInfo的id存在List中
                        List<String> idList = new ArrayList<>();
                        for (GZQsearchStaffInfo staffInfo : gzQsearchStaffInfos) {
                            searchStaffInfo = new SearchStaffInfo();
                            idList.add(staffInfo.getId());
                        }
                        // The collected ids are serialized as a JSON object, e.g.
                        // {"ids":["u1","u2"]}, and POSTed to the sameDepart endpoint with the same
                        // cookie and a 5000 ms read timeout.
                        departmentMap.put("ids", idList);
                        final RequestBody departmentBody = RequestBody.create(JSON_MEDIA_TYPE, gson.toJson(departmentMap));

                        Request departmentRequest = new Request.Builder()
                                .url(RceApp.config.getAppServer() + "/departments/sameDepart")
                                .addHeader("Cookie", departmentCookie)
                                .post(departmentBody)
                                .tag(mContext)
                                .build();

                        Call departmentCall = Utils.createOkHttpBuilder(departmentClient).readTimeout(5000,
                                TimeUnit.MILLISECONDS).build().newCall(departmentRequest);
                        departmentCall.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.i("lfq", "onFailure");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String body = response.body().string();
                                    try {
                                        JSONObject json = new JSONObject(body);
                                        String code = json.get("code").toString().trim();
                                        String result = json.get("result").toString().trim();
                                        String data = new JSONObject(result).get("data").toString().trim();

                                        Gson gson = new Gson();
                                        List<String> sameDepartIds = gson.fromJson(data, new TypeToken<List<String>>() {
                                        }.getType());
                                        sameDepartIds.size();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    final String bodyString = response.body().string();
                                    Log.i("lfq", response.message() + " error : body " + bodyString);
                                }
                            }
                        });

                        // Converts each server record to the SearchStaffInfo used by the rows; the
                        // department name field receives the parent id as given, while the visible
                        // department path is fetched separately in StaffViewHolder.
                        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
                        for (GZQsearchStaffInfo staffInfo : gzQsearchStaffInfos) {
                            searchStaffInfo = new SearchStaffInfo();
                            searchStaffInfo.setAlias(staffInfo.getAlias());
                            searchStaffInfo.setName(staffInfo.getName());
                            searchStaffInfo.setId(staffInfo.getId());
                            searchStaffInfo.setDepartName(staffInfo.getParent_id());
                            searchStaffInfo.setDuty(staffInfo.getDuty_name());
                            searchStaffInfo.setPhoneNumber(staffInfo.getMobile());
                            searchStaffInfo.setPortraitUrl(staffInfo.getPortrait_url());
                            searchStaffInfos.add(searchStaffInfo);

                        }

                        // Posted right after the department request is queued, without waiting for
                        // that second call.
                        postSearchResult(keyword, searchStaffInfos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                    }
                } else {
                    final String bodyString = response.body().string();
                    Log.i("lfq", response.message() + " error : body " + bodyString);
                    postSearchResult(keyword, new ArrayList<SearchStaffInfo>());
                }
            }
        });

    }

    /**
     * Packs the list into obj and the keyword into a Bundle so handleMessage can report both to
     * the search manager on the handler's thread.
     */
    private void postSearchResult(String keyword, List<SearchStaffInfo> searchStaffInfos) {
        Message msg = searchResultHandler.obtainMessage();
        msg.obj = searchStaffInfos;
        Bundle bundle = new Bundle();
        bundle.putString("keyword", keyword);
        msg.setData(bundle);    //mes利用Bundle传递数据
        searchResultHandler.sendMessage(msg);
    }

    @Override
    public int getItemViewType(SearchStaffInfo result, int position) {
        // Position 0 and any position other than 1 use the staff row layout; only position 1 maps
        // to the footer layout.
        int type = R.layout.rce_searchx_fragment_staff_result_item;
        if (position == 0) {
            type = R.layout.rce_searchx_fragment_staff_result_item;
        } else if (position == 1) {
            type = R.layout.rce_searchx_item_footview;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List<SearchStaffInfo> resultData) {
        RecyclerView.ViewHolder viewHolder = null;
        // The layout id doubles as the view type; any other type returns null.
        if (viewType == R.layout.rce_searchx_fragment_staff_result_item) {
            viewHolder = new StaffViewHolder(itemView);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            viewHolder = new FootViewHolder(itemView, resultData);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchStaffInfo result, boolean hasMore) {
        // The footer only receives hasMore; every other holder is treated as a staff row and bound
        // to its result.
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(hasMore);
        } else {
            ((BaseResultItemViewHolder<SearchStaffInfo>) holder).update(result);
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


    protected SearchStaffInfo searchStaffInfo;

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo result) {
        // A registered result listener takes precedence, and no detail screen opens in that case.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(result);
        } else {
            //判断是否是文件助手的机器人
            if (result.getId().equals(fileTransferRobotId)) {

                Intent intent = new Intent(context, RobotDetailActivity.class);
                intent.putExtra(Const.USER_ID, fileTransferRobotId);
                context.startActivity(intent);
            }else{
                Intent intent = new Intent(context, UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, result.getId());
                context.startActivity(intent);
            }

        }
    }

    @Override
    public int getTotalSearchResultCount(List<SearchStaffInfo> results) {
        return totalSearchResultCount;
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public int getItemCount(List<SearchStaffInfo> results) {
        // One extra row is counted for the footer; a null list counts as zero rows, so no footer
        // either.
        if (results != null) {
            return results.size() + 1;
        } else {
            return 0;
        }
    }

    @Override
    public void changeOffset() {
        // Advances one page; for example, with a pageSize of 20, successive calls give offsets 20,
        // 40, 60 for the next doSearch.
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
     * Reused by the RecyclerView across results, so asynchronous path callbacks check the holder's
     * current id before touching views.
     */
    private class StaffViewHolder extends BaseResultItemViewHolder<SearchStaffInfo> {
        private Context context;
        private String id;

        public StaffViewHolder(View itemView) {
            super(itemView, true);
            this.context = itemView.getContext();
        }

        @Override
        public void update(final SearchStaffInfo result) {
            // Also overwrites the module-level searchStaffInfo field, which therefore holds the
            // most recently bound result.
            searchStaffInfo = result;
            id = result.getId();

            // Without a portrait URL, the robot shows a fixed drawable and anyone else gets an
            // avatar built from id and name; with a URL, that image is loaded with the default
            // portrait as placeholder.
            if (TextUtils.isEmpty(result.getPortraitUrl())) {
                if (fileTransferRobotId != null && fileTransferRobotId.equals(result.getId())){
                    portrait.setImageResource(R.drawable.common_file_robot);
                } else {
                    portrait.setAvatar(result.getId(), result.getName(),
                            R.drawable.rc_default_portrait);
                }
            } else {
                portrait.setAvatar(result.getPortraitUrl(), R.drawable.rc_default_portrait);
            }

            String title;
            int matchStart = 0;
            int matchEnd = 0;

            // A matching alias is shown alone with its own highlight range; otherwise the name is
            // shown, prefixed by "(alias)" when an alias exists.
            if (!TextUtils.isEmpty(result.getAlias()) && result.getAliasMatchStart() >= 0) {
                title = result.getAlias();
                matchStart = result.getAliasMatchStart();
                matchEnd = result.getAliasMatchEnd();
            } else {
                int prefixLen = 0;
                if (!TextUtils.isEmpty(result.getAlias())) {
                    title = "(" + result.getAlias() + ")" + result.getName();
                    // The highlight is shifted past the prefix: alias "Bob" and name "Robert Li"
                    // give "(Bob)Robert Li", prefixLen 5, so a name match of 0..3 becomes 5..8.
                    prefixLen = result.getAlias().length() + 2;
                } else {
                    title = result.getName();
                }

                matchStart = prefixLen + result.getNameMatchStart();
                matchEnd = prefixLen + result.getNameMatchEnd();
            }

            this.title.setTextAndStyle(title, matchStart, matchEnd);

            // A cached path is shown at once; otherwise the text is cleared, visibility is left as
            // it was, and the chief path is fetched.
            String path = pathMap.get(result.getId());
            String userId = result.getId();
            if (!TextUtils.isEmpty(path)) {
                detail.setText(path);
                detail.setVisibility(View.VISIBLE);
            } else {
                detail.setText("");
                OrganizationTask.getInstance().getOrganizationChiefPath(userId, OrganizationType.STAFF, new SimpleResultCallback<List<OrganizationPathInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<OrganizationPathInfo> pathList) {
                        String path = OrganizationHelper.getPathString(pathList);
                        // Cached before the staleness check, so a later binding of this id can
                        // still use the result even if this holder has moved on.
                        pathMap.put(result.getId(), path);
                        // The holder was rebound to another staff member while the request was
                        // pending, so its views must not be changed here.
                        if (id != null && !id.equals(result.getId())) {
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
                        if (id != null && !id.equals(result.getId())) {
                            return;
                        }
                        detail.setVisibility(View.GONE);
                    }
                });
            }

            // Alpha, clickability and enabled state are set in both branches because a recycled
            // holder keeps whatever the previous binding left.
            if (isHalfGrey()) {
                //50% of 255
                portrait.setImageAlpha(128);
                this.title.setAlpha(0.5f);
                itemView.setClickable(false);
                itemView.setEnabled(false);
            } else {
                portrait.setImageAlpha(255);
                this.title.setAlpha(1f);
                itemView.setClickable(true);
                itemView.setEnabled(true);
            }
        }


    }
}
