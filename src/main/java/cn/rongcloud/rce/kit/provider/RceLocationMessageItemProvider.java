/*
 * Shows location messages as a map snapshot with the place name in a side-specific bubble, and
 * gives a text summary for lists. A tap opens the SDK's AMap preview, but only when the AMap
 * network location class can be loaded. The view holder is stored in the view's tag by newView and
 * read back in bindView.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import io.rong.common.RLog;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.location.AMapPreviewActivity;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

@ProviderTag(messageContent = LocationMessage.class, showReadState = true)
public class RceLocationMessageItemProvider extends IContainerItemProvider.MessageProvider<LocationMessage> {
    private static final String TAG = "LocationMessageItemProvider";
    private Context mContext;

    @Override
    public View newView(Context context, ViewGroup group) {
        mContext = context;
        // Inflated without a parent; the caller attaches the view.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_location_message, null);
        RceLocationMessageItemProvider.ViewHolder holder = new RceLocationMessageItemProvider.ViewHolder();
        holder.img = (AsyncImageView) view.findViewById(R.id.rc_img);
        holder.title = (TextView) view.findViewById(R.id.rc_content);
        holder.mLayout = (FrameLayout) view.findViewById(R.id.rc_layout);
        holder.bgImg = (ImageView) view.findViewById(R.id.rc_location_text_background);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, LocationMessage content, UIMessage data) {
        ViewHolder holder = (ViewHolder) v.getTag();
        FrameLayout.LayoutParams params = null;

        Uri uri = content.getImgUri();
        RLog.d(TAG, "uri = " + uri);

        // Only a local file image is loaded. Any other or absent image URI shows the default
        // drawable.
        if (uri != null && uri.getScheme().equals("file")) {
            holder.img.setResource(uri);
        } else {
            holder.img.setDefaultDrawable();
        }

        // Keeps the title's width from the layout and lets its height wrap the place name.
        params = new FrameLayout.LayoutParams(holder.title.getLayoutParams().width,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;

        if (data.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.mLayout.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
            params.leftMargin = 0;
            holder.title.setLayoutParams(params);
            holder.bgImg.setBackgroundResource(R.drawable.rce_location_text_right);
        } else {
            // Received messages indent the title by 4dp converted to pixels. For example, at
            // density 2.0 that gives (int)(4 * 2.0) = 8 px; sent messages use 0.
            float density = v.getResources().getDisplayMetrics().density;
            params.leftMargin = (int) (4 * density);
            holder.title.setLayoutParams(params);
            holder.mLayout.setBackgroundResource(R.drawable.rc_ic_bubble_no_left);
            holder.bgImg.setBackgroundResource(R.drawable.rce_location_text_left);
        }

        holder.title.setText(content.getPoi());
    }

    @Override
    public Spannable getContentSummary(Context context, LocationMessage data) {
        // Lists always show the same fixed location label, never the place name.
        return new SpannableString(context.getResources().getString(R.string.rc_message_content_location));
    }

    @Override
    public Spannable getContentSummary(LocationMessage data) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, LocationMessage content, UIMessage message) {
        try {
            // 仅在集成了高德定位库时打开预览
            Class<?> aClass = Class.forName("com.amap.api.netlocation.AMapNetworkLocationClient");
            if (aClass != null) {
                Intent intent = new Intent(view.getContext(), AMapPreviewActivity.class);
                intent.putExtra("location", message.getContent());
                // NEW_TASK lets the start succeed when the view's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
        } catch (Exception e) {
            RLog.i(TAG, "Not default AMap Location");
            e.printStackTrace();
        }
    }

    /**
     * Caches the four child views that bindView updates, so it does not search for them on every
     * bind.
     */
    private static class ViewHolder {
        AsyncImageView img;
        TextView title;
        FrameLayout mLayout;
        ImageView bgImg;
    }

}
