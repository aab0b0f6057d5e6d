/*
 * Drives a contact portal list. Each view type is a layout resource id; onCreateViewHolder
 * inflates that layout, wraps it in a matching holder and hands the holder the listener currently
 * stored in a field, and onBindViewHolder picks how to bind a wrapped value by the holder's class.
 * The expand methods insert or remove inherited groups in the shared items list. Boolean flags
 * guard those methods and are also passed to category rows during binding. The delete button on
 * followed-organization rows sends a cancel request through OkHttp off the main thread and returns
 * through handler to remove the row or show the server's reply.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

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
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.GZQmycollectCategoryItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusOrgItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyfocusCategoryItemNoinViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyfocusOrgtypeCategoryItemViewHolder;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.OnMyFocusOrgtypeCategoryClickListener;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.OnMycollectCategoryItemClicklistener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyFriendItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyGroupItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.MyOriganItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.OrganizationItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.OtherCompanyItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.StarContactCategoryItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.StarContactItemViewHolder;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends BaseContactAdapter {

    /**
     * The listener fields are read only inside onCreateViewHolder, so each holder gets the value
     * its field held when that holder was made. A setter called later reaches only holders created
     * after the call.
     */
    protected OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;
    protected OnOrganizationItemClickListener onOrganizationItemClickListener;
    protected OnOtherCompanyItemClickListener onOtherCompanyItemClickListener;
    protected OnMyFriendItemClickListener onMyFriendItemClickListener;
    protected OnMyGroupItemClickListener onMyGroupItemClickListener;
    protected OnMyOriganItemClickListener onMyOriganItemClickListener;
    protected OnStarContactCategoryItemClickListener onStarContactCategoryItemClickListener;
    protected OnStaffItemClickListener onStaffItemClickListener;
    protected OnStaffItemLongClickListener onStaffItemLongClickListener;
    protected OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    /**
     * Assigned in onCreateViewHolder each time a company category row is inflated, so it points at
     * the most recently created one. It stays null until such a row exists, and setCompany needs
     * it to be non-null.
     */
    private RelativeLayout relayout_company;
    protected OnMycollectCategoryItemClicklistener onMycollectCategoryItemClicklistener;
    private OnMyFocusOrgtypeCategoryClickListener onMyFocusOrgtypeCategoryClickListener;
    private OnMyorgCategoryItemClickListener onMyorgCategoryItemClickListener;//我的组织点击

    /**
     * Shared by expandCompany and expandMyOrg, and bound into both the company and the my-org
     * category rows. It starts true, so expand(true) does nothing until expand(false) has run at
     * least once.
     */
    private boolean organizationExpanded = true;
    /**
     * Starts true like organizationExpanded. During binding it is handed to the star contact
     * category row, which draws from it whether the group is open.
     */
    private boolean starContactExpanded = true;
    /**
     * Flipped on each click of relayout_company in setCompany. It lives on the adapter, so it
     * keeps its value across clicks and rebinds.
     */
    private boolean isShow = true;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, and the
     * delete callback relies on it for all UI work. A message whose obj is set shows obj as a
     * toast. A message with a null obj is read as a position, and removeData(what) runs on it.
     */
    private Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj!=null){
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }else{
                removeData(msg.what);
            }

        }
    };

    /**
     * enablePick, the second argument of the base, is always false for this adapter. Only showMyGroupItem comes from
     * the caller.
     */
    public ContactAdapter(Fragment fragment, boolean showMyGroupItem) {
        super(fragment, false, showMyGroupItem);
    }

    /**
     * 重写的方法
     */

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch checks viewType against one layout id and wires up just one listener where
        // the holder takes one. The divider and no-data holders get none. Any id not listed throws
        // IllegalStateException. That includes any type the base might report without a branch
        // here.
        BaseItemViewHolder baseViewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        //我的组织
        if (viewType == R.layout.gzq_myorg_category_item) {
            View view = inflater.inflate(R.layout.gzq_myorg_category_item, parent, false);
            GZQcontactCategoryItemViewHolder holder = new GZQcontactCategoryItemViewHolder(view, true);
            holder.setOnMyOrgCategoryItemClickListener(onMyorgCategoryItemClickListener);
            baseViewHolder = holder;
        }
        //通讯组
        else if (viewType == R.layout.gzq_tongxunzu_category_item) {
            View view = inflater.inflate(R.layout.gzq_tongxunzu_category_item, parent, false);
            // The tongxunzu and mycollect category layouts share this holder class and its
            // listener. Clicks from either row reach onMycollectCategoryItemClicklistener, and
            // onBindViewHolder binds both the same way.
            GZQmycollectCategoryItemViewHolder holder = new GZQmycollectCategoryItemViewHolder<>(view);
            holder.setOnMycollectCategoryItemClicklistener(onMycollectCategoryItemClicklistener);
            baseViewHolder = holder;
        }
        //我的关注-组织
        else if (viewType == R.layout.gzq_myfocus_orgitem) {
            View view = inflater.inflate(R.layout.gzq_myfocus_orgitem, parent, false);
            MyFocusOrgItemViewHolder holder = new MyFocusOrgItemViewHolder(view);
            holder.setOnOrganizationItemClickListener(onOrganizationItemClickListener);
            baseViewHolder = holder;
        }
        //我的关注-组织
        else if (viewType == R.layout.gzq_myfocus_orgitem_nopick) {
            View view = inflater.inflate(R.layout.gzq_myfocus_orgitem_nopick, parent, false);
            // Same holder and listener as gzq_myfocus_orgitem; only the layout differs.
            // onBindViewHolder sets a click listener on holder.delete, so this layout must supply
            // that view too.
            MyFocusOrgItemViewHolder holder = new MyFocusOrgItemViewHolder(view);
            holder.setOnOrganizationItemClickListener(onOrganizationItemClickListener);
            baseViewHolder = holder;
        }
        //nodata
        else if (viewType == R.layout.gzq_myfocus_category_item_noin) {
            View view = inflater.inflate(R.layout.gzq_myfocus_category_item_noin, parent, false);
            // No listener is attached. onBindViewHolder gives this row a String value.
            baseViewHolder = new MyfocusCategoryItemNoinViewHolder(view);
        }
        //我的关注-部门
        else if (viewType == R.layout.gzq_contact_depart_item) {
            View view = inflater.inflate(R.layout.gzq_contact_depart_item, parent, false);
            GZQcontactOrganizationItemViewHolder holder = new GZQcontactOrganizationItemViewHolder(view);
            holder.setOnOrganizationItemClickListener(onOrganizationItemClickListener);
            baseViewHolder = holder;
        }
        //我的收藏
        else if (viewType == R.layout.gzq_mycollect_category_item) {
            View view = inflater.inflate(R.layout.gzq_mycollect_category_item, parent, false);
            GZQmycollectCategoryItemViewHolder holder = new GZQmycollectCategoryItemViewHolder<>(view);
            holder.setOnMycollectCategoryItemClicklistener(onMycollectCategoryItemClicklistener);

            baseViewHolder = holder;
        }

        //我的关注 组织/部门/工作组
        else if (viewType == R.layout.gzq_myfocus_orgtype_categoryitem) {
            View view = inflater.inflate(R.layout.gzq_myfocus_orgtype_categoryitem, parent, false);
            MyfocusOrgtypeCategoryItemViewHolder holder = new MyfocusOrgtypeCategoryItemViewHolder(view, true);
            holder.setOriganItemClickListener(onMyFocusOrgtypeCategoryClickListener);
            baseViewHolder = holder;

        }

        else if (viewType==R.layout.rce_contactx_contact_my_zuzhi){
            View view = inflater.inflate(R.layout.rce_contactx_contact_my_zuzhi, parent, false);
            MyOriganItemViewHolder holder = new MyOriganItemViewHolder(view);
            holder.setOriganItemClickListener(onMyOriganItemClickListener);
            baseViewHolder = holder;
        }

        else if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_company_category_item, parent, false);
            CompanyCategoryItemViewHolder holder = new CompanyCategoryItemViewHolder(view, false);
            // The company row view is captured here for setCompany, separately from the listener
            // the holder receives.
            relayout_company = (RelativeLayout) view.findViewById(R.id.relayout_company);
            holder.setOnCompanyCategoryItemClickListener(onCompanyCategoryItemClickListener);
            baseViewHolder = holder;
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
            OrganizationItemViewHolder holder = new OrganizationItemViewHolder(view);
            holder.setOnOrganizationItemClickListener(onOrganizationItemClickListener);
            baseViewHolder = holder;
        } else if (viewType == R.layout.rce_contactx_contact_other_company) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_other_company, parent, false);
            OtherCompanyItemViewHolder holder = new OtherCompanyItemViewHolder(view);
            holder.setOnOtherCompanyItemClickListener(onOtherCompanyItemClickListener);
            baseViewHolder = holder;
        } else if (viewType == R.layout.rce_contactx_contact_my_friend) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_my_friend, parent, false);
            MyFriendItemViewHolder holder = new MyFriendItemViewHolder(view);
            holder.setOnMyFriendItemClickListener(onMyFriendItemClickListener);
            baseViewHolder = holder;
        }
        //我的群组
        else if (viewType == R.layout.rce_contactx_contact_my_group) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_my_group, parent, false);
            MyGroupItemViewHolder holder = new MyGroupItemViewHolder(view);
            holder.setOnMyGroupItemClickListener(onMyGroupItemClickListener);
            baseViewHolder = holder;
        } else if (viewType == R.layout.rce_contactx_contact_star_contact_category_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_star_contact_category_item, parent, false);
            StarContactCategoryItemViewHolder holder = new StarContactCategoryItemViewHolder(view, true);
            holder.setOnStarContactCategoryItemClickListener(onStarContactCategoryItemClickListener);
            baseViewHolder = holder;
        } else if (viewType == R.layout.rce_contactx_contact_star_staff_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_star_staff_item, parent, false);
            StarContactItemViewHolder holder = new StarContactItemViewHolder(view);
            holder.setClickListener(onStaffItemClickListener);
            holder.setOnStarContactItemLongClickListener(onStarContactItemLongClickListener);
            baseViewHolder = holder;
        } else if (viewType == R.layout.rce_item_divider_20) {
            View view = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
            // Dividers take no listener and keep their own background in the watermark step below.
            baseViewHolder = new DividerItemViewHolder(view);
        } else
            throw new IllegalStateException("unknown view type");

        // With a watermark shown, every holder except a divider has its layout background replaced
        // by the hover-transparent selector.
        if (isShowWaterMark) {
            if (!(baseViewHolder instanceof DividerItemViewHolder)) {
                baseViewHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
        }

        return baseViewHolder;
    }

    /**
     * Inserts the department wrappers directly after position 0 and rebinds position 0 so its
     * header reflects the new flag. Collapsing deletes every item whose value is a
     * ContactDepartItemInfo, wherever it sits. It then reports a range of
     * contactDepartItemInfos.size() starting at 1, which matches the list only if those rows are
     * exactly the ones at 1 onward.
     */
    public void expandCompany(boolean expanded) {
        if (enablePick) { //不允许展开合并
            return;
        }
        RceLog.e("expandCompany",expanded+"");
        // The flag is left untouched when the list is empty. Once data arrives, the next call with
        // the other value takes effect.
        if (organizationExpanded == expanded || contactDepartItemInfos.isEmpty()) {
            return;
        }
        organizationExpanded = expanded;
        if (expanded) {
            // Example: with three departments, wrappers go to indexes 1, 2 and 3, and the inserted
            // range reported is (1, 3).
            for (int i = 0; i < contactDepartItemInfos.size(); i++)
                items.add(1 + i, contactDepartItemInfos.get(i));
            notifyItemChanged(0);
            notifyItemRangeInserted(1, contactDepartItemInfos.size());
        } else {
            for (Iterator<ItemWrapper> iter = items.iterator(); iter.hasNext(); ) {
                ItemWrapper wrapper = iter.next();
                if (wrapper.getItemValue() instanceof ContactDepartItemInfo) {
                    iter.remove();
                }
            }
            notifyItemChanged(0);
            notifyItemRangeRemoved(1, contactDepartItemInfos.size());
        }
    }

    public void setCompany() {
        // Replaces any click listener already on that view. context comes from the base adapter.
        relayout_company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips isShow, so the two messages alternate.
                if (isShow) {
                    Toast.makeText(context, "别点我", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "再点一次", Toast.LENGTH_SHORT).show();
                }
                isShow = !isShow;
            }
        });
    }

    /**
     * Expanding appends the star contacts to the end of items, which assumes their group is the
     * last section. Collapsing removes every element equal to one in starContacts. Both paths
     * rebind the whole list instead of reporting a range.
     */
    public void expandStarContact(boolean expanded) {
        if (enablePick) //不允许展开合并
            return;

        if (starContactExpanded == expanded || starContacts.isEmpty())
            return;
        starContactExpanded = expanded;

        if (expanded) {
            // Taken before the append and used only for the log line.
            int startIndex = items.size() - 1;
            items.addAll(starContacts);
            RceLog.e("startIndex",startIndex+"");
            RceLog.e("starContacts",starContacts.size()+"");
            notifyDataSetChanged();
        } else {
            items.removeAll(starContacts);
            notifyDataSetChanged();
        }
    }

    /**
     * Only StaffInfo values are compared, and only the first one whose user id matches is removed.
     * Later duplicates stay. getUserId() is the receiver of equals, so a null userid matches
     * nothing, and a missing id leaves the list unchanged.
     */
    public void removeStarContact(String userid) {
        Iterator<ItemWrapper> iterator = items.iterator();
        int position = 0;
        while (iterator.hasNext()) {
            ItemWrapper next = iterator.next();
            if (next.getItemValue() instanceof StaffInfo) {
                if (((StaffInfo) next.getItemValue()).getUserId().equals(userid)) {
                    iterator.remove();
                    notifyItemRemoved(position);
                    break;
                }
            }
            // The counter moves with the iterator and the loop breaks right after a removal, so
            // position is the removed element's index. Example: for [header, A, B], removing B
            // gives positions 0, 1, 2 and notifyItemRemoved(2).
            position++;
        }
    }

    @Override
    public void onBindViewHolder(final BaseItemViewHolder holder, final int position) {
        // Binding dispatches on the holder's class, not on the view type. item is final so the
        // delete callback can later find this same wrapper with indexOf after other rows have
        // moved.
        final ItemWrapper item = items.get(position);


        // The my-org header gets organizationExpanded, the same flag used by the company header.
        if (holder instanceof GZQcontactCategoryItemViewHolder) {
            ((GZQcontactCategoryItemViewHolder) holder).update((String) item.getItemValue(), organizationExpanded, true);
        } else if (holder instanceof MyFocusOrgItemViewHolder) {
            ((MyFocusOrgItemViewHolder) holder).update((GZQcontactDepartItemInfo) item.getItemValue(), true);
            // dep is captured so its id can build the request URL when the delete button is
            // pressed.
            final GZQcontactDepartItemInfo dep = (GZQcontactDepartItemInfo) item.getItemValue();
            ((MyFocusOrgItemViewHolder) holder).delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The user id is read from the cached staff info at click time, not at bind
                    // time.
                    String uid = CacheTask.getInstance()
                            .getMyStaffInfo()
                            .getUserId();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("uid", uid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // create is the static method inherited from RequestBody. Despite the class
                    // name, the body is the JSON text {"uid": ...} with an application/json media
                    // type.
                    RequestBody body = FormBody
                            .create(MediaType.parse("application/json"), jsonObject.toString());
                    // Each click builds a fresh client, then derives a second one through
                    // Utils.createOkHttpBuilder with a 5000 ms read timeout. The request runs on
                    // that derived client.
                    OkHttpClient client = new OkHttpClient();
                    String cookie = CacheTask.getInstance().getCookie();
                    String url = RceApp.config.getAppServer() + "/organization/" + dep.getId() + "/cancel_focus";

                    // The request carries the cached cookie and is tagged with the adapter's
                    // context.
                    Request request = new Request.Builder().url(url).addHeader("Cookie", cookie).post(body).tag(context).build();
                    Utils.createOkHttpBuilder(client).readTimeout(5 * 1000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // On failure the call is only logged. No toast is shown and the row
                            // stays.
                            Log.i("ContactAdapter","onFailure");
                        }
                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // OkHttp calls onResponse on a background thread, so each UI effect
                            // below goes through handler.
                            if (response.isSuccessful()) {
                                // The body can be read only once, so its text is kept in data for
                                // both the parse and the error toast.
                                final String data = response.body().string();
                                try {
                                    JSONObject jsonObject = new JSONObject(data);
                                    // The code field is turned into a string and trimmed before
                                    // the comparison. A missing field throws JSONException, which
                                    // the catch below swallows.
                                    String code = jsonObject.get("code").toString().trim();

                                    if (code.equals("10000")) {
                                        // The row's current position is looked up on the main
                                        // thread when the response arrives. Nothing is removed if
                                        // the row is no longer in the list.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int index = items.indexOf(item);
                                                if (index >= 0) {
                                                    removeData(index);
                                                }
                                            }
                                        });

                                    }else{
                                        // Only a code equal to "10000" removes the row. Any other
                                        // code sends the whole response text as obj, and
                                        // handleMessage shows it as a toast. what stays at its
                                        // default, but that value is not used because obj is
                                        // non-null.
                                        Message message = handler.obtainMessage();
                                        message.obj=data;
                                        handler.sendMessage(message);

                                    }
                                } catch (JSONException e) {
                                    // A body that is not valid JSON is only printed. Nothing is
                                    // removed and nothing is shown.
                                    e.printStackTrace();

                                }

                            } else {
                                // A non-2xx status logs the body and toasts the HTTP status
                                // message.
                                String data = response.body().string();
                                Log.i("ContactAdapter", response.message() + " error : body " + data);
                                // Toast must be shown on the main thread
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
        }
        else if(holder instanceof GZQcontactOrganizationItemViewHolder){
            ((GZQcontactOrganizationItemViewHolder) holder).update((GZQcontactDepartItemInfo) item.getItemValue(), true);
        }

        //我的关注 组织/部门/工作组
        else if (holder instanceof MyfocusOrgtypeCategoryItemViewHolder) {
            //id 0/1/2 分别对应部门/工作组/组织
            String id = ((ContactDepartItemInfo) item.getItemValue()).getId();

            // Ids "0", "1" and "2" pick focusbumen_Expanded, focusGongzuozu_Expanded and
            // focuszuzhi_Expanded. Any other id leaves the holder without an update call. Calling
            // equals on id requires a non-null id.
            if(id.equals("0")){
                ((MyfocusOrgtypeCategoryItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(),focusbumen_Expanded );
            }else if(id.equals("1")){
                ((MyfocusOrgtypeCategoryItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(),focusGongzuozu_Expanded);

            }else if(id.equals("2")){
                ((MyfocusOrgtypeCategoryItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(),focuszuzhi_Expanded);
            }
        }
        //我的关注-----nodata
        else if (holder instanceof MyfocusCategoryItemNoinViewHolder) {
            // The no-data row's value is a String, passed straight to the base update.
            holder.update((String) item.getItemValue());
        }
        //我的收藏
        else if(holder instanceof GZQmycollectCategoryItemViewHolder) {
            ((GZQmycollectCategoryItemViewHolder) holder).update((String) item.getItemValue(), false, false);
        } else if (holder instanceof CompanyCategoryItemViewHolder) {
            ((CompanyCategoryItemViewHolder) holder).update((CompanyInfo) item.getItemValue(), organizationExpanded);
        } else if (holder instanceof StarContactCategoryItemViewHolder) {

            //加载星标联系人 若无星标联系人 传false标记，收回item
            if (starContacts.size() > 0) {
                ((StarContactCategoryItemViewHolder) holder).update((String) item.getItemValue(), starContactExpanded, true);
            } else {
                ((StarContactCategoryItemViewHolder) holder).update((String) item.getItemValue(), starContactExpanded, false);

            }
        } else if (holder instanceof OrganizationItemViewHolder) {
            // A department row passes false when the next row has the same view type, and true
            // when it ends its run or the list. Example: department rows at 3, 4 and 5 with a
            // divider at 6 give false, false, true.
            if (position < getItemCount() - 1 && getItemViewType(position) == getItemViewType(position + 1)) {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(), false);
            } else {
                //最后一个item, 不显示分隔线
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) item.getItemValue(), true);
            }
        }
        else {
            // Every other holder, for example friend, group, star staff and divider rows, gets the
            // raw wrapped value.
            holder.update(item.getItemValue());
        }
    }

    /**
     * Setters only store the reference; see the note on the listener fields for when it takes
     * effect.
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

    public void setOnMycollectCategoryItemClicklistener(OnMycollectCategoryItemClicklistener onMycollectCategoryItemClicklistener) {
        this.onMycollectCategoryItemClicklistener = onMycollectCategoryItemClicklistener;
    }

    public void setOnMyFocusOrgtypeCategoryClickListener(OnMyFocusOrgtypeCategoryClickListener onMyFocusOrgtypeCategoryClickListener) {
        this.onMyFocusOrgtypeCategoryClickListener = onMyFocusOrgtypeCategoryClickListener;
    }

    public void setOnMyorgCategoryItemClickListener(OnMyorgCategoryItemClickListener onMyorgCategoryItemClickListener) {
        this.onMyorgCategoryItemClickListener = onMyorgCategoryItemClickListener;
    }

    /**
     * Called from handleMessage and from the delete callback's posted runnable, both on the
     * handler's thread. A position outside items makes the list remove throw. The removal is
     * reported as a single-item event and then as a full data change.
     */
    public void removeData(int position) {
        //移除指定下标的数据项
        items.remove(position);
        //通知适配器，数据集中，索引为position的数据已经移除掉，需要进行界面item移除操作
        notifyItemRemoved(position);
        //finally calls notifyDataSetChanged to update array indices correctly.
        notifyDataSetChanged();
    }


    /**
     * Each flag starts true and guards one inherited list: myfocus_zuzhi, myfocus_bumen or
     * myfocus_gongzuozu. The orgtype category rows read these flags during binding.
     */
    private boolean focuszuzhi_Expanded=true;
    private boolean focusbumen_Expanded=true;
    private boolean focusGongzuozu_Expanded=true;
    //关注的组织
    public void expandZuzhi(boolean expanded) {
        if (enablePick) //不允许展开合并
            return;

        if (focuszuzhi_Expanded == expanded || myfocus_zuzhi.isEmpty())
            return;
        focuszuzhi_Expanded = expanded;

        if (expanded) {
            items.addAll(2, myfocus_zuzhi);
            notifyDataSetChanged();
        } else {
            items.removeAll(myfocus_zuzhi);
            notifyDataSetChanged();
        }
    }
    //关注的部门
    public void expandBumen(boolean expanded) {
        if (enablePick) //不允许展开合并
            return;

        if (focusbumen_Expanded == expanded || myfocus_bumen.isEmpty())
            return;
        focusbumen_Expanded = expanded;

        // The base offset 3 is one past the zuzhi group's start, leaving room for this group's
        // header. Example: with two zuzhi rows expanded, the department rows go in at 3 + 2 = 5.
        // With zuzhi collapsed they go in at 3.
        if (expanded) {
            if(focuszuzhi_Expanded){
                items.addAll(3 + myfocus_zuzhi.size(), myfocus_bumen);
            }else {
                items.addAll(3, myfocus_bumen);

            }
            notifyDataSetChanged();

        } else {
            items.removeAll(myfocus_bumen);
            notifyDataSetChanged();

        }
    }
    //关注的工作组
    public void expandGongzuozu(boolean expanded) {
        if (enablePick) //不允许展开合并
            return;

        if (focusGongzuozu_Expanded == expanded || myfocus_gongzuozu.isEmpty())
            return;
        focusGongzuozu_Expanded = expanded;

        if (expanded) {
            // The base is 4, plus the size of each earlier group whose flag is set. Example: zuzhi
            // holds 2 and bumen holds 3, both expanded, so the insert index is 4 + 2 + 3 = 9. The
            // final else covers both groups being collapsed, which gives index 4.
            if(focusbumen_Expanded&&!focuszuzhi_Expanded){
                items.addAll(4+ myfocus_bumen.size(), myfocus_gongzuozu);

            }else if(focuszuzhi_Expanded&&!focusbumen_Expanded){
                items.addAll(4+ myfocus_zuzhi.size(), myfocus_gongzuozu);
            }else if(focuszuzhi_Expanded&&focusbumen_Expanded){
                items.addAll(4+ myfocus_zuzhi.size()+myfocus_bumen.size(), myfocus_gongzuozu);
            }else {
                items.addAll(4, myfocus_gongzuozu);
            }
            notifyDataSetChanged();
        } else {
            items.removeAll(myfocus_gongzuozu);
            notifyDataSetChanged();

        }
    }



    // 我的组织展开与合并
    public void expandMyOrg(boolean expanded) {
        // Shares organizationExpanded with expandCompany, so a call here changes that method's
        // guard and the company header's bound state. myorgs goes in at index 2, and collapsing
        // removes every element equal to one in myorgs.
        if (enablePick) //不允许展开合并
            return;
        RceLog.e("expandMyOrg",expanded+"");
        if (organizationExpanded == expanded || myorgs.isEmpty()) {
            RceLog.e("organizationExpanded",organizationExpanded+"");
            return;
        }
        organizationExpanded = expanded;
        RceLog.e("myorgs",myorgs.size()+"");

        if (expanded) {
            items.addAll(2, myorgs);
            notifyDataSetChanged();
        } else {
            items.removeAll(myorgs);
            notifyDataSetChanged();
        }
    }



}
