/*
 * Builds the rows of a contact portal list from locally cached organization data and from the app
 * server's "myorg" and "myfocus" endpoints, and serves them to a RecyclerView whose view holders
 * are created and bound by subclasses. setData and setFocusData each start with reset, add their
 * local rows at once, then enqueue an OkHttp request whose callback parses the JSON on a worker
 * thread and hands finished rows to the main thread through a Handler. A version counter bumped by
 * reset lets each callback tell whether the list was rebuilt while it waited. After the focus rows
 * are appended, a second message runs setOtherData to add the friend, group and starred-contact
 * rows at the end.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactDepartItemInfo;
import cn.rongcloud.rce.kit.gongzuoquan.GZQmyorgModel;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base RecyclerView adapter for the contact portal. All rows live in the flat list items, in
 * display order; the other lists hold references to the same wrappers so each section can be found
 * again. Rows from the OkHttp callbacks are appended on the main thread after the rows added by
 * the calling thread, and are dropped if a later reset has happened before the response arrives.
 */
public abstract class BaseContactAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    /**
     * The list the RecyclerView shows. getItemCount and getItemViewType read it, and reset,
     * setData, setOtherData and the response callbacks append to it.
     */
    protected List<ItemWrapper> items = new ArrayList<>();
    /**
     * Department rows built from the member path in setData. They are kept here for lookup and are
     * not added to items by this class.
     */
    protected List<ItemWrapper> contactDepartItemInfos = new ArrayList<>();
    /**
     * Starred-contact rows added by setOtherData, in the same order as in items. reset clears this
     * list.
     */
    protected List<ItemWrapper> starContacts = new ArrayList<>();

    /**
     * Organization rows from the "myorg" response. They are filled on the main thread together
     * with the same rows in items.
     */
    protected List<ItemWrapper> myorgs = new ArrayList<>();
    /**
     * Focus rows whose type code is "2". The next two lists hold the rows with codes "0" and "1",
     * filled when the "myfocus" response is applied.
     */
    protected List<ItemWrapper> myfocus_zuzhi = new ArrayList<>();
    protected List<ItemWrapper> myfocus_bumen = new ArrayList<>();
    protected List<ItemWrapper> myfocus_gongzuozu = new ArrayList<>();
    /**
     * When true, the group row is added by setOtherData, and the cloud header by setData when not
     * picking.
     */
    private boolean showMyGroupItem;
    /**
     * Generation counter bumped by every reset. A callback captures it before its request and
     * applies rows only if it is unchanged. For example, a setData call sees 1 and a later
     * setFocusData moves it to 2, so a late "myorg" response is dropped.
     */
    private int dataVersion;

    protected Context context;
    /**
     * Selects the checkable star-contact layout and the alternate focus-row layouts.
     */
    protected boolean enablePick;

    /**
     * Read once in the constructor from the feature config, so a later config change is not seen
     * by this adapter.
     */
    protected boolean isShowWaterMark;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the adapter. Any
     * message it receives only refreshes the whole list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //通知数据更新
            notifyDataSetChanged();
        }
    };

    /**
     * Receives the message queued after the focus rows are applied, and adds the friend, group and
     * star rows through setOtherData before refreshing.
     */
    private Handler handlerFocus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast requires msg.obj to be an ArrayList or null. A null list gives the star
            // header with no star rows.
            setOtherData((ArrayList) msg.obj);
            //通知数据更新
            notifyDataSetChanged();
            Log.i("basecontactadapter",
                    "————————————————————————————————————————————basecontactadapter-handlersucess" + new Date().toString());

        }
    };

    /**
     * The context is the fragment's activity, which is null if the fragment is not attached. Later
     * getString and Toast calls depend on it.
     */
    public BaseContactAdapter(Fragment fragment, boolean enablePick, boolean showMyGroupItem) {
        this.context = fragment.getActivity();
        this.enablePick = enablePick;
        this.showMyGroupItem = showMyGroupItem;
        isShowWaterMark=FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    /**
     * Appends without notifying, so the caller must call a notify method afterwards.
     */
    public void addItem(ItemWrapper item) {
        items.add(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is whatever ItemWrapper.getViewType returns for the row. Subclasses switch
        // on it in onCreateViewHolder.
        return items.get(position).getViewType();
    }

    /**
     * Empties the displayed list and the section lists, and bumps dataVersion so pending responses
     * are discarded. It then places the rows from init at the top, before anything the caller
     * adds.
     */
    public void reset() {
        items.clear();
        dataVersion++;
        contactDepartItemInfos.clear();
        starContacts.clear();
        myfocus_zuzhi.clear();
        myfocus_bumen.clear();
        myfocus_gongzuozu.clear();
        List<ItemWrapper> itemWrappers = init();
        if (itemWrappers != null) {
            items.addAll(itemWrappers);
        }
    }

    /**
     * Builds the "my organization" section. The local rows are added at once, and the server rows
     * are appended later on the main thread. myCompanyInfo must not be null, because
     * getMemberCount is called on it before anything else. staredContacts is not read in this
     * method.
     */
    public void setData(CompanyInfo myCompanyInfo, List<OrganizationMemberInfo> memberInfos,
                        List<StaffInfo> staredContacts, int otherCompanyCount) {
        // reset must come first so the version captured on the next line is the new one. The rows
        // below then follow any init rows.
        reset();
        final int version = dataVersion;

        // Stores the company member count as a string, for example 35 becomes "35". This runs
        // before the request is sent.
        SPUtils.put(RceApp.getContext(),"infoCount",""+ myCompanyInfo.getMemberCount());
        items.add(new ItemWrapper(R.layout.rce_item_divider_20,null));

        //——————————————————————————我的组织————————————————————————————
        items.add(new ItemWrapper(R.layout.gzq_myorg_category_item, "我的组织"));
        // Assumes the cached staff info is present. The user id goes straight into the query
        // string.
        String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        //创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //获取cookie值
        String cookie = CacheTask.getInstance().getCookie();
        // OkHttp's addHeader does not accept a null value, so a missing cookie is sent as an empty
        // header.
        if (cookie == null) {
            cookie = "";
        }
        //创建一个Request
        Request request = new Request.Builder()
                .url(RceApp.config.getAppServer() + "/departments/myorg?uid=" + userId)
                .addHeader("Cookie", cookie)
                .get()
                .tag(context)
                .build();

        Log.i("search", "————————————————————————————————————————————search-Start" + new Date().getTime());


        // The client from Utils.createOkHttpBuilder gets a 5000 ms read timeout. enqueue returns
        // at once, so the code after the callback runs before any response arrives.
        Utils.createOkHttpBuilder(mOkHttpClient).readTimeout(5000L, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged. No server rows are appended and this request sends no
                // refresh, so the list keeps only its local rows.
                Log.i("lfq", "onFailure");
                RceLog.e("zuzhi", e.getMessage());

            }

            // Runs on an OkHttp worker thread. The rows are collected here and added to items on
            // the main thread through the handler, only if no later reset has happened.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str;
                if (response.isSuccessful()) {
                    //回调的方法执行在子线程。
                    str = response.body().string();
                    try {
                        // The body is expected to hold "result", which in turn holds "data", a
                        // JSON array. Because result is re-parsed from its toString, it may be
                        // either a nested object or a JSON string. A missing key throws a
                        // JSONException, which is caught below, and nothing is appended.
                        JSONObject jsonObject = new JSONObject(str);
                        String string = jsonObject.get("code").toString().trim();
                        String re_string = jsonObject.get("result").toString().trim();
                        JSONObject jsonObject_re = new JSONObject(re_string);
                        String data_string = jsonObject_re.get("data").toString().trim();
                        Gson gson = new Gson();
                        final List<GZQmyorgModel> data = gson.fromJson(data_string, new TypeToken<List<GZQmyorgModel>>() {
                        }.getType());
                        final List<ItemWrapper> rows = new ArrayList<>();
                        final List<ItemWrapper> orgRows = new ArrayList<>();
                        List<String> gongzuozuIds = new ArrayList<>();
                        // Each model becomes one depart row, added to rows for display and to
                        // orgRows for myorgs. Models whose type code is "1" also have their id
                        // collected.
                        for (GZQmyorgModel pp : data) {
                            RceLog.e("GZQmyorgModel", pp.getId() + "--->" + pp.getName() + "--->" + pp.getMember_count() + "--->" + pp.getVchar_p3());
                            GZQcontactDepartItemInfo h = new GZQcontactDepartItemInfo(pp.getId(), pp.getName(), pp.getMember_count(), pp.getVchar_p3());

                            ItemWrapper h_wr = new ItemWrapper(R.layout.gzq_contact_depart_item, h);
                            rows.add(h_wr);
                            orgRows.add(h_wr);
                            String userdepartid=CacheTask.getInstance().getMyStaffInfo().getDepartmentId();
                            if (pp.getVchar_p3().equals("1")){
                                gongzuozuIds.add(pp.getId());
                            }

                        }
                        final Gson gson_fav = new Gson();
                        final String gongzuozuIdsJson = gson_fav.toJson(gongzuozuIds);
                        // Saves the collected ids as a JSON array, for example ids a and b give
                        // ["a","b"]. This is written even when the rows are later dropped as
                        // stale.
                        SPUtils.put(RceApp.getContext(),"tempGongzuozulist",gongzuozuIdsJson);
                        ItemWrapper divider2 = new ItemWrapper(R.layout.rce_item_divider_20, null);//分割线
                        rows.add(divider2);
                        //——————————————————————————————————我的关注——————————————————————————————————————

                        ItemWrapper myfocus = new ItemWrapper(R.layout.gzq_mycollect_category_item, "我的关注");
                        rows.add(myfocus);
                        //——————————————————————————————科协云———————————————————————————————————————————
                        ItemWrapper divider3 = new ItemWrapper(R.layout.rce_item_divider_20, null);//分割线
                        rows.add(divider3);
                        // The cloud header is shown only outside pick mode and only when the group
                        // item is enabled.
                        if (!enablePick&&showMyGroupItem) {
                            ItemWrapper orgCloudItem = new ItemWrapper(R.layout.gzq_mycollect_category_item, "科协组织云");
                            rows.add(orgCloudItem);
                        }

                        // post and sendMessage both go to the same handler queue in order. The
                        // rows are therefore appended before handleMessage calls
                        // notifyDataSetChanged. The message is sent whatever the version, so a
                        // stale response still causes a refresh with no new rows.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (version == dataVersion) {
                                    items.addAll(rows);
                                    myorgs.addAll(orgRows);
                                }
                            }
                        });
                        Message m = handler.obtainMessage();//创建Message对象
                        m.what = 1;
                        handler.sendMessage(m);//通知主线程刷新
                        Log.i("search", "————————————————————————————————————————————search-handler" + new Date().getTime());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    //说明请求成功了 但是出现异常了
                    str = response.body().string();
                    // body().string() consumes the body, so it is read once here and only the
                    // status message is used in the toast.
                    Log.i("lfq", response.message() + " error : body " + str);
                    //Toast 需在主线程显示
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The toast text shows the server's status message.
                            Toast.makeText(context, "失败：" + response.message(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });

        ItemWrapper brand = new ItemWrapper(R.layout.rce_contactx_contact_my_zuzhi, null);
        ItemWrapper dividerItem = new ItemWrapper(R.layout.rce_item_divider_20, null);
        ItemWrapper orgItem = new ItemWrapper(R.layout.rce_contactx_contact_company_category_item, myCompanyInfo);

        ContactDepartItemInfo rootItem = new ContactDepartItemInfo(myCompanyInfo.getId(), context
                .getString(R.string.rce_company_organization));
        ItemWrapper wrapper = new ItemWrapper(R.layout.rce_contactx_contact_depart_item, rootItem);
        // Each member's last path entry is taken as its department, so every path must be
        // non-empty.
        for (OrganizationMemberInfo memberInfo : memberInfos) {
            ContactDepartItemInfo itemInfo;
            List<OrganizationPathInfo> pathInfos = memberInfo.getPath();
            int size = pathInfos.size();
            OrganizationPathInfo pathInfo = pathInfos.get(size - 1);
            // For a non-independent company, a path longer than two whose second entry is a normal
            // company is shown as "company - department". For example, [root, CompanyA, Sales]
            // becomes "CompanyA - Sales", while a two-entry path shows only the last name.
            if (myCompanyInfo.getCompanyType() != CompanyType.INDEPENDENT) {
                String path;
                //路径第二级为公司时，拼装为（公司 - 部门）的格式
                if (size > 2 && pathInfos.get(1).getType() == OrganizationType.NORMAL_COMPANY) {
                    path = new StringBuilder(pathInfos.get(1).getName()).append(" - ").append(pathInfo.getName())
                            .toString();
                } else {
                    path = pathInfo.getName();
                }
                itemInfo = new ContactDepartItemInfo(pathInfo.getId(), path);
            } else {
                // Independent companies always use the last entry's name alone.
                itemInfo = new ContactDepartItemInfo(pathInfo.getId(), pathInfo.getName());
            }
            contactDepartItemInfos.add(new ItemWrapper(R.layout.rce_contactx_contact_depart_item, itemInfo));
        }

        if (otherCompanyCount > 0) {
            ItemWrapper dividerItem2 = new ItemWrapper(R.layout.rce_item_divider_20, null);
            ItemWrapper otherCompanyItem = new ItemWrapper(R.layout.rce_contactx_contact_other_company,
                    context.getString(R.string.other_companies, otherCompanyCount));
        }
        ItemWrapper dividerItem3 = new ItemWrapper(R.layout.rce_item_divider_20, null);

        items.size();
        // This refresh shows only the divider and the "my organization" header. The server rows
        // arrive with a later refresh.
        notifyDataSetChanged();
    }

    /**
     * Appends to the end of items without resetting, so each call adds another copy of these rows.
     * The order is friend row, divider, the optional group row with its divider, the star header,
     * then one row per starred contact.
     */
    public void setOtherData(List<StaffInfo> staredContacts
    ) {

        //————————————————————————————————————————我的好友——————————————————————————————————————
        ItemWrapper myfriend = new ItemWrapper(R.layout.rce_contactx_contact_my_friend, null);
        items.add(myfriend);
        ItemWrapper divider3 = new ItemWrapper(R.layout.rce_item_divider_20, null);//分割线
        items.add(divider3);

        if (showMyGroupItem) {
            //部分用户支持群组
            ItemWrapper myGroupItem = new ItemWrapper(R.layout.rce_contactx_contact_my_group, null);
            items.add(myGroupItem);
            ItemWrapper divider2 = new ItemWrapper(R.layout.rce_item_divider_20, null);
            items.add(divider2);
        }

        ItemWrapper starContactCategoryItem = new ItemWrapper(R.layout.rce_contactx_contact_star_contact_category_item,
                context.getString(R.string.rce_contact_star_contacts));
        items.add(starContactCategoryItem);

        // A null list adds only the star header.
        if (staredContacts != null) {
            for (StaffInfo info : staredContacts) {
                ItemWrapper wrapper;
                // Pick mode uses the checkable star layout, and every star row is also recorded in
                // starContacts.
                if (enablePick) {
                    wrapper = new ItemWrapper(R.layout.rce_contactx_contact_check_star_staff_item, info);
                } else {
                    wrapper = new ItemWrapper(R.layout.rce_contactx_contact_star_staff_item, info);


                }
                items.add(wrapper);
                starContacts.add(wrapper);

            }
        }
        // handleMessage refreshes again after this call, so the list is refreshed twice.
        notifyDataSetChanged();

    }

    /**
     * Like setData, this resets first and shows a header at once. Everything else, including the
     * friend and star rows, depends on the response.
     */
    public void setFocusData(List<StaffInfo> staredContacts) {
        reset();
        final int version = dataVersion;
        //        我的关注
        ItemWrapper focitem = new ItemWrapper(R.layout.gzq_myfocus_category_item_noin, "我的关注");
        items.add(focitem);

        String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        //创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //获取cookie值
        String cookie = CacheTask.getInstance().getCookie();
        if (cookie == null) {
            cookie = "";
        }
        //创建一个Request
        Request request = new Request.Builder()
                .url(RceApp.config.getAppServer() + "/departments/myfocus?uid=" + userId + "&focustate=0")
                .addHeader("Cookie", cookie)
                .get()
                .tag(context)
                .build();
        Utils.createOkHttpBuilder(mOkHttpClient).readTimeout(5000L, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only a log line is written, so setOtherData never runs and the friend
                // and star sections stay absent.
                Log.i("lfq", call.toString() + "BaseContact" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str;
                if (response.isSuccessful()) {
                    //回调的方法执行在子线程。
                    str = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String string = jsonObject.get("code").toString().trim();
                        String re_string = jsonObject.get("result").toString().trim();
                        JSONObject jsonObject_re = new JSONObject(re_string);
                        String data_string = jsonObject_re.get("data").toString().trim();
                        Gson gson = new Gson();

                        final List<GZQmyorgModel> data = gson.fromJson(data_string, new TypeToken<List<GZQmyorgModel>>() {
                        }.getType());

                        final List<ItemWrapper> rows = new ArrayList<>();
                        final List<ItemWrapper> zuzhiRows = new ArrayList<>();
                        final List<ItemWrapper> bumenRows = new ArrayList<>();
                        final List<ItemWrapper> gongzuozuRows = new ArrayList<>();
                        List<GZQmyorgModel> data_org = new ArrayList<>();
                        List<GZQmyorgModel> data_depart = new ArrayList<>();
                        List<GZQmyorgModel> data_gongzuozu = new ArrayList<>();

                        // Models are split by type code: "0" to departments, "1" to work groups
                        // and "2" to organizations. Any other code is dropped.
                        for (GZQmyorgModel h : data) {

                            if (h.getVchar_p3().equals("0")) {
                                //部门
                                data_depart.add(h);
                            } else if (h.getVchar_p3().equals("1")) {
                                //工作组
                                data_gongzuozu.add(h);

                            } else if (h.getVchar_p3().equals("2")) {
                                //组织
                                data_org.add(h);
                            }
                        }
                        // The display order is organizations, then departments, then work groups,
                        // whatever the server order. Each section header carries its type code as
                        // id, so an empty section still shows its header.
                        ContactDepartItemInfo contactDepartItemInfo_org = new ContactDepartItemInfo("2", "组织");
                        ItemWrapper title_org = new ItemWrapper(R.layout.gzq_myfocus_orgtype_categoryitem, contactDepartItemInfo_org);
                        rows.add(title_org);

                        for (GZQmyorgModel pp : data_org) {
                            GZQcontactDepartItemInfo orgItemInfo;
                            // A non-empty alias replaces the name. An empty or null alias falls
                            // back to the name.
                            if (pp.getAlias() != null && !pp.getAlias().isEmpty()) {
                                orgItemInfo = new GZQcontactDepartItemInfo(pp.getId(), pp.getAlias(), pp.getMember_count(), pp.getVchar_p3());
                            } else {
                                orgItemInfo = new GZQcontactDepartItemInfo(pp.getId(), pp.getName(), pp.getMember_count(), pp.getVchar_p3());
                            }
                            ItemWrapper itemWrapper;
                            // Outside pick mode the standard focus layout is used, and in pick
                            // mode the nopick layout.
                            if (!enablePick) {
                                itemWrapper = new ItemWrapper(R.layout.gzq_myfocus_orgitem, orgItemInfo);
                            } else {
                                itemWrapper = new ItemWrapper(R.layout.gzq_myfocus_orgitem_nopick, orgItemInfo);
                            }
                            rows.add(itemWrapper);
                            zuzhiRows.add(itemWrapper);
                        };

                        ContactDepartItemInfo contactDepartItemInfo_depart = new ContactDepartItemInfo("0", "部门");
                        ItemWrapper title_depart = new ItemWrapper(R.layout.gzq_myfocus_orgtype_categoryitem, contactDepartItemInfo_depart);
                        rows.add(title_depart);
                        for (GZQmyorgModel pp : data_depart) {
                            GZQcontactDepartItemInfo orgItemInfo;
                            if (pp.getAlias() != null && !pp.getAlias().isEmpty()) {
                                orgItemInfo = new GZQcontactDepartItemInfo(pp.getId(), pp.getAlias(), pp.getMember_count(), pp.getVchar_p3());
                            } else {
                                orgItemInfo = new GZQcontactDepartItemInfo(pp.getId(), pp.getName(), pp.getMember_count(), pp.getVchar_p3());
                            }
                            ItemWrapper itemWrapper;
                            if (!enablePick) {
                                itemWrapper = new ItemWrapper(R.layout.gzq_myfocus_orgitem, orgItemInfo);

                            } else {
                                itemWrapper = new ItemWrapper(R.layout.gzq_myfocus_orgitem_nopick, orgItemInfo);
                            }
                            rows.add(itemWrapper);
                            bumenRows.add(itemWrapper);
                        }

                        ContactDepartItemInfo contactDepartItemInfo_gongzuozu = new ContactDepartItemInfo("1", "工作组");
                        ItemWrapper title_gongzuozu = new ItemWrapper(R.layout.gzq_myfocus_orgtype_categoryitem, contactDepartItemInfo_gongzuozu);
                        rows.add(title_gongzuozu);
                        for (GZQmyorgModel pp : data_gongzuozu) {
                            GZQcontactDepartItemInfo orgItemInfo;
                            if (pp.getAlias() != null && !pp.getAlias().isEmpty()) {
                                orgItemInfo = new GZQcontactDepartItemInfo(pp.getId(), pp.getAlias(), pp.getMember_count(), pp.getVchar_p3());
                            } else {
                                orgItemInfo = new GZQcontactDepartItemInfo(pp.getId(), pp.getName(), pp.getMember_count(), pp.getVchar_p3());
                            }
                            ItemWrapper itemWrapper;
                            if (!enablePick) {

                                itemWrapper = new ItemWrapper(R.layout.gzq_myfocus_orgitem, orgItemInfo);
                            } else {
                                itemWrapper = new ItemWrapper(R.layout.gzq_myfocus_orgitem_nopick, orgItemInfo);
                            }
                            rows.add(itemWrapper);
                            gongzuozuRows.add(itemWrapper);
                        }




                        ItemWrapper divider = new ItemWrapper(R.layout.rce_item_divider_20, null);//分割线
                        rows.add(divider);

                        ItemWrapper temp6 = new ItemWrapper(R.layout.gzq_myorg_category_item, "科协组织云");

                        final Message m = handlerFocus.obtainMessage();//创建Message对象

                        m.what = 1;
                        // The message carries the staredContacts argument captured when
                        // setFocusData was called, not a later value.
                        m.obj=staredContacts;//把数据添加到消息对象上
                        // The section lists are filled and the message is sent only when no reset
                        // has happened since this call. For a stale response, setOtherData is
                        // skipped along with the focus rows.
                        handlerFocus.post(new Runnable() {
                            @Override
                            public void run() {
                                if (version == dataVersion) {
                                    items.addAll(rows);
                                    myfocus_zuzhi.addAll(zuzhiRows);
                                    myfocus_bumen.addAll(bumenRows);
                                    myfocus_gongzuozu.addAll(gongzuozuRows);
                                    handlerFocus.sendMessage(m);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    //说明请求成功了 但是出现异常了
                    str = response.body().string();
                    Log.i("lfq", response.message() + " error : body " + str);
                    //Toast 需在主线程显示
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "失败：" + response.message(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });

        // This refresh shows only the focus header. The focus rows and the rows from setOtherData
        // follow when the response is applied.
        notifyDataSetChanged();
    }

    /**
     * Hook for subclasses: the rows returned here are placed at the top of items on every reset.
     * Null adds none.
     */
    protected List<ItemWrapper> init() {
        return null;
    }

    /**
     * viewType is the value from getItemViewType for the row, so every row type added by this
     * class needs a matching holder here.
     */
    @Override
    public abstract BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * pos indexes items, and the wrapper at that position supplies the data to bind.
     */
    @Override
    public abstract void onBindViewHolder(final BaseItemViewHolder viewHolder, int pos);


}
