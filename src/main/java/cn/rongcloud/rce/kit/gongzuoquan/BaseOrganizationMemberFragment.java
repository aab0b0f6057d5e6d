/*
 * Shows the members of one organization unit in a list, with a breadcrumb of the units above it,
 * and lets the user open departments or sub-companies and step back up. After the views are built,
 * one HTTP request adds the last entry of the first returned record's path as the first breadcrumb
 * node, then triggers the first member load through initialDataHandler. Each load takes the last
 * breadcrumb node as the current unit and fetches its department record. A value from that record
 * filters the query for the unit's members, and the result returns to the UI thread through
 * membersHandler, tagged with a sequence number. The click, back and breadcrumb handlers change
 * the shared path, current id and saved scroll positions, then call showCurrentOrganizationMembers
 * again.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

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
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrganizationMemberAdapter;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberAdapter;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationPathAdapter;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationPathNode;
import cn.rongcloud.rce.kit.ui.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.rce.kit.ui.searchx.common.OnBackPressedListener;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.HorizontalListView;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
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
 * 组织成员列表-面包屑
 */
public abstract class BaseOrganizationMemberFragment extends Fragment implements OnOrganizationItemClickListener, OnSubCompanyItemClickListener, OnBackPressedListener, ActionBarTitleProvider {

    private static final String TAG = OrganizationMemberAdapter.class.getSimpleName();

    /**
     * Argument key for the unit shown first; currentOrganizationId holds it until the breadcrumb
     * gets its first node.
     */
    public static final String INITIAL_ORGANIZATION_ID = "departId";
    public static final String SHOW_PARENT_ON_BACK_PRESSED = "showParentOnBackPressed";


    private HorizontalListView horizontalListView;
    protected BaseOrganizationMemberAdapter organizationMemberAdapter;
    private OrganizationPathAdapter organizationPathAdapter;
    /**
     * First visible list position per unit id, stored when the user opens a child unit and taken
     * out once when that unit's members are shown again.
     */
    private Map<String, Integer> lastVisibleItemPositions = new HashMap<>();

    /**
     * Breadcrumb from the outermost shown unit to the current one; the last node decides
     * currentOrganizationId.
     */
    protected List<OrganizationPathNode> organizationPathNodes;
    protected LinearLayoutManager layoutManager;
    protected String currentOrganizationId;
    protected OrganizationMemberInfo currentOrganizationMemberInfo;
    protected boolean showParentOnBackPressed = true;

    /**
     * Incremented by each showCurrentOrganizationMembers call and carried in msg.arg1, so only the
     * newest load updates the list.
     */
    private int membersRequestSeq;

    /**
     * Created without a Looper, so it delivers on the thread that built the fragment, moving
     * network results off the OkHttp callback thread.
     */
    private Handler membersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理对应的消息
            super.handleMessage(msg);
            // Drops results once the view is gone, and stale ones: if the user opens unit A (seq
            // 1) then B (seq 2), a late reply for A has arg1 1 and is ignored.
            if (getView() == null || msg.arg1 != membersRequestSeq) {
                return;
            }
            List<BaseOrgMemberInfo> organizationMembersInfo = (List<BaseOrgMemberInfo>) msg.obj;
            onLoadCurrentOrganizationMembers(organizationMembersInfo);
        }
    };

    /**
     * Starts the first member load on the UI thread after the breadcrumb has been seeded; skipped
     * if the view no longer exists.
     */
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理对应的消息
            super.handleMessage(msg);
            if (getView() == null) {
                return;
            }
            showInitialData();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentOrganizationId = bundle.getString(INITIAL_ORGANIZATION_ID);
            // When arguments exist but lack this key, Bundle.getBoolean yields false, overriding
            // the field's default of true.
            showParentOnBackPressed = bundle.getBoolean(SHOW_PARENT_ON_BACK_PRESSED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contactx_organization_member_fragment, container, false);
        setWaterMark(view);
        // initBaseView also starts the first network request.
        initBaseView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears queued results so no handler runs for a destroyed view.
        membersHandler.removeCallbacksAndMessages(null);
        initialDataHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDepartItemClick(String departId, String departName) {
        OrganizationPathNode pathNode = new OrganizationPathNode(departId, departName);
        if (!organizationPathNodes.contains(pathNode)) {
            // Save where the parent list was scrolled so returning restores it; a node already in
            // the path is ignored, so tapping a unit twice does not duplicate it.
            lastVisibleItemPositions.put(currentOrganizationId, layoutManager.findFirstVisibleItemPosition());
            organizationPathNodes.add(pathNode);
            showCurrentOrganizationMembers();
        }
    }

    /**
     * Same flow as onDepartItemClick, for sub-companies.
     */
    @Override
    public void onSubCompanyItemClick(String companyId, String companyName) {
        OrganizationPathNode pathNode = new OrganizationPathNode(companyId, companyName);
        if (!organizationPathNodes.contains(pathNode)) {
            lastVisibleItemPositions.put(currentOrganizationId, layoutManager.findFirstVisibleItemPosition());
            organizationPathNodes.add(new OrganizationPathNode(companyId, companyName));
            showCurrentOrganizationMembers();
        }
    }

    @Override
    public boolean onBackPressed() {
        // True means the press was used to step up; false lets the host handle it.
        if (showParentOnBackPressed) {
            return showParentOrganizationMember();
        }
        return false;
    }

    public boolean showParentOrganizationMember() {
        // The first node is never removed: with [A, B, C] one press shows B, a second shows A, and
        // a third returns false.
        if (organizationPathNodes.size() > 1) {
            organizationPathNodes.remove(organizationPathNodes.size() - 1);
            showCurrentOrganizationMembers();
            return true;
        }
        return false;
    }

    protected void initBaseView(View root) {
        horizontalListView = (HorizontalListView) root.findViewById(R.id.horizontalListView);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The subclass supplies the adapter here, before any data has arrived.
        organizationMemberAdapter = onResolveAdapter();
        recyclerView.setAdapter(organizationMemberAdapter);

        organizationPathAdapter = new OrganizationPathAdapter();
        horizontalListView.setAdapter(organizationPathAdapter);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Tapping position p keeps nodes 0..p; with [A, B, C, D], tapping B (p=1) clears C
                // and D and reloads B.
                organizationPathNodes.subList(position + 1, organizationPathNodes.size()).clear();
                showCurrentOrganizationMembers();
            }
        });
        // Must exist before loadOrganizationPathInfo, whose callback appends to it.
        organizationPathNodes = new ArrayList<>();

        loadOrganizationPathInfo();
    }

    protected void setWaterMark(View view) {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            view.setBackground(new WaterMark.Builder(getActivity()).build().getBitmapDrawable());
        }
    }

    /**
     * Fetches the initial unit's members only to read the path of the first record. Network
     * failure, an error status, bad JSON, an empty data array or an empty path end here with no
     * node added and no member load.
     */
    protected void loadOrganizationPathInfo() {

        // 获取用户ID
        String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();

        /////////////////////////////////加载组织路径信息////////////////////////////////////////////////////
        OkHttpClient client = new OkHttpClient();
        // The session cookie goes with each request, and a 5 s read timeout is set on a builder
        // derived from the new client.
        final String cookie = CacheTask.getInstance().getCookie();

        final Request request = new Request.Builder()
                .url(RceApp.config.getAppServer()+"/organization/"+currentOrganizationId+"/members")
                        .addHeader("Cookie", cookie)
                .get()
                .tag(getActivity())
                .build();
        client = Utils.createOkHttpBuilder(client)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
        final Call call=client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("lfq", "onFailure");

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()){
                    String rpt = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(rpt);
                        String code = obj.get("code").toString().trim();
                        // result is turned to text and parsed again, so a nested object and a JSON
                        // string both work.
                        String result = obj.get("result").toString().trim();

                        JSONObject objRes = new JSONObject(result);
                        /////////////////加载信息/////////////

                        String rptOK = objRes.get("data").toString().trim();
                        List<OrganizationMemberInfo> list = new Gson().fromJson(rptOK,
                                new TypeToken<List<OrganizationMemberInfo>>() {}.getType());
                        int r = list.size();
                        // An empty data array leaves the breadcrumb unseeded.
                        if (r == 0) {
                            return;
                        }
                        OrganizationMemberInfo organizationMemberInfo = list.get(0);

                        if (organizationMemberInfo != null) {

                            List<OrganizationPathInfo> path = organizationMemberInfo.getPath();
                            if (path == null || path.isEmpty()){
                                return;
                            }
                            // The last path entry becomes the root node, not the returned record
                            // itself.
                            OrganizationPathNode pathOne = new OrganizationPathNode(path.get(path.size() - 1).getId(), path.get(path.size() - 1).getName());

                            organizationPathNodes.add(pathOne);

                            OrganizationPathNode pathNode = new OrganizationPathNode(organizationMemberInfo.getId(), organizationMemberInfo.getName());

                            if (organizationMemberInfo.getType() == OrganizationType.DEPARTMENT ||
                                    organizationMemberInfo.getType() == OrganizationType.NORMAL_COMPANY ||
                                    organizationMemberInfo.getType() == OrganizationType.INDEPENDENT_COMPANY) {
                                if (!organizationPathNodes.contains(pathNode)) {
                                }
                            }

                            if (organizationMemberInfo.getType() == OrganizationType.INDEPENDENT_COMPANY) {
                            }

                            // 发送消息到UI层去刷新显示
                            Message msg = initialDataHandler.obtainMessage();
                            // On the UI thread, showInitialData then loads the members of the node
                            // just added.
                            initialDataHandler.sendMessage(msg);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    String rpt = response.body().string();
                    Log.i("lfq", response.message()+" error : body " + rpt);
                }
            }

        });
    }

    /**
     * Protected hook for the first display; by default it runs a normal member load.
     */
    protected void showInitialData() {
        showCurrentOrganizationMembers();
    }

    /**
     * Runs on the UI thread through membersHandler. The saved position is removed, so it applies
     * only once, and a unit with none saved starts at the top.
     */
    protected void onLoadCurrentOrganizationMembers(List<BaseOrgMemberInfo> organizationMembers) {
        organizationMemberAdapter.setOrganizationMemberInfos(organizationMembers);
        organizationMemberAdapter.notifyDataSetChanged();

        // For example, the user scrolls to item 12 in X and opens Y; back in X, remove returns 12
        // and the list scrolls there.
        Integer lastFirstVisiblePosition = lastVisibleItemPositions.remove(currentOrganizationId);
        if (lastFirstVisiblePosition == null) {
            lastFirstVisiblePosition = 0;
        }
        layoutManager.scrollToPositionWithOffset(lastFirstVisiblePosition, 0);
    }

    /**
     * Chain: GET departments/{id}; its result.vchar_p3 chooses the orgtype filter for GET
     * organization/{id}/members; the converted list is posted with this call's sequence number.
     */
    protected void showCurrentOrganizationMembers() {

        // With an empty path the id from the arguments is kept.
        if (organizationPathNodes.size() > 0) {
            currentOrganizationId = organizationPathNodes.get(organizationPathNodes.size() - 1).getId();
        }
        final String organizationId = currentOrganizationId;
        // Captured so this call's replies can be told apart from those of later calls.
        final int requestSeq = ++membersRequestSeq;

        ////////////////////////////加载部门信息////////////////////////////////////////////////////////////
        // 获取用户ID
        String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        OkHttpClient client = new OkHttpClient();
        final String Cookie = CacheTask.getInstance().getCookie();
        final Request request = new Request.Builder()
                .url(RceApp.config.getAppServer()+"/departments/"+currentOrganizationId)
                .addHeader("Cookie", Cookie)
                .get()
                .tag(getActivity())
                .build();
        client = Utils.createOkHttpBuilder(client)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
        final Call call =client.newCall(request);
        call.enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("lfq", "onFailure");

            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()){

                                /////////////////加载信息/////////////
                    String rpt = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(rpt);
                        String code = obj.get("code").toString().trim();
                        String result = obj.get("result").toString().trim();

                        JSONObject objRes = new JSONObject(result);

                       final String vchar_p3 =  objRes.get("vchar_p3").toString().trim();

                       // A vchar_p3 of "1", in any case, selects orgtype 1, and any other value
                       // selects 0,1,3; the raw vchar_p3 is also sent.
                       final String orgTypeParam = vchar_p3.equalsIgnoreCase("1")?"1":"0,1,3";

                        // state is sent as 0 on every load.
                        String State = "0";
                        ////////////////////////////加载部门成员////////////////////////////////////////////////////////////
                        // 获取用户ID
                        String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
                        OkHttpClient client = new OkHttpClient();
                        final String Cookie = CacheTask.getInstance().getCookie();
                        // This request runs inside the department callback, so it uses the id
                        // captured when the department request was made.
                        final Request request = new Request.Builder()
                                .url(RceApp.config.getAppServer()+"/organization/"+organizationId+"/members"+"?orgtype="+orgTypeParam+"&state="+State+"&vchar_p3="+vchar_p3)
                                .addHeader("Cookie", Cookie)
                                .get()
                                .tag(getActivity())
                                .build();
                        client =Utils.createOkHttpBuilder(client)
                                .readTimeout(5000, TimeUnit.MILLISECONDS)
                                .build();
                        final Call membersCall =client.newCall(request);
                                membersCall.enqueue(new Callback() {

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.i("lfq", "onFailure");

                                    }
                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {

                                        if (response.isSuccessful()){


                                            String rpt = response.body().string();
                                            try {
                                                JSONObject obj = new JSONObject(rpt);
                                                String code = obj.get("code").toString().trim();
                                                String result = obj.get("result").toString().trim();

                                                JSONObject objRes = new JSONObject(result);

                                                String rptOK = objRes.get("data").toString().trim();
                                                List<GZQBaseOrgMemberInfo> list = new Gson().fromJson(rptOK,
                                                        new TypeToken<List<GZQBaseOrgMemberInfo>>() {}.getType());
                                                int r = list.size();

                                                List<BaseOrgMemberInfo> list_new = new ArrayList<BaseOrgMemberInfo>();
                                                // Only the id, parent id and numeric type are copied
                                                // into the BaseOrgMemberInfo entries that reach the
                                                // adapter.
                                                for (GZQBaseOrgMemberInfo mem : list){

                                                    BaseOrgMemberInfo m = new BaseOrgMemberInfo(mem.getParentId());
                                                    m.setId(mem.getId());
                                                    m.setParentId(mem.getParentId());
                                                    m.setType(mem.getType().getValue());

                                                    list_new.add(m);
                                                }
                                                // 发送消息到UI层去刷新显示
                                                Message msg = membersHandler.obtainMessage();
                                                msg.obj = list_new;
                                                msg.arg1 = requestSeq;
                                                membersHandler.sendMessage(msg);



                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // A members reply that cannot be parsed still posts
                                                // an empty list, clearing the list; network or HTTP
                                                // failures post nothing, so the old list stays.
                                                Message msg = membersHandler.obtainMessage();
                                                msg.obj = new ArrayList<BaseOrgMemberInfo>();
                                                msg.arg1 = requestSeq;
                                                membersHandler.sendMessage(msg);
                                            }




                                        }else{
                                            String rpt = response.body().string();
                                            Log.i("lfq", response.message()+" error : body " + rpt);
                                        }
                                    }

                                });



                    } catch (JSONException e) {
                        // If the department reply cannot be parsed, the members request is never
                        // sent.
                        e.printStackTrace();
                    }




                }else{
                    String rpt = response.body().string();
                    Log.i("lfq", response.message()+" error : body " + rpt);
                }
            }

        });


        // The breadcrumb shows the new path at once, before either reply arrives.
        organizationPathAdapter.setOrganizationNames(organizationPathNodes);
        organizationPathAdapter.notifyDataSetChanged();

        SimpleResultCallback<List<BaseOrgMemberInfo>> callback = new SimpleResultCallback<List<BaseOrgMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<BaseOrgMemberInfo> organizationMemberInfos) {
                if (isAdded() && !getActivity().isFinishing()) {
                    return;
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                RceLog.e(TAG, "Getting department info was failed with error code: " + errorCode);
                super.onFailOnUiThread(errorCode);
            }
        };

        // Stores the unit's SDK info in currentOrganizationMemberInfo, then requests direct
        // members with callback, which only logs failures and leaves the list to the HTTP chain.
        SimpleResultCallback<OrganizationMemberInfo> callback2 = new SimpleResultCallback<OrganizationMemberInfo>() {
            @Override
            public void onSuccessOnUiThread(OrganizationMemberInfo organizationMemberInfo) {
                currentOrganizationMemberInfo = organizationMemberInfo;
                OrganizationTask.getInstance().getBasicDirectOrgMembers(currentOrganizationId, callback);
            }
        };
        OrganizationTask.getInstance().getOrganizationInfo(currentOrganizationId, callback2);
    }

    @Override
    public String getTitle() {
        // Reads the unit from OrganizationTask synchronously. With a non-empty path and a company
        // type other than INDEPENDENT, the title is the first path entry's name; otherwise it is
        // the unit's own name.
        OrganizationMemberInfo organizationMemberInfo = OrganizationTask.getInstance().getOrganizationInfo(currentOrganizationId);
        if (!organizationMemberInfo.getPath().isEmpty() && organizationMemberInfo.getCompanyType() != CompanyType.INDEPENDENT) {
            return organizationMemberInfo.getPath().get(0).getName();
        }
        return organizationMemberInfo.getName();
    }

    @Override
    public boolean onBackClick() {
        // The action-bar back click is never consumed here.
        return false;
    }

    /**
     * Called from initBaseView on each view creation; onLoadCurrentOrganizationMembers fills the
     * adapter it returns.
     */
    protected abstract BaseOrganizationMemberAdapter onResolveAdapter();
}
