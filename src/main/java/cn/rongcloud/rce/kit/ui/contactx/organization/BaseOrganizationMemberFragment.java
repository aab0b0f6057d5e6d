/*
 * Shows an organization's direct members as a drill-down list, with a breadcrumb bar of the nodes
 * opened so far. The views are built when the view is created, which starts a fetch of the initial
 * organization to find the root breadcrumb. Every later navigation (tapping a department or
 * sub-company, tapping a breadcrumb, going back) edits organizationPathNodes and calls
 * showCurrentOrganizationMembers. That method makes the last node current and fetches its members
 * in two chained HTTP calls. Results come back on OkHttp worker threads and are handed to the UI
 * thread through the two Handlers. Subclasses supply the member adapter and may override the load
 * hooks.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.GZQBaseOrgMemberInfo;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.rce.kit.ui.searchx.common.OnBackPressedListener;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.HorizontalListView;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for department and sub-company rows, the back-press handler and the
 * action bar title provider for its host.
 */
public abstract class BaseOrganizationMemberFragment extends Fragment
        implements OnOrganizationItemClickListener, OnSubCompanyItemClickListener,OnBackPressedListener, ActionBarTitleProvider {

    /**
     * Argument key for the organization id the fragment opens on; it is read into
     * currentOrganizationId in onCreate.
     */
    public static final String INITIAL_ORGANIZATION_ID = "departId";
    /**
     * Argument key that decides whether a back press pops one breadcrumb level; when the argument
     * is absent, getBoolean yields false.
     */
    public static final String SHOW_PARENT_ON_BACK_PRESSED = "showParentOnBackPressed";

    private static final String TAG = OrganizationMemberAdapter.class.getSimpleName();

    protected BaseOrganizationMemberAdapter organizationMemberAdapter;
    private OrganizationPathAdapter organizationPathAdapter;
    /**
     * Breadcrumb stack; the last element is always the organization being shown, and index 0 is
     * the root added by loadOrganizationPathInfo.
     */
    protected List<OrganizationPathNode> organizationPathNodes;
    /**
     * Holds the initial id from the arguments until the first path node exists; after that it is
     * overwritten with the id of the last path node on every show.
     */
    protected String currentOrganizationId;
    /**
     * Filled only by infoCallback in showCurrentOrganizationMembers, so it stays null until the
     * first getOrganizationInfo succeeds.
     */
    protected OrganizationMemberInfo currentOrganizationMemberInfo;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll positions keyed by organization id, saved just before drilling deeper and consumed
     * once when that organization is shown again.
     */
    private Map<String, Integer> lastVisibleItemPositions = new HashMap<>();
    protected boolean showParentOnBackPressed = true;
    private HorizontalListView horizontalListView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the initial id stays null and
        // showParentOnBackPressed keeps its default of true.
        Bundle arguments = getArguments();
        if (arguments != null) {
            currentOrganizationId = arguments.getString(INITIAL_ORGANIZATION_ID);
            showParentOnBackPressed = arguments.getBoolean(SHOW_PARENT_ON_BACK_PRESSED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contactx_organization_member_fragment, container, false);
        // The watermark is applied to the root view before initBaseView, which starts the first
        // network load.
        setWaterMark(view);
        initBaseView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        membersHandler.removeCallbacksAndMessages(null);
        initialDataHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Called once from initBaseView; the returned adapter must accept the BaseOrgMemberInfo lists
     * produced by onLoadCurrentOrganizationMembers.
     */
    protected abstract BaseOrganizationMemberAdapter onResolveAdapter();

    @Override
    public void onDepartItemClick(String departId, String departName) {
        // An equal node already on the path (by OrganizationPathNode's equality) makes the tap a
        // no-op, so the same level is not pushed twice.
        OrganizationPathNode newNode = new OrganizationPathNode(departId, departName);
        if (!organizationPathNodes.contains(newNode)) {
            // The position is stored under the id being left, before the push changes
            // currentOrganizationId. Example: at root R scrolled to row 7, tapping D stores {R:7};
            // when the user later returns to R, row 7 is restored.
            lastVisibleItemPositions.put(currentOrganizationId, layoutManager.findFirstVisibleItemPosition());
            organizationPathNodes.add(newNode);
            showCurrentOrganizationMembers();
        }
    }

    @Override
    public void onSubCompanyItemClick(String companyId, String companyName) {
        OrganizationPathNode newNode = new OrganizationPathNode(companyId, companyName);
        if (!organizationPathNodes.contains(newNode)) {
            lastVisibleItemPositions.put(currentOrganizationId, layoutManager.findFirstVisibleItemPosition());
            organizationPathNodes.add(new OrganizationPathNode(companyId, companyName));
            showCurrentOrganizationMembers();
        }
    }

    private int membersRequestSeq;

    /**
     * Created on the fragment's (main) thread, so handleMessage runs there; it carries the member
     * list built in the worker-thread HTTP callback to the adapter.
     */
    private Handler membersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getView() == null || msg.arg1 != membersRequestSeq) {
                return;
            }
            List<BaseOrgMemberInfo> memberInfos = (List<BaseOrgMemberInfo>) msg.obj;
            onLoadCurrentOrganizationMembers(memberInfos);
        }
    };

    /**
     * Also bound to the main thread; it is signalled once the root path node has been added, and
     * then starts the first member load.
     */
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getView() == null) {
                return;
            }
            showInitialData();
        }
    };

    @Override
    public boolean onBackClick() {

        return false;
    }

    @Override
    public boolean onBackPressed() {
        // When the argument turned popping off, false lets the host handle back normally.
        if (showParentOnBackPressed) {
            return showParentOrganizationMember();
        }
        return false;
    }

    /**
     * Pops the last breadcrumb but never the root: with [R, D] it drops D and reloads R and
     * returns true; with [R] it returns false so the caller can close the screen.
     */
    public boolean showParentOrganizationMember() {
        if (organizationPathNodes.size() > 1) {
            organizationPathNodes.remove(organizationPathNodes.size() - 1);
            showCurrentOrganizationMembers();
            return true;
        }
        return false;
    }

    protected void initBaseView(View rootView) {
        horizontalListView = (HorizontalListView) rootView.findViewById(R.id.horizontalListView);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // layoutManager is kept in a field because the click handlers and
        // onLoadCurrentOrganizationMembers read and set its scroll position.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        organizationMemberAdapter = onResolveAdapter();
        recyclerView.setAdapter(organizationMemberAdapter);

        organizationPathAdapter = new OrganizationPathAdapter();
        horizontalListView.setAdapter(organizationPathAdapter);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Truncates the path to the tapped crumb. Example: path [A, B, C], tapping
                // position 0 clears indices 1 to 2, leaving [A], and A is reloaded.
                organizationPathNodes.subList(position + 1, organizationPathNodes.size()).clear();
                showCurrentOrganizationMembers();
            }
        });
        // The list is created before loadOrganizationPathInfo, whose callback appends to it; the
        // click listeners also rely on it being non-null.
        organizationPathNodes = new ArrayList<>();
        loadOrganizationPathInfo();
    }

    protected void setWaterMark(View rootView) {
        // Only applies a background when the water-mark feature flag is on; otherwise the layout's
        // own background stays.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            WaterMark waterMark = new WaterMark.Builder(getActivity()).build();
            rootView.setBackground(waterMark.getBitmapDrawable());
        }
    }

    /**
     * Resolves the root breadcrumb for the initial id. It GETs that organization's members, takes
     * the first entry's path and pushes the path's last element as the first node. It then signals
     * initialDataHandler. If the response fails, has an empty list or has no path, nothing is
     * pushed and no members are loaded.
     */
    protected void loadOrganizationPathInfo() {
        // Stores the id under "currentOrgIdTemp" in shared preferences before the request;
        // showCurrentOrganizationMembers rewrites it on every navigation.
        SPUtils.put(RceApp.getContext(), "currentOrgIdTemp", currentOrganizationId);
        final String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        OkHttpClient mOkHttpClient = new OkHttpClient();

        String cookie = CacheTask.getInstance().getCookie();
        Request.Builder builder = new Request.Builder()
                .url(RceApp.config.getAppServer() + "/organization/" + currentOrganizationId + "/members")
                .addHeader("Cookie", cookie)
                .get().tag(getActivity());
        okhttp3.Request request = builder.build();

        // Uses a 5000 ms read timeout; the callbacks run on an OkHttp worker thread, not the UI
        // thread.
        Utils.createOkHttpBuilder(mOkHttpClient).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.i("lfq", "onFailure");
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();

                    JSONObject jsonObject = null;
                    String codeStr = null;
                    String result = null;
                    String dataJson = null;
                    Gson mGson;
                    try {
                        jsonObject = new JSONObject(body);
                        codeStr = jsonObject.get("code").toString().trim();
                        // The "result" value is itself parsed as a JSON object, and its "data"
                        // field holds the member array that Gson turns into OrganizationMemberInfo
                        // objects.
                        result = jsonObject.get("result").toString().trim();
                        dataJson = new JSONObject(result).get("data").toString().trim();
                        List<OrganizationMemberInfo> memberInfos = null;

                        mGson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<List<OrganizationMemberInfo>>() {
                        }.getType();
                        memberInfos = mGson.fromJson(dataJson, type);
                        int ss123 = memberInfos.size();
                        // An empty list returns before any node is added or any handler message is
                        // sent, so the list stays blank.
                        if (memberInfos.size() <= 0) {
                            return;
                        }
                        OrganizationMemberInfo organizationMemberInfo = memberInfos.get(0);
                        if (organizationMemberInfo != null) {
                            List<OrganizationPathInfo> paths = organizationMemberInfo.getPath();

                            if (paths == null || paths.isEmpty()) {
                                return;
                            }
                            // The root node is the last entry of the first member's path, not the
                            // member itself.
                            OrganizationPathNode newNode = new OrganizationPathNode(paths.get(paths.size() - 1).getId(), paths.get(paths.size() - 1).getName());
                            boolean findAdd = false;
                            organizationPathNodes.add(newNode);
                            OrganizationPathNode newNode2 = new OrganizationPathNode(organizationMemberInfo.getId(), organizationMemberInfo.getName());
                            if (organizationMemberInfo.getType() == OrganizationType.DEPARTMENT || organizationMemberInfo.getType() ==
                                    OrganizationType.NORMAL_COMPANY || organizationMemberInfo.getType() == OrganizationType.INDEPENDENT_COMPANY) {
                                if (organizationPathNodes.contains(newNode2)) {
                                    findAdd = true;
                                }
                            }

                            findAdd = (organizationMemberInfo.getType() == OrganizationType.INDEPENDENT_COMPANY);
                            // Sent after the node is added, so showCurrentOrganizationMembers on
                            // the main thread finds a non-empty path and takes its id.
                            Message message = initialDataHandler.obtainMessage();
                            initialDataHandler.sendMessage(message);
                        }

                    } catch (JSONException mE) {
                        mE.printStackTrace();
                    }
                } else {
                    // the body can only be read once
                    String errorBody = response.body().string();
                    Log.i("lfq", response.message() + " error : body " + errorBody);
                }
            }
        });
    }

    /**
     * Hook run on the main thread after the root node is known; subclasses may override it to
     * change the first load.
     */
    protected void showInitialData() {
        showCurrentOrganizationMembers();
    }

    /**
     * Runs on the main thread via membersHandler. It replaces the adapter data and refreshes, then
     * restores the scroll position saved for this organization.
     */
    protected void onLoadCurrentOrganizationMembers(List<BaseOrgMemberInfo> staffMemberInfos) {
        organizationMemberAdapter.setOrganizationMemberInfos(staffMemberInfos);
        organizationMemberAdapter.notifyDataSetChanged();
        // remove() makes each saved position single-use; an organization entered for the first
        // time has no entry and scrolls to 0.
        Integer lastVisibleItemPosition = lastVisibleItemPositions.remove(currentOrganizationId);
        layoutManager.scrollToPositionWithOffset(lastVisibleItemPosition == null ? 0 : lastVisibleItemPosition, 0);

    }


    /**
     * Loads the organization at the top of the path. It first GETs /departments/{id} to read
     * "vchar_p3", then GETs /organization/{id}/members filtered by that value, maps the result and
     * posts it to membersHandler. The breadcrumb bar and the OrganizationTask lookups run at once,
     * without waiting for either request.
     */
    protected void showCurrentOrganizationMembers() {
        if (organizationPathNodes.size() > 0) {
            // An empty path (before the root is known) keeps the id from the arguments.
            currentOrganizationId = organizationPathNodes.get(organizationPathNodes.size() - 1).getId();
        }
        final String organizationId = currentOrganizationId;
        final int requestSeq = ++membersRequestSeq;
        final String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        String cookie = CacheTask.getInstance().getCookie();
        SPUtils.put(RceApp.getContext(), "currentOrgIdTemp", currentOrganizationId);
        Request.Builder builder = new Request.Builder()
                .url(RceApp.config.getAppServer() + "/departments/" + currentOrganizationId)
                .addHeader("Cookie", cookie)
                .get().tag(getActivity());
        okhttp3.Request request = builder.build();
        Utils.createOkHttpBuilder(mOkHttpClient).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.i("lfq", "onFailure");
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();

                    JSONObject jsonObject = null;
                    String codeStr = null;
                    String result = null;
                    String vcharP3 = null;
                    try {
                        jsonObject = new JSONObject(body);
                        codeStr = jsonObject.get("code").toString().trim();
                        result = jsonObject.get("result").toString().trim();
                        // Reads "vchar_p3" from the nested result object; its value sets orgType
                        // here and is also sent back unchanged as a query parameter in the members
                        // request.
                        vcharP3 = new JSONObject(result).get("vchar_p3").toString().trim();
                        RceLog.e("vchar_p3", vcharP3);
                        // orgType is "1" when vchar_p3 is "1" (case-insensitive), otherwise
                        // "0,1,3"; the members URL always adds state=0.
                        String orgType = "0,1,3";
                        if (vcharP3.equalsIgnoreCase("1")) {
                            orgType = "1";
                        }
                        final String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
                        OkHttpClient mOkHttpClient = new OkHttpClient();

                        String cookie = CacheTask.getInstance().getCookie();
                        // The second request is built inside the first callback, so it runs on the
                        // worker thread and only after the department lookup succeeds.
                        Request.Builder builder = new Request.Builder()
                                .url(RceApp.config.getAppServer() + "/organization/" + organizationId + "/members?orgtype=" + orgType + "&state=0&vchar_p3=" + vcharP3)
                                .addHeader("Cookie", cookie)
                                .get().tag(getActivity());
                        okhttp3.Request request = builder.build();

                        Utils.createOkHttpBuilder(mOkHttpClient).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                                Log.i("lfq", "onFailure");
                            }

                            @Override
                            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String body = response.body().string();
                                    JSONObject jsonObject = null;
                                    String codeStr = null;
                                    String result = null;
                                    String dataJson = null;

                                    Gson mGson;
                                    try {
                                        jsonObject = new JSONObject(body);
                                        codeStr = jsonObject.get("code").toString().trim();
                                        result = jsonObject.get("result").toString().trim();
                                        dataJson = new JSONObject(result).get("data").toString().trim();
                                        List<GZQBaseOrgMemberInfo> orgMembers = null;

                                        mGson = new Gson();
                                        java.lang.reflect.Type type = new TypeToken<List<GZQBaseOrgMemberInfo>>() {
                                        }.getType();
                                        orgMembers = mGson.fromJson(dataJson, type);
                                        List<BaseOrgMemberInfo> baseOrgMemberInfos = new ArrayList<>();
                                        List<String> staffIds = new ArrayList<>();
                                        // Copies each entry's id, parentId and the numeric value
                                        // of its type into a plain BaseOrgMemberInfo, keeping
                                        // server order.
                                        for (GZQBaseOrgMemberInfo base : orgMembers) {
                                            BaseOrgMemberInfo baseOrg = new BaseOrgMemberInfo(base.getParentId());
                                            baseOrg.setId(base.getId());
                                            baseOrg.setParentId(base.getParentId());
                                            baseOrg.setType(base.getType().getValue());
                                            baseOrgMemberInfos.add(baseOrg);
                                            // Ids whose type value is 0 are collected for the
                                            // batch staff lookup below; entries of other types are
                                            // only shown, not looked up.
                                            if (base.getType().getValue() == OrganizationType.STAFF.getValue()) {
                                                staffIds.add(baseOrg.getId());

                                            }
                                        }

                                        // This batch request is not awaited: the member list is
                                        // posted below whether or not it succeeds, and its result
                                        // is only passed to Utils.obtoJsonStr.
                                        UserTask.getInstance().getBatchStaffInfoFromServer(staffIds, new cn.rongcloud.rce.lib.Callback<List<StaffInfo>>() {
                                            @Override
                                            public void onSuccess(List<StaffInfo> data) {
                                                Utils.obtoJsonStr(data);
                                            }

                                            @Override
                                            public void onFail(RceErrorCode errorCode) {

                                            }
                                        });

                                        // Hands the mapped list to the main thread; a JSON error
                                        // posts an empty list instead.
                                        Message message = membersHandler.obtainMessage();
                                        message.obj = baseOrgMemberInfos;
                                        message.arg1 = requestSeq;
                                        membersHandler.sendMessage(message);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Message message = membersHandler.obtainMessage();
                                        message.obj = new ArrayList<BaseOrgMemberInfo>();
                                        message.arg1 = requestSeq;
                                        membersHandler.sendMessage(message);
                                    }
                                } else {
                                    // the body can only be read once
                                    String errorBody = response.body().string();
                                    Log.i("lfq", response.message() + " error : body " + errorBody);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // the body can only be read once
                    String errorBody = response.body().string();
                    Log.i("lfq", response.message() + " error : body " + errorBody);
                }
            }
        });

        // The breadcrumb bar is refreshed right away, so it shows the new path before the member
        // list arrives.
        organizationPathAdapter.setOrganizationNames(organizationPathNodes);
        organizationPathAdapter.notifyDataSetChanged();
        SimpleResultCallback<List<BaseOrgMemberInfo>> callback = new SimpleResultCallback<List<BaseOrgMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<BaseOrgMemberInfo> staffMemberInfos) {
                if (!isAdded() || getActivity().isFinishing()) {

                }

            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                RceLog.e(TAG, "Getting department info was failed with error code: " + errorCode);
                super.onFailOnUiThread(errorCode);
            }
        };
        // On success it keeps the organization info for subclasses, then requests the
        // organization's direct members with callback; the lookups are chained so the members
        // request uses the same id.
        SimpleResultCallback<OrganizationMemberInfo> infoCallback = new SimpleResultCallback<OrganizationMemberInfo>() {
            @Override
            public void onSuccessOnUiThread(OrganizationMemberInfo result) {
                currentOrganizationMemberInfo = result;
                OrganizationTask.getInstance().getBasicDirectOrgMembers(currentOrganizationId, callback);
            }
        };
        OrganizationTask.getInstance().getOrganizationInfo(currentOrganizationId, infoCallback);
    }




    /**
     * Reads the organization info through OrganizationTask's synchronous getOrganizationInfo for
     * the current id.
     */
    @Override
    public String getTitle() {
        OrganizationMemberInfo organizationMemberInfo = OrganizationTask.getInstance().getOrganizationInfo(currentOrganizationId);
        // Title is the first path element's name (the top of the hierarchy) unless the path is
        // empty or the company type is INDEPENDENT, in which case the organization's own name is
        // used.
        if (!organizationMemberInfo.getPath().isEmpty() && organizationMemberInfo.getCompanyType() != CompanyType.INDEPENDENT) {
            return organizationMemberInfo.getPath().get(0).getName();
        } else {
            return organizationMemberInfo.getName();
        }
    }



}
