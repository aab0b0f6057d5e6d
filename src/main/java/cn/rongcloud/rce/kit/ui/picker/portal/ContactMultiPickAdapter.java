/*
 * Adapts the base contact list for a multi-pick screen. onCreateViewHolder maps each view type, a
 * layout resource id, to a holder and hands it the matching listener from the setters, and
 * onBindViewHolder fills that holder from the ItemWrapper at the same position in the shared items
 * list. Two flags feed the section headers and are changed by expandStarContact and expandMyOrg,
 * which splice starContacts or myorgs into items. The delete button on a focused-organization row
 * posts a cancel-focus request with OkHttp, whose results reach the main thread through the
 * handler field or a posted Runnable. A holder keeps the listener it got when it was created, so
 * listeners should be set before the list is shown.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactCategoryItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactDepartItemInfo;
import cn.rongcloud.rce.kit.gongzuoquan.GZQcontactOrganizationItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.OnMyorgCategoryItemClickListener;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.GZQmycollectCategoryItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusOrgItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyfocusCategoryItemNoinViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyfocusOrgtypeCategoryItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.OnMycollectCategoryItemClicklistener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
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
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyFriendItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyGroupItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyOriganItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.OrganizationItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.OtherCompanyItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.StarContactCategoryItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMultiPickAdapter extends BaseContactAdapter {
    private static final String TAG = "contactMultiPickAdapter";
    /**
     * Given to each checkable starred-contact holder at creation, so a check on such a row is
     * reported to whoever set it.
     */
    private OnCheckStaffItemListener checkStaffListener;
    /**
     * Shared by three holder types: focused-organization rows, GZQ department rows and regular
     * department rows.
     */
    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    private OnMyOriganItemClickListener onMyOriganItemClickListener;
    private OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;
    private OnMyFriendItemClickListener onMyFriendItemClickListener;
    private OnMyGroupItemClickListener onMyGroupItemClickListener;
    private OnStarContactCategoryItemClickListener onStarContactCategoryItemClickListener;//我的收藏副标题点击监听
    private OnMycollectCategoryItemClicklistener onMycollectCategoryItemClicklistener;//通讯组副标题点击监听
    private OnMyorgCategoryItemClickListener onMyorgCategoryItemClickListener;//我的组织副标题点击监听
    /**
     * Both flags start true and are read by the matching header on every bind; within this class
     * only the expand methods below change them.
     */
    private boolean starContactExpanded = true; // 收藏的联系人是否可见
    private boolean orignationExpanded = true; // 我的组织是否可见

    /**
     * Passes true as the base adapter's second argument together with showOfficialNumbers;
     * everything else is supplied later through the setters.
     */
    public ContactMultiPickAdapter(Fragment fragment, boolean showOfficialNumbers) {
        super(fragment, true, showOfficialNumbers);
    }

    public void setCheckStaffListener(OnCheckStaffItemListener listener) {
        this.checkStaffListener = listener;
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener listener) {
        this.onOrganizationItemClickListener = listener;
    }

    public void setOnMyOriganItemClickListener(OnMyOriganItemClickListener listener) {
        this.onMyOriganItemClickListener = listener;
    }

    public void setOnOtherCompanyItemClickListener(OnOtherCompanyItemClickListener listener) {
        this.onOtherCompanyItemClickListener = listener;
    }

    public void setOnMyFriendItemClickListener(OnMyFriendItemClickListener listener) {
        this.onMyFriendItemClickListener = listener;
    }

    public void setOnMyGroupItemClickListener(OnMyGroupItemClickListener listener) {
        this.onMyGroupItemClickListener = listener;
    }

    /**
     * Each branch inflates the layout named by viewType without attaching it to parent, wraps it
     * in its holder and wires in the current listener field, which is still null if its setter was
     * never called. Any view type not listed throws IllegalStateException.
     */
    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        Log.i(TAG,"\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014contactMultiPickAdapteronCreateViewHolder"+viewType);

        if(viewType==R.layout.gzq_myorg_category_item){
            View view = inflater.inflate(R.layout.gzq_myorg_category_item, parent, false);
            holder = new GZQcontactCategoryItemViewHolder(view, true);
            ((GZQcontactCategoryItemViewHolder) holder).setOnMyOrgCategoryItemClickListener(onMyorgCategoryItemClickListener);//副标题点击事件

        }else if(viewType==R.layout.gzq_tongxunzu_category_item){
            View view = inflater.inflate(R.layout.gzq_tongxunzu_category_item, parent, false);
            // The tongxunzu and mycollect category layouts both use
            // GZQmycollectCategoryItemViewHolder with the same listener, so onBindViewHolder binds
            // them in a single branch.
            holder = new GZQmycollectCategoryItemViewHolder(view);
            ((GZQmycollectCategoryItemViewHolder) holder).setOnMycollectCategoryItemClicklistener(onMycollectCategoryItemClicklistener);//副标题点击事件
        }else if(viewType==R.layout.gzq_myfocus_orgitem){//根据布局文件创建对应的viewholder
            View view = inflater.inflate(R.layout.gzq_myfocus_orgitem, parent, false);
            holder = new MyFocusOrgItemViewHolder(view);
            ((MyFocusOrgItemViewHolder) holder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        }else if(viewType==R.layout.gzq_myfocus_category_item_noin){
            View view = inflater.inflate(R.layout.gzq_myfocus_category_item_noin, parent, false);
            // This adapter wires no listener into this header or into the orgtype category header
            // below.
            holder = new MyfocusCategoryItemNoinViewHolder(view);
        }else if(viewType==R.layout.gzq_contact_depart_item){//根据布局文件创建对应的viewholder
            View view = inflater.inflate(R.layout.gzq_contact_depart_item, parent, false);
            holder = new GZQcontactOrganizationItemViewHolder(view);
            ((GZQcontactOrganizationItemViewHolder) holder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        }else if(viewType==R.layout.gzq_mycollect_category_item){
            View view = inflater.inflate(R.layout.gzq_mycollect_category_item, parent, false);
            holder = new GZQmycollectCategoryItemViewHolder(view);
            ((GZQmycollectCategoryItemViewHolder) holder).setOnMycollectCategoryItemClicklistener(onMycollectCategoryItemClicklistener);
        }else if(viewType==R.layout.gzq_myfocus_orgtype_categoryitem){
            View view = inflater.inflate(R.layout.gzq_myfocus_orgtype_categoryitem, parent, false);
            holder = new MyfocusOrgtypeCategoryItemViewHolder(view, true);
        }
        else if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_company_category_item, parent, false);
            holder = new CompanyCategoryItemViewHolder(view, false);
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
            holder = new OrganizationItemViewHolder(view);
            ((OrganizationItemViewHolder) holder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_zuzhi) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_my_zuzhi, parent, false);
            holder = new MyOriganItemViewHolder(view);
            ((MyOriganItemViewHolder) holder).setOriganItemClickListener(onMyOriganItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_other_company) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_other_company, parent, false);
            holder = new OtherCompanyItemViewHolder(view);
            ((OtherCompanyItemViewHolder) holder).setOnOtherCompanyItemClickListener(onOtherCompanyItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_friend) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_my_friend, parent, false);
            holder = new MyFriendItemViewHolder(view);
            ((MyFriendItemViewHolder) holder).setOnMyFriendItemClickListener(onMyFriendItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_star_contact_category_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_star_contact_category_item, parent, false);
            holder = new StarContactCategoryItemViewHolder (view, true);
            ((StarContactCategoryItemViewHolder) holder).setOnStarContactCategoryItemClickListener(onStarContactCategoryItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_check_star_staff_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_check_star_staff_item, parent, false);
            holder = new CheckableStarContactItemViewHolder(view);
            ((CheckableStarContactItemViewHolder) holder).setCheckStaffListener(checkStaffListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_group) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_my_group, parent, false);
            holder = new MyGroupItemViewHolder(view);
            ((MyGroupItemViewHolder) holder).setOnMyGroupItemClickListener(onMyGroupItemClickListener);
        } else if (viewType == R.layout.rce_item_divider_20) {
            View view = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
            holder = new DividerItemViewHolder(view);
        } else {
            throw new IllegalStateException("unknown view type");
        }
        // With a watermark, every row except dividers has its background replaced by a transparent
        // hover selector; dividers keep the background from their layout.
        if (isShowWaterMark && !(holder instanceof DividerItemViewHolder)) {
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    /**
     * Dispatches on the holder's runtime type and the first match wins, so branch order matters if
     * one holder class extends another. Checkable starred rows take their checked state from
     * PickManager by user id, not from the holder. Department rows hide their divider when the
     * next row has the same view type: with department rows at 3 and 4 and a divider row at 5, row
     * 3 binds with false, and row 4, like the last row of the list, binds with true.
     */
    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, final int position) {
        // This wrapper object, not the position, is captured by the delete callbacks below, so the
        // later removal looks it up again instead of trusting an index that may have shifted.
        ItemWrapper wrapper = items.get(position);
        // Only the my-organization header receives the live orignationExpanded flag; the collect
        // header below is always bound with false, false.
        if (holder instanceof GZQcontactCategoryItemViewHolder) {
            ((GZQcontactCategoryItemViewHolder) holder).update((String)wrapper.getItemValue(), orignationExpanded, true);

        }
        else if (holder instanceof GZQmycollectCategoryItemViewHolder) {
            ((GZQmycollectCategoryItemViewHolder) holder).update((String)wrapper.getItemValue(), false, false);

        }
        else if(holder instanceof MyFocusOrgItemViewHolder){//如果是具体的组织机构项
            ((MyFocusOrgItemViewHolder) holder).update((GZQcontactDepartItemInfo)wrapper.getItemValue(), true);
            // A fresh click listener replaces the old one on every bind, so a recycled holder
            // always sends the id of the organization it currently shows.
            final GZQcontactDepartItemInfo info = (GZQcontactDepartItemInfo)wrapper.getItemValue();//当前项对应的组织数据
            //删除按钮点击事件处理
            ((MyFocusOrgItemViewHolder) holder).delete.setOnClickListener(new View.OnClickListener() {//添加点击响应事件
                @Override
                public void onClick(View v) {
                    //取消关注该组织
                        String uid = CacheTask.getInstance().getMyStaffInfo().getUserId();

                        // The user id and organization id go as multipart form fields, the
                        // organization id also appears in the URL path, and the cached session
                        // cookie is sent as the Cookie header.
                        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        //构造请求参数
                        builder.addFormDataPart("uid",uid);
                        builder.addFormDataPart("orgid", info.getId());

                        // This plain client only seeds Utils.createOkHttpBuilder; the call runs on
                        // the client built from that builder with a 5000 ms read timeout.
                        OkHttpClient client = new OkHttpClient();
                        String cookie = CacheTask.getInstance().getCookie();
                        //构造请求
                        Request request = new Request.Builder()
                                .url(RceApp.config.getAppServer() + "/organization/" + info.getId() + "/cancel_focus")
                                .addHeader("Cookie", cookie)
                                .post(builder.build())
                                .tag(context)
                                .build();
                        // okhttp3 的 response.body().string() 只能调用一次
                        Utils.createOkHttpBuilder(client)
                                .readTimeout(5000, TimeUnit.MILLISECONDS)
                                .build()
                                .newCall(request)
                                .enqueue(new okhttp3.Callback() {
                                    // A network failure keeps the row and shows a toast.
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.i("lfq","onFailure");
                                        // OkHttp runs enqueue callbacks on a worker thread, so the
                                        // toast text is passed to the handler instead of being
                                        // shown here.
                                        Message message = handler.obtainMessage();
                                        message.obj = "失败";
                                        handler.sendMessage(message);
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Only a successful HTTP status reaches the JSON check,
                                        // and the body is read once into msg and reused as the
                                        // toast text if the code does not match.
                                        if (response.isSuccessful()) {
                                            String msg = response.body().string();
                                            try {
                                                // org.json's get throws JSONException when code is
                                                // missing, which lands in the catch. A numeric 10000
                                                // and a string " 10000 " both pass, since the value
                                                // is turned into text and trimmed before the
                                                // compare.
                                                JSONObject jsonObject =
                                                        new JSONObject(msg);
                                                //    处理状态码
                                                if(jsonObject.get("code").toString().trim().equals("10000")) {
                                                    // The row is looked up again on the main thread, so
                                                    // the removal follows this row even if the list has
                                                    // shifted.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // indexOf finds the wrapper by equals. A result of
                                                            // -1 means the row is already gone, for example when
                                                            // two delete taps both succeed and the second finds
                                                            // nothing to remove.
                                                            int index = items.indexOf(wrapper);
                                                            if (index >= 0) {
                                                                removeData(index);
                                                            }
                                                        }
                                                    });
                                                }else{
                                                    // Any other code shows the raw response body as the
                                                    // toast.
                                                    Message message = handler.obtainMessage();
                                                    message.obj = msg;
                                                    handler.sendMessage(message);
                                                }
                                            } catch (JSONException e) {
                                                // A body that is not JSON, or that has no code
                                                // field, only prints a stack trace: no toast is
                                                // shown and the row stays.
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // The body goes only to the log; the toast shows the
                                            // failure prefix followed by the HTTP reason phrase.
                                            String msg = response.body().string();
                                            Log.i("lfq", response.message() + " error : body " + msg);
                                            // 回调不在主线程，提示交给 handler 显示
                                            Message message = handler.obtainMessage();
                                            message.obj = "失败：" + response.message();
                                            handler.sendMessage(message);
                                        }
                                    }
                                });
                }
            });
        }else if(holder instanceof GZQcontactOrganizationItemViewHolder) {
            ((GZQcontactOrganizationItemViewHolder)holder).update((GZQcontactDepartItemInfo)wrapper.getItemValue(), true);//将绑定的数据更新到相应的组件元素
        } else if (holder instanceof MyfocusOrgtypeCategoryItemViewHolder) {
            // Bound through the base update: this header gets a ContactDepartItemInfo and the noin
            // header below gets a String.
            holder.update((ContactDepartItemInfo) wrapper.getItemValue());
        }
        else if (holder instanceof MyfocusCategoryItemNoinViewHolder) {
            holder.update((String) wrapper.getItemValue());
        }
        else if (holder instanceof CompanyCategoryItemViewHolder) {
            ((CompanyCategoryItemViewHolder) holder).update((CompanyInfo) wrapper.getItemValue(), true);
        } else if (holder instanceof StarContactCategoryItemViewHolder) {
            ((StarContactCategoryItemViewHolder) holder).update((String)wrapper.getItemValue(), starContactExpanded, true);
        } else if (holder instanceof CheckableStarContactItemViewHolder) {
            ((CheckableStarContactItemViewHolder) holder).update((StaffInfo)wrapper.getItemValue(),
                    PickManager.getInstance().getStaffCheckStatus(((StaffInfo) wrapper.getItemValue()).getUserId()));
        } else if (holder instanceof OrganizationItemViewHolder) {
            // 下一项与当前项类型相同时不显示分割线
            if (position + 1 < getItemCount() && getItemViewType(position) == getItemViewType(position + 1)) {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) wrapper.getItemValue(), false);
            } else {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) wrapper.getItemValue(), true);
            }
        } else {
            // Holders for my organization, other company, friend, group and divider rows have no
            // branch above and get the raw item value through the base update.
            holder.update(wrapper.getItemValue());
        }
    }

    /**
     * These three header listeners are handed to the starred header, both collect-style headers
     * and the GZQ my-organization header when those holders are created.
     */
    public void setOnStarContactCategoryItemClickListener(OnStarContactCategoryItemClickListener listener) {
        this.onStarContactCategoryItemClickListener = listener;
    }

    public void setOnMycollectCategoryItemClicklistener(OnMycollectCategoryItemClicklistener listener) {
        this.onMycollectCategoryItemClicklistener = listener;
    }

    public void setOnMyorgCategoryItemClickListener(OnMyorgCategoryItemClickListener listener) {
        this.onMyorgCategoryItemClickListener = listener;
    }

    //取消关注结果的处理：有提示文字时显示提示，否则移除对应项
    private Handler handler = new Handler(){
        // The handler is built with the no-argument Handler constructor, so its messages run on
        // the looper of the thread that constructed the adapter; the request callbacks above rely
        // on this to get off the OkHttp thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null)
            {
                // The cast expects every obj to be a String, which holds for each sender in this
                // class.
                Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
            }else {
                // msg.what is read as the index to remove; obtainMessage leaves it at 0, so a
                // sender that sets no what but a null obj would remove the first row.
                removeData(msg.what);
            }
        }
    };
    /**
     * Removes by index rather than by object, then also calls notifyDataSetChanged, which rebinds
     * every row so positions and department divider choices are worked out again after the shift.
     */
    public void removeData(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }
    /**
     * 显示或隐藏我的组织分组
     *
     * @param visible 是否可见
     */
    public void expandMyOrg(boolean visible) {
        RceLog.e("expandMyOrg", ""+visible);
        // Returns early when the state already matches or there is nothing to show; with an empty
        // myorgs the flag is not updated either, so the header keeps its previous state.
        if (orignationExpanded == visible || myorgs.isEmpty()) {
            RceLog.e("organizationExpanded", ""+orignationExpanded);
            return;
        }
        orignationExpanded = visible;
        RceLog.e("myorgs", ""+myorgs.size());
        if (visible) {
            // Needs at least two items already in the list. With 5 items and 3 organizations, the
            // organizations fill indexes 2 to 4 and the former rows 2 to 4 move to 5 to 7.
            items.addAll(2, myorgs); // 插入到第2个位置
            notifyDataSetChanged();
        } else {
            // removeAll drops every item equal to any entry of myorgs wherever it now sits, so
            // rows added or removed since the insert do not matter.
            items.removeAll(myorgs);
            notifyDataSetChanged();
        }
    }


    /**
     * 显示或隐藏收藏的联系人
     *
     * @param visible 是否可见
     */
    public void expandStarContact(boolean visible) {
        // Same guard as expandMyOrg: no list change and no flag update when the state already
        // matches or starContacts is empty.
        if (starContactExpanded == visible || starContacts.isEmpty()) {
            return;
        }
        starContactExpanded = visible;
        if (visible) {
            // position is only logged: in pick mode the stars are appended, and in normal mode it
            // is one less than the insert index. With 10 items, pick mode logs 9 and adds the
            // stars from index 10, while normal mode logs 8 and inserts at 9, leaving the old last
            // item after them.
            int position;
            // 点选模式
            if (enablePick) {
                // 收藏的联系人显示在最后
                position = items.size() - 1;
                items.addAll(starContacts);
            } else { // 一般模式
                // 收藏的联系人插在最后一项之前
                position = items.size() - 2;
                // Needs at least one item, since an empty list would give an insert index of -1.
                items.addAll(position + 1, starContacts);
            }
            RceLog.e("startIndex", ""+position);
            RceLog.e("starContacts", ""+starContacts.size());
            notifyDataSetChanged();
        } else {
            // Removes by equality, as for the organizations, so the stars come out wherever they
            // now sit.
            items.removeAll(starContacts);
            notifyDataSetChanged();
        }
    }


}
