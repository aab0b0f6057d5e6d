/*
 * Builds and binds the rows of a contact and focus list that mixes category headers, organization
 * and department rows, star contacts, friends, groups and dividers, all drawn from the shared
 * items list of BaseContactAdapter. onCreateViewHolder turns a layout resource id used as the view
 * type into a holder and hands it the listener currently stored in the matching field, so
 * listeners must be set before rows are created. onBindViewHolder reads the ItemWrapper at each
 * position and passes its value, plus the relevant expand flag, to the holder. The expand methods
 * insert or remove whole groups at fixed offsets and then notify, so each one depends on which
 * other groups are open. Cancelling focus on an organization runs an OkHttp call off the main
 * thread and returns through the handler to remove the row or show a toast.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactCategoryItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactDepartItemInfo;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactOrganizationItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.OnMyorgCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactDepartItemInfo;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyGroupItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyFriendItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyGroupItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyOriganItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.OrganizationItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.OtherCompanyItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.StarContactCategoryItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.StarContactItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.portal.CheckableStarContactItemViewHolder;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row values live in items and in group lists inherited from BaseContactAdapter
 * (contactDepartItemInfos, starContacts, myorgs and the three myfocus lists); the expand methods
 * splice those group lists into items, so a group's rows in items are the same objects held in its
 * source list.
 */
public class MyfocusMultiPickAdapter extends BaseContactAdapter {


    /**
     * Assigned only when a company category row is inflated, so it stays null until then and
     * setCompany needs such a row to exist first; if several are inflated, only the latest one is
     * kept.
     */
    private RelativeLayout relayout_company;  //通讯录页面公司选择布局
    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    private OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;
    private OnMyFriendItemClickListener onMyFriendItemClickListener;
    private OnMyGroupItemClickListener onMyGroupItemClickListener;
    private OnMyOriganItemClickListener onMyOriganItemClickListener;
    private OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;
    private OnStaffItemClickListener onStaffItemClickListener;
    private OnStaffItemLongClickListener onStaffItemLongClickListener;
    private OnStarContactCategoryItemClickListener onStarContactCategoryItemClickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private OnMycollectCategoryItemClicklistener onMycollectCategoryItemClicklistener;
    private OnMyFocusOrgtypeCategoryClickListener onMyFocusOrgtypeCategoryClickListener;//关注页面- 关注的企业的分类点击事件
    private OnMyorgCategoryItemClickListener  onMyorgCategoryItemClickListener;//我的组织分类布局点击事件
    private OnCheckStaffItemListener checkStaffListener;

    /**
     * Every expand flag starts true, so the sections are treated as open at first and an expand
     * call acts only when the requested state differs from the stored one.
     */
    private boolean organizationExpanded = true;
    private boolean starContactExpanded = true;
    private boolean myOrgExpanded = true;
    /**
     * Flipped on each click of the company layout to alternate between the two toast texts set up
     * in setCompany.
     */
    private boolean isShouw = true;
    /**
     * Handler() binds to the Looper of the thread that constructs the adapter, so OkHttp
     * callbacks, which run on worker threads, reach that thread through it; the adapter has to be
     * built on a thread with a Looper, normally the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message carrying obj is shown as a toast; a message without obj is taken as a
            // request to remove the row whose index is in msg.what.
            if (msg.obj != null) {
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }else {
                removeData(msg.what);
            }
        }
    };


    /**
     * Expand flags for the three focus groups; besides gating their own group, they decide where
     * expandBumen and expandGongzuozu insert their rows.
     */
    private boolean focuszuzhi_Expanded = true;
    private boolean focusbumen_Expanded = true;
    private boolean focusGongzuozu_Expanded = true;

    /**
     * Read only when a checkable star contact holder is created, so a listener set later does not
     * reach holders that already exist.
     */
    public void setCheckStaffListener(OnCheckStaffItemListener checkStaffListener) {
        this.checkStaffListener = checkStaffListener;
    }

    /**
     * Always passes true as the second base argument and forwards inPicker unchanged.
     */
    public MyfocusMultiPickAdapter(Fragment fragment, boolean inPicker) {
        super(fragment, true, inPicker);

    }

    /**
     * The view type is the layout resource id itself, and each branch inflates that same layout;
     * any id not listed throws IllegalStateException, so a new row type needs a branch here and a
     * matching one in onBindViewHolder.
     */
    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder viewHolder;
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == R.layout.gzq_myorg_category_item) {
            view = inflater.inflate(R.layout.gzq_myorg_category_item, parent, false);
            // Created with true as its second argument, and bound later with myOrgExpanded.
            viewHolder = new GZQcontactCategoryItemViewHolder(view, true);
            ((GZQcontactCategoryItemViewHolder) viewHolder)
                    .setOnMyOrgCategoryItemClickListener(onMyorgCategoryItemClickListener);


        }else if (viewType == R.layout.gzq_myfocus_orgitem) {
            // This layout and the nopick layout below share MyFocusOrgItemViewHolder, so both are
            // bound by the same branch of onBindViewHolder, including the delete click handler.
            view = inflater.inflate(R.layout.gzq_myfocus_orgitem, parent, false);
            viewHolder = new MyFocusOrgItemViewHolder(view);
            ((MyFocusOrgItemViewHolder) viewHolder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);

        }else if (viewType == R.layout.gzq_myfocus_orgitem_nopick) {

            view = inflater.inflate(R.layout.gzq_myfocus_orgitem_nopick, parent, false);
            viewHolder = new MyFocusOrgItemViewHolder(view);
            ((MyFocusOrgItemViewHolder)viewHolder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);

        }else if (viewType==R.layout.gzq_myfocus_category_item_noin){
            view=inflater.inflate(R.layout.gzq_myfocus_category_item_noin,parent,false);
            // No listener is attached; this row only shows the text it is bound with.
            viewHolder=new MyfocusCategoryItemNoinViewHolder(view);

        }else if (viewType == R.layout.gzq_contact_depart_item) {

            view = inflater.inflate(R.layout.gzq_contact_depart_item, parent, false);
            viewHolder = new GZQcontactOrganizationItemViewHolder(view);
            ((GZQcontactOrganizationItemViewHolder) viewHolder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);


        }else if (viewType==R.layout.gzq_mycollect_category_item){

            view=inflater.inflate(R.layout.gzq_mycollect_category_item,parent,false);
            viewHolder=new GZQmycollectCategoryItemViewHolder(view);
            ((GZQmycollectCategoryItemViewHolder) viewHolder)
                    .setOnMycollectCategoryItemClicklistener(onMycollectCategoryItemClicklistener);

        }else if (viewType==R.layout.gzq_myfocus_orgtype_categoryitem){
            view=inflater.inflate(R.layout.gzq_myfocus_orgtype_categoryitem,parent,false);
            viewHolder=new MyfocusOrgtypeCategoryItemViewHolder(view,true);

            ((MyfocusOrgtypeCategoryItemViewHolder) viewHolder)
                    .setOriganItemClickListener(onMyFocusOrgtypeCategoryClickListener);

        }else if (viewType == R.layout.rce_contactx_contact_my_zuzhi) {
            //我的组织的条目
            view = inflater.inflate(R.layout.rce_contactx_contact_my_zuzhi, parent, false);
            viewHolder = new MyOriganItemViewHolder(view);
            ((MyOriganItemViewHolder) viewHolder).setOriganItemClickListener(onMyOriganItemClickListener);

        }else if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            //栏目——关注企业
            view = inflater.inflate(R.layout.rce_contactx_contact_company_category_item, parent, false);
            viewHolder = new CompanyCategoryItemViewHolder(view, false);
            // Kept so setCompany can attach its click handler to this layout later.
            relayout_company = (RelativeLayout) view.findViewById(R.id.relayout_company);
            ((CompanyCategoryItemViewHolder) viewHolder)
                    .setOnCompanyCategoryItemClickListener(onCompanyCategoryItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            //部门条目
            view = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
            viewHolder = new OrganizationItemViewHolder(view);
            ((OrganizationItemViewHolder) viewHolder)
                    .setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_other_company) {
            //栏目——其他企业
            view = inflater.inflate(R.layout.rce_contactx_contact_other_company, parent, false);
            viewHolder = new OtherCompanyItemViewHolder(view);
            ((OtherCompanyItemViewHolder) viewHolder)
                    .setOnOtherCompanyItemClickListener(onOtherCompanyItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_friend) {
            //我的好友
            view = inflater.inflate(R.layout.rce_contactx_contact_my_friend, parent, false);
            viewHolder = new MyFriendItemViewHolder(view);
            ((MyFriendItemViewHolder) viewHolder)
                    .setOnMyFriendItemClickListener(onMyFriendItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_group) {
            //我的群组
            view = inflater.inflate(R.layout.rce_contactx_contact_my_group, parent, false);
            viewHolder = new MyGroupItemViewHolder(view);
            ((MyGroupItemViewHolder) viewHolder)
                    .setOnMyGroupItemClickListener(onMyGroupItemClickListener);
        }   else if (viewType == R.layout.rce_contactx_contact_star_contact_category_item) {
            //栏目——星标联系人
            view = inflater.inflate(R.layout.rce_contactx_contact_star_contact_category_item, parent, false);
            viewHolder = new StarContactCategoryItemViewHolder(view, true);
            ((StarContactCategoryItemViewHolder) viewHolder)
                    .setOnStarContactCategoryItemClickListener(onStarContactCategoryItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_star_staff_item) {
            //栏目下——星标员工
            view = inflater.inflate(R.layout.rce_contactx_contact_star_staff_item, parent, false);
            viewHolder = new StarContactItemViewHolder(view);
            ((StarContactItemViewHolder) viewHolder).setClickListener(onStaffItemClickListener);
            ((StarContactItemViewHolder) viewHolder).setOnStarContactItemLongClickListener(onStarContactItemLongClickListener);
        } else if (viewType == R.layout.rce_item_divider_20) {
            view = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
            // Divider rows get no listener and are also skipped by the background change below.
            viewHolder = new DividerItemViewHolder(view);
        } else if (viewType == R.layout.rce_contactx_contact_check_star_staff_item) {
            view = inflater.inflate(R.layout.rce_contactx_contact_check_star_staff_item, parent, false);
            viewHolder = new CheckableStarContactItemViewHolder(view);
            ((CheckableStarContactItemViewHolder) viewHolder).setCheckStaffListener(checkStaffListener);
        } else {
            throw new IllegalStateException("unknown view type");
        }
        // When isShowWaterMark is set, every non-divider row has its background replaced with the
        // rce_selector_item_hover_transparent drawable.
        if (isShowWaterMark && !(viewHolder instanceof DividerItemViewHolder)) {
            viewHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return viewHolder;
    }


    /**
     * Does nothing in pick mode or when there are no departments; it assumes the company category
     * sits at position 0 with its departments right after it, e.g. with 3 departments, expanding
     * inserts them at 1, 2 and 3 and refreshes row 0 so it shows the new state.
     */
    public void expandCompany(boolean expand) {
        if (enablePick) {
            return;
        }
        if (organizationExpanded != expand && !contactDepartItemInfos.isEmpty()) {
            organizationExpanded = expand;
            if (expand) {
                for (int i = 0; i < contactDepartItemInfos.size(); i++) {
                    items.add(i + 1, contactDepartItemInfos.get(i));
                }
                notifyItemChanged(0);
                notifyItemRangeInserted(1, contactDepartItemInfos.size());
            } else {
                // Collapsing removes every row whose value is a ContactDepartItemInfo, wherever it
                // sits in items, then reports the range 1 to n as removed.
                Iterator<ItemWrapper> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ItemWrapper item = iterator.next();
                    if (item.getItemValue() instanceof ContactDepartItemInfo) {
                        iterator.remove();
                    }
                }
                notifyItemChanged(0);
                notifyItemRangeRemoved(1, contactDepartItemInfos.size());
            }
        }
    }

    /**
     * Needs relayout_company to be set, i.e. a company category row must have been created; each
     * click shows one of two fixed toast texts and then flips isShouw so the next click shows the
     * other.
     */
    public void setCompany(){
        relayout_company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if (isShouw){
                   Toast.makeText(context, "别点我", Toast.LENGTH_SHORT).show();
               }else {
                   Toast.makeText(context, "再点一次", Toast.LENGTH_SHORT).show();
               }
                isShouw= !isShouw;
            }
        });
    }

    /**
     * Star contacts are kept as the tail of items: expanding appends them, and collapsing drops
     * the last starContacts.size() rows, so nothing may be appended after them while they are
     * shown; pick mode or an empty star list makes this a no-op.
     */
    public void expandStarContact(boolean expand) {
        if (enablePick) {
            return;
        }
        if (starContactExpanded != expand && !starContacts.isEmpty()) {

            starContactExpanded = expand;
            if (expand) {
                int originSize = items.size();
                items.addAll(starContacts);
                // Example: with 10 rows and 4 star contacts, row 9 is refreshed, rows 10 to 13 are
                // reported inserted, and a full refresh follows.
                notifyItemChanged(originSize - 1);
                notifyItemRangeInserted(originSize, starContacts.size());
                notifyDataSetChanged();
            } else {
                items.subList(items.size() - starContacts.size(), items.size()).clear();

                // The removed star rows started where the list now ends.
                int index = items.size();
                // Example: 14 rows with 4 star contacts shrink to 10, so rows 10 to 13 are
                // reported removed.
                notifyItemRangeRemoved(index, starContacts.size());
                notifyItemRangeChanged(index, items.size() - index);

            }
        }
    }

    /**
     * Scans items in order and removes only the first StaffInfo row whose user id equals userId;
     * rows of other types are passed over but still counted in index.
     */
    public void removeStarContact(String userId) {
        Iterator<ItemWrapper> iterator = items.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            ItemWrapper item = iterator.next();
            if (item.getItemValue() instanceof StaffInfo) {
                StaffInfo staff = (StaffInfo) item.getItemValue();
                if (staff.getUserId().equals(userId)) {
                    iterator.remove();
                    notifyItemRemoved(index);
                    break;
                }
            }
            // index counts only the rows kept before the match. If no staff matches, nothing is
            // reported as removed.
            index++;
        }

    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // Each branch casts the row value to the type its holder expects, so a row's value must
        // match the view type it was given or a ClassCastException follows.
        ItemWrapper item = items.get(position);
        if (holder instanceof GZQcontactCategoryItemViewHolder) {

            ((GZQcontactCategoryItemViewHolder) holder).update((String) item.getItemValue(), myOrgExpanded, true);

        } else if (holder instanceof MyFocusOrgItemViewHolder){

            ((MyFocusOrgItemViewHolder) holder).update((GZQcontactDepartItemInfo) item.getItemValue(), true);
            // Captured for the click handler; a new handler is set on every bind, replacing the
            // one left by whichever row this recycled holder showed before.
            final GZQcontactDepartItemInfo value = (GZQcontactDepartItemInfo) item.getItemValue();
            ((MyFocusOrgItemViewHolder) holder).delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The current user's id goes in the JSON body as uid, and the organization id
                    // goes in the URL path.
                    String myID=CacheTask.getInstance().getMyStaffInfo().getUserId();


                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("uid", myID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String json_params = jsonObject.toString();
                    // FormBody.create resolves to RequestBody's static create, so the body is the
                    // raw JSON text sent with the application/json media type, not form fields.
                    RequestBody params = FormBody.create(MediaType.parse("application/json"), json_params);

                    OkHttpClient client = new OkHttpClient();
                    String Cookie=CacheTask.getInstance().getCookie();
                    // Example: an organization id of 42 posts to the app server followed by
                    // /organization/42/cancel_focus.
                    String url = RceApp.config.getAppServer()+"/organization/"+ value.getId() +"/cancel_focus";
                    // The session cookie from CacheTask is sent as a Cookie header, and the
                    // context is set as the request tag.
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Cookie",Cookie)
                            .post(params)
                            .tag(context)
                            .build();

                    // A fresh client is built on every click from the builder returned by
                    // Utils.createOkHttpBuilder, with a 5000 ms read timeout.
                    final OkHttpClient okHttpClient = Utils.createOkHttpBuilder(client)
                            .readTimeout(5000, TimeUnit.MILLISECONDS)
                            .build();
                    Call call = okHttpClient .newCall(request);
                    // enqueue returns at once and runs the callbacks on an OkHttp worker thread,
                    // so every toast and list change below goes through the handler.
                    call.enqueue(new okhttp3.Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.i("lfq","onFailure");
                            // A network failure sends a message with obj set, which the handler
                            // turns into a toast.
                            Message message = handler.obtainMessage();
                            message.obj = "失败";
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {


                            if (response.isSuccessful()) {

                                // The body can be read only once, so it is kept in res for both
                                // parsing and the toast shown for a non-success code.
                                final String res = response.body().string();

                                try {
                                    JSONObject responseObject = new JSONObject(res);
                                    // The code is compared as trimmed text, so a numeric 10000 and
                                    // the string "10000" both match.
                                    String code = responseObject.get("code").toString().trim();
                                    if (code.equals("10000")) {
                                        // A code of "10000" is the only reply treated as success.
                                        // Success posts a removal of this row; any other code
                                        // sends the raw body as obj, which the handler shows as a
                                        // toast.
                                        // The row is looked up again on the main thread, so the
                                        // removal follows this row even if the list has shifted.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int index = items.indexOf(item);
                                                // indexOf gives -1 when the row is already gone, for
                                                // example after its group was collapsed, and then
                                                // nothing is removed.
                                                if (index >= 0) {
                                                    removeData(index);
                                                }
                                            }
                                        });
                                    }else {
                                        Message message = handler.obtainMessage();
                                        message.obj = res;
                                        handler.sendMessage(message);
                                    }
                                } catch (JSONException e) {
                                    // A body that is not JSON or lacks a code field ends here: the
                                    // error is only printed, with no toast, and the row stays.
                                    e.printStackTrace();
                                }

                            } else {
                                // The error body is read only for the log; the toast uses the HTTP
                                // status message.
                                Log.i("lfq", response.message() + " error : body " + response.body().string());
                                // Toasts must be shown on the main thread
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "失败：" + response.message(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });

                }
            });

        }else if (holder instanceof GZQcontactOrganizationItemViewHolder) {

            ((GZQcontactOrganizationItemViewHolder) holder).update((GZQcontactDepartItemInfo) item.getItemValue(), true);

        } else if (holder instanceof MyfocusOrgtypeCategoryItemViewHolder) {
             // The category id chooses which flag is shown: "0" uses focusbumen_Expanded, "1"
             // focusGongzuozu_Expanded and "2" focuszuzhi_Expanded; any other id leaves the holder
             // showing its previous content.
             String OrgType=((ContactDepartItemInfo) item.getItemValue()).getId();
             if (OrgType.equals("0")){
                 ((MyfocusOrgtypeCategoryItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(), focusbumen_Expanded);
             }else if (OrgType.equals("1")){
                 ((MyfocusOrgtypeCategoryItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(), focusGongzuozu_Expanded);

             }else if (OrgType.equals("2")){
                 ((MyfocusOrgtypeCategoryItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(), focuszuzhi_Expanded);
             }

        } else if (holder instanceof MyfocusCategoryItemNoinViewHolder) {
            //无关注内容时的提示条目
            holder.update((String)item.getItemValue());


        }else if (holder instanceof GZQmycollectCategoryItemViewHolder) {
            //我的收藏 分类条目

            ((GZQmycollectCategoryItemViewHolder) holder).update((String)item.getItemValue(),false,false);

        }else if (holder instanceof CompanyCategoryItemViewHolder) {
            ((CompanyCategoryItemViewHolder) holder).update((CompanyInfo) item.getItemValue(), organizationExpanded);
        } else if (holder instanceof StarContactCategoryItemViewHolder) {
            // The third argument tells the category holder whether any star contacts exist.
            if (starContacts.size() > 0) {
                ((StarContactCategoryItemViewHolder) holder).update((String) item.getItemValue(), starContactExpanded, true);
            } else {
                ((StarContactCategoryItemViewHolder) holder).update((String) item.getItemValue(), starContactExpanded, false);
            }
        } else if (holder instanceof OrganizationItemViewHolder) {
            // A department row gets false while the next row has the same view type and true when
            // it ends a run or the list; e.g. departments at 1, 2 and 3 followed by a divider give
            // false, false, true.
            if (position + 1 < getItemCount() && getItemViewType(position) ==
                    getItemViewType(position + 1)) {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(), false);
            } else {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(), true);
            }
        } else if (holder instanceof CheckableStarContactItemViewHolder) {
            // The checked state comes from PickManager by user id, so checks survive holder
            // recycling and rebinding.
            StaffInfo staffInfo = (StaffInfo) item.getItemValue();
            ((CheckableStarContactItemViewHolder) holder).update((StaffInfo) item.getItemValue(),
                    PickManager.getInstance().getStaffCheckStatus(staffInfo.getUserId()));
        } else {
            // Rows with no branch of their own, such as friends, groups and dividers, are passed
            // their raw value through the holder's own update.
            holder.update(item.getItemValue());
        }
    }

    /**
     * Like the other listener setters, this only stores the listener; onCreateViewHolder reads it
     * when it builds the next holder of that type.
     */
    public void setOnCompanyCategoryItemClickListener(OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener) {
        this.onCompanyCategoryItemClickListener = onCompanyCategoryItemClickListener;
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public void setOnOtherCompanyItemClickListener(OnOtherCompanyItemClickListener onOtherCompanyItemClickListener) {
        this.onOtherCompanyItemClickListener = onOtherCompanyItemClickListener;
    }

    public void setOnMyFriendItemClickListener(OnMyFriendItemClickListener onMyFriendItemClickListener) {
        this.onMyFriendItemClickListener = onMyFriendItemClickListener;
    }

    public void setOnMyGroupItemClickListener(OnMyGroupItemClickListener onMyGroupItemClickListener) {
        this.onMyGroupItemClickListener = onMyGroupItemClickListener;
    }

    public void setOnMyOriganItemClickListener(OnMyOriganItemClickListener onMyOriganItemClickListener) {
        this.onMyOriganItemClickListener = onMyOriganItemClickListener;
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    public void setOnStaffItemLongClickListener(OnStaffItemLongClickListener onStaffItemLongClickListener) {
        this.onStaffItemLongClickListener = onStaffItemLongClickListener;
    }

    public void setOnStarContactCategoryItemClickListener(OnStarContactCategoryItemClickListener onStarContactCategoryItemClickListener) {
        this.onStarContactCategoryItemClickListener = onStarContactCategoryItemClickListener;
    }

    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener onStarContactItemLongClickListener) {
        this.onStarContactItemLongClickListener = onStarContactItemLongClickListener;
    }

    public void setOnMycollectCategoryItemClicklistener(OnMycollectCategoryItemClicklistener onMycollectCategoryItemClicklistener)  {
        this.onMycollectCategoryItemClicklistener = onMycollectCategoryItemClicklistener;

    }

    public void setOnMyFocusOrgtypeCategoryClickListener(OnMyFocusOrgtypeCategoryClickListener listener)  {

        onMyFocusOrgtypeCategoryClickListener = listener;
    }

    public void setOnMyorgCategoryItemClickListener(OnMyorgCategoryItemClickListener listener) {
        onMyorgCategoryItemClickListener = listener;
    }

    /**
     * position must be a valid index in items, or List.remove throws; a full refresh follows the
     * single-row removal so rows after it are rebound with their new positions.
     */
    public void removeData(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();

        }

    /**
     * Unlike expandCompany, this runs in pick mode too; it does nothing for an empty group,
     * inserts the group at index 2 after the two leading rows, and removes by equality.
     */
    public void expandZuzhi(boolean expand) {
        if (focuszuzhi_Expanded != expand && !myfocus_zuzhi.isEmpty()) {
            focuszuzhi_Expanded = expand;
            if (expand) {
                items.addAll(2,myfocus_zuzhi);
                notifyDataSetChanged();
            } else {

                items.removeAll(myfocus_zuzhi);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * The department group follows the organization group and one more row, e.g. with 5
     * organizations open it goes in at 8, and with them closed at 3.
     */
    public void expandBumen(boolean expand) {

        if (focusbumen_Expanded != expand && !myfocus_bumen.isEmpty()) {
            focusbumen_Expanded = expand;
            if (expand) {
                //展开
                if (focuszuzhi_Expanded){
                    items.addAll(myfocus_zuzhi.size() +3, myfocus_bumen);
                }else {
                    items.addAll(3,myfocus_bumen);
                }

                notifyDataSetChanged();
            } else {
                 items.removeAll(myfocus_bumen);
                 notifyDataSetChanged();
            }
        }

    }

    /**
     * The work group's index is 4 plus the size of each open group before it, e.g. 5 organizations
     * and 2 departments both open give 11, only the 2 departments give 6, and neither gives 4.
     */
    public void expandGongzuozu(boolean expand) {

        if (focusGongzuozu_Expanded != expand && !myfocus_gongzuozu.isEmpty()) {
            focusGongzuozu_Expanded = expand;
            if (expand) {
                //展开
                if (focusbumen_Expanded&&!focuszuzhi_Expanded){
                    items.addAll(myfocus_bumen.size()+4,myfocus_gongzuozu);
                }else if (focuszuzhi_Expanded&&!focusbumen_Expanded){
                    items.addAll(myfocus_zuzhi.size()+4,myfocus_gongzuozu);

                }else if (focuszuzhi_Expanded&&focusbumen_Expanded){
                    items.addAll(myfocus_zuzhi.size() +4+ myfocus_bumen.size(), myfocus_gongzuozu);
                }else {
                    items.addAll(4,myfocus_gongzuozu);
                }

                notifyDataSetChanged();
            } else {

                items.removeAll(myfocus_gongzuozu);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Pick mode or an empty myorgs list makes this a no-op; expanding inserts the group at index 2
     * and collapsing removes by equality.
     */
    public void expandMyOrg(boolean expand) {
        if (enablePick) {
            return;
        }
        if (myOrgExpanded != expand && !myorgs.isEmpty()) {

            myOrgExpanded = expand;
            if (expand) {
                // My organizations keep their own expand state, separate from the star contact
                // section.
                items.addAll(2, myorgs);
                notifyDataSetChanged();
            } else {
                items.removeAll(myorgs);
                notifyDataSetChanged();
            }
        }
    }


}
