/*
 * Contact-style list adapter for the focus screen: it loads followed departments from the app
 * server and maps each row's layout id to a view holder. setFocusData resets the inherited state,
 * sends an asynchronous GET with the session cookie, and in the response callback appends one row
 * per department followed by a divider and two category rows. onCreateViewHolder treats the view
 * type as a layout resource id, inflates that layout and wires the matching listener field.
 * onBindViewHolder then dispatches on the holder class to the right update overload. items and
 * starContacts are inherited from ContactAdapter and are shared by both paths.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.os.Handler;
import android.os.Looper;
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
import cn.rongcloud.rce.kit.gongzuoquan.GZQmyorgModel;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactDepartItemInfo;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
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
 * 联系人列表
 */
public class MyFocusAdapter extends ContactAdapter {
    private boolean organizationExpanded = true;
    /**
     * Private and never reassigned in this class, so category rows always bind as expanded.
     */
    private boolean starContactExpanded = true;
    private boolean isShouw=true;


    /**
     * Overwritten each time a company category row is created, so it holds the view from the most
     * recent one.
     */
    private RelativeLayout relayout_company;


    /**
     * isShowWaterMark is passed up and read in onCreateViewHolder to make row backgrounds
     * transparent.
     */
    public MyFocusAdapter(Fragment fragment, boolean isShowWaterMark) {
        super(fragment, isShowWaterMark);
    }
    /**
     * Returns before the data arrives: rows are added later on the main thread once the response
     * is read, while the notifyDataSetChanged at the end fires right after the call is queued.
     */
    public void setFocusData(){
        reset();

        // Needs a cached staff record; if getMyStaffInfo returned null, this line would throw
        // before any request is made.
        String uid = CacheTask.getInstance().getMyStaffInfo().getUserId();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        String Cookie = CacheTask.getInstance().getCookie();
        // Sends the uid as a query parameter plus the cached cookie header, and tags the request
        // with the adapter's context.
        final Request request = new Request.Builder()
                .url(RceApp.config.getAppServer()+"/departments/myfocus?uid="+uid)
                .addHeader("Cookie",Cookie)
                .get()
                .tag(context)
                .build();


        // Derives a client from Utils.createOkHttpBuilder with a 5000 ms read timeout; a server
        // slower than that ends in onFailure.
        OkHttpClient client = Utils.createOkHttpBuilder(mOkHttpClient)
                .readTimeout(5000, TimeUnit.MILLISECONDS).build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call arg0, IOException e) {
                // Network errors and timeouts are logged and shown in a toast, and the list stays
                // as reset() left it.
                Log.i("MyFocusAdapter","onFailure");
                final String message = e.getMessage();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "失败："+message, Toast.LENGTH_SHORT).show();
                    }
                });


            }

            @Override
            public void onResponse(Call arg0, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body, which can be consumed only once, so it is
                    // captured here before parsing.
                    final String responseBody = response.body().string();
                    // Rows are added and the list notified on the main thread, where the adapter is read.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Expected shape: an object with code and result, where result holds data,
                                // an array that Gson turns into GZQmyorgModel objects; result is re-parsed
                                // from its text form to reach data.
                                JSONObject jsonObject = new JSONObject(responseBody);
                                String code=jsonObject.get("code").toString().trim();
                                String result=jsonObject.get("result").toString().trim();
                                JSONObject resultObject=new JSONObject(result);
                                String resultData=resultObject.get("data").toString().trim();
                                List<GZQmyorgModel> list=new Gson().fromJson(resultData,new TypeToken<List<GZQmyorgModel>>(){}.getType());

                                // Each department becomes a row whose view type is the
                                // gzq_contact_depart_item layout id, added to both items and starContacts.
                                for (GZQmyorgModel model:list) {
                                    GZQcontactDepartItemInfo info=new GZQcontactDepartItemInfo(model.getId(),
                                            model.getName(),model.getMember_count(),model.getVchar_p3());

                                    ItemWrapper departItemWrapper = new ItemWrapper<>(R.layout.gzq_contact_depart_item, info);
                                    items.add(departItemWrapper);
                                    starContacts.add(departItemWrapper);
                                }
                            } catch (JSONException e) {
                                // A JSONException can only come from the lookups before the loop, so a
                                // malformed payload adds no department rows.
                                e.printStackTrace();
                                Toast.makeText(context, "失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            // The fixed rows go after the departments. Example: with two departments,
                            // items gains five entries: department, department, divider, 我的关注, 科协组织云.
                            ItemWrapper dividerWrapper20 = new ItemWrapper<>(R.layout.rce_item_divider_20, null);
                            items.add(dividerWrapper20);
                            ItemWrapper starCategoryItemWrapper = new ItemWrapper<>(R.layout.gzq_mycollect_category_item,
                                    "我的关注");
                            items.add(starCategoryItemWrapper);
                            ItemWrapper myorgCategoryItemWrapper = new ItemWrapper<>(R.layout.gzq_myorg_category_item,
                                    "科协组织云");
                            items.add(myorgCategoryItemWrapper);
                            notifyDataSetChanged();
                        }
                    });

                } else {
                    // A non-success reply logs the status message and body, then shows the message
                    // in a toast.
                    String string = response.body().string();
                    Log.i("MyFocusAdapter",response.message()+" error : body " + string);
                    // Copied into a final local so the Runnable posted to the main looper can use
                    // it.
                    final String message = response.message();
                    // Toast 只能在主线程显示
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "失败："+message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });
        // Runs on the calling thread as soon as the call is queued; the response callback notifies
        // again once rows are added.
        notifyDataSetChanged();
    }


    /**
     * viewType is the layout id carried by ItemWrapper, so each branch inflates exactly that
     * layout; any layout id not listed here throws IllegalStateException.
     */
    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == R.layout.gzq_myorg_category_item) {
            View itemView = inflater.inflate(R.layout.gzq_myorg_category_item, parent, false);
            holder = new GZQcontactCategoryItemViewHolder(itemView,true);
        }else if (viewType == R.layout.gzq_contact_depart_item) {
            View itemView = inflater.inflate(R.layout.gzq_contact_depart_item, parent, false);
            holder = new GZQcontactOrganizationItemViewHolder(itemView);
            ((GZQcontactOrganizationItemViewHolder) holder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        }  else if (viewType == R.layout.gzq_mycollect_category_item) {
            View itemView = inflater.inflate(R.layout.gzq_mycollect_category_item, parent, false);
            holder = new GZQmycollectCategoryItemViewHolder(itemView);
            ((GZQmycollectCategoryItemViewHolder) holder).setOnMycollectCategoryItemClicklistener(onMycollectCategoryItemClicklistener);
        }

        else if (viewType == R.layout.rce_contactx_contact_my_zuzhi) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_my_zuzhi, parent, false);
            holder = new MyOriganItemViewHolder(itemView);
            ((MyOriganItemViewHolder) holder).setOriganItemClickListener(onMyOriganItemClickListener);
        }else if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_company_category_item, parent, false);
            holder = new CompanyCategoryItemViewHolder(itemView,false);
            relayout_company=(RelativeLayout)itemView.findViewById(R.id.relayout_company);
            ((CompanyCategoryItemViewHolder) holder).setOnCompanyCategoryItemClickListener(onCompanyCategoryItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
            holder = new OrganizationItemViewHolder(itemView);
            ((OrganizationItemViewHolder) holder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_other_company) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_other_company, parent, false);
            holder = new OtherCompanyItemViewHolder(itemView);
            ((OtherCompanyItemViewHolder) holder).setOnOtherCompanyItemClickListener(onOtherCompanyItemClickListener);
        }else if (viewType == R.layout.rce_contactx_contact_my_friend) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_my_friend, parent, false);
            holder = new MyFriendItemViewHolder(itemView);
            ((MyFriendItemViewHolder) holder).setOnMyFriendItemClickListener(onMyFriendItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_my_group) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_my_group, parent, false);
            holder = new MyGroupItemViewHolder(itemView);
            ((MyGroupItemViewHolder) holder).setOnMyGroupItemClickListener(onMyGroupItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_star_contact_category_item) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_star_contact_category_item, parent, false);
            holder = new StarContactCategoryItemViewHolder(itemView,true);
            ((StarContactCategoryItemViewHolder) holder).setOnStarContactCategoryItemClickListener(onStarContactCategoryItemClickListener);
        } else if (viewType == R.layout.rce_contactx_contact_star_staff_item) {
            View itemView = inflater.inflate(R.layout.rce_contactx_contact_star_staff_item, parent, false);
            holder = new StarContactItemViewHolder(itemView);
            ((StarContactItemViewHolder) holder).setClickListener(onStaffItemClickListener);
            ((StarContactItemViewHolder) holder).setOnStarContactItemLongClickListener(onStarContactItemLongClickListener);
        } else if (viewType == R.layout.rce_item_divider_20) {
            View itemView = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
            holder = new DividerItemViewHolder(itemView);
        } else {
            throw new IllegalStateException("unknown view type") ;
        }

        // With the watermark on, every row except dividers gets the transparent hover selector so
        // the fragment's watermark background shows through.
        if (isShowWaterMark) {

            if (!(holder instanceof DividerItemViewHolder)) {
                // 除了分隔栏，其他布局方式设置背景，各自设置的则不能透明
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // The bound value is whatever the ItemWrapper holds, cast to the type each holder's update
        // expects; a mismatched value fails with ClassCastException.
        ItemWrapper wrapper = items.get(position);
        // Category rows built from a String get the fixed expanded flag; the 我的关注 holder below
        // gets false, false, which it does not read.
        if (holder instanceof GZQcontactCategoryItemViewHolder) {
            ((GZQcontactCategoryItemViewHolder) holder).update((String) wrapper.getItemValue()
                    , starContactExpanded,true);
        }else if (holder instanceof GZQcontactOrganizationItemViewHolder) {
            ((GZQcontactOrganizationItemViewHolder) holder).update((GZQcontactDepartItemInfo) wrapper.getItemValue(),true);
        } else if (holder instanceof GZQmycollectCategoryItemViewHolder) {
            ((GZQmycollectCategoryItemViewHolder) holder).update((String) wrapper.getItemValue()
                    , false,false);
        }

        else if (holder instanceof OrganizationItemViewHolder) {
            // Passes true when the next row has a different view type, that is, for the last
            // department in a run. Example: rows department, department, divider give false at
            // position 0 and true at position 1.
            if (position + 1 >= getItemCount() || getItemViewType(position) != getItemViewType(position + 1)) {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) wrapper.getItemValue(),true);
            } else {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) wrapper.getItemValue(),false);
            }
        } else {
            // Any other holder, such as divider, friend, group and star rows, goes through the
            // generic update(Object).
            holder.update(wrapper.getItemValue());
        }
    }
}
