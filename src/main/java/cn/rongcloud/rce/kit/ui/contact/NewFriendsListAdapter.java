/*
 * Binds friend requests to rows showing the requester's avatar, their name and a state label.
 * Tapping a row opens the user detail screen. For a request still in the INVITED state, tapping
 * the label accepts it through FriendTask. The label then shows the outcome and becomes a grey,
 * non-clickable label. init must run first, and the activity refreshes rows through addDatas and
 * onFriendRequestAccepted.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.FriendRequestInfo;
import cn.rongcloud.rce.lib.model.FriendStatus;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class NewFriendsListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "NewFriendsListAdapter";
    private Context context;
    private List<FriendRequestInfo> datas;
    private LayoutInflater inflater;

    /**
     * Must be called before the adapter is attached, because the backing list and the inflater are
     * created here. Calling it again also discards the current rows.
     */
    public void init(Context context) {
        this.context = context;
        datas = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces all rows with resultDatas and redraws them. A null list would fail at addAll.
     */
    public void addDatas(List<FriendRequestInfo> resultDatas) {
        datas.clear();
        datas.addAll(resultDatas);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rce_item_new_friends_list, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.bind(datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Shows a toast for the outcome, then forwards it to callback if one is given. A timed-out
     * request gets its own message, and every other failure gets a generic one.
     */
    private void doAccept(final String requestId, final SimpleResultCallback<Boolean> callback) {
            FriendTask.getInstance().acceptRequest(requestId, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText(context, context.getString(R.string.rce_request_friend_accepted), Toast.LENGTH_SHORT).show();
                    if (callback != null) callback.onSuccessOnUiThread(true);
                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    RceLog.d(TAG, "Accept request failed " + errorCode);
                    if (errorCode.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) { // 同意过期的请求
                        Toast.makeText(context, context.getString(R.string.rce_friends_request_timeout), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
                    }
                    if (callback != null) callback.onFailOnUiThread(errorCode);
                }
            });
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected View mainView;

        private AsyncImageView imgHead;
        private TextView tvName;
        private TextView tvDetail;
        private TextView tvShipState;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mainView = itemView;
            tvName = (TextView) itemView.findViewById(R.id.rce_title);
            imgHead = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            tvDetail = (TextView) itemView.findViewById(R.id.rce_detail);
            tvDetail.setVisibility(View.GONE);

            tvShipState = (TextView) itemView.findViewById(R.id.ship_state);

        }

        /**
         * Views are recycled, so each branch sets the label's text and style again. The INVITED
         * branch resets clickability, background and white text that an earlier grey row may have
         * left.
         */
        public void bind(final FriendRequestInfo friendRequestInfo) {
            tvName.setText(friendRequestInfo.getName());
            String portraitUrl = friendRequestInfo.getPortraitUrl();
            // Without a portrait URL, the avatar is drawn from the uid and name, with a default
            // portrait as fallback.
            if (TextUtils.isEmpty(portraitUrl))
                imgHead.setAvatar(friendRequestInfo.getUid(), friendRequestInfo.getName(), R.drawable.rc_default_portrait);
            else
                imgHead.setAvatar(Uri.parse(portraitUrl));
            /**
             * 点击跳转到用户详情
             */
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row click reads friendRequestInfo from this bind call, so a recycled row
                    // opens the user it currently shows.
                    Intent intent = new Intent(context, UserDetailActivity.class);
                    intent.putExtra(Const.USER_ID, friendRequestInfo.getUid());
                    intent.putExtra(Const.FROM_FRIEND, true);
                    context.startActivity(intent);
                }
            });

            if (friendRequestInfo.getState() == FriendStatus.INVITED) {
                tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accept));
                tvShipState.setClickable(true);
                tvShipState.setBackgroundResource(R.drawable.rce_shape_bg_accept);
                tvShipState.setTextColor(itemView.getResources().getColor(R.color.color_white));
                tvShipState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no network, accepting stops here with a toast and never calls
                        // FriendTask.
                        if (!Utils.isNetWorkAvailable(context)) {
                            Toast.makeText(context, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        doAccept(friendRequestInfo.getRequestId(), new SimpleResultCallback<Boolean>() {
                            @Override
                            public void onSuccessOnUiThread(Boolean result) {
                                if (result) {
                                    tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accepted));
                                    // Only a true result marks the row as accepted. The label
                                    // becomes plain grey, and the row's data state itself is not
                                    // changed here.
                                    updateFriendRequestButtonEnabled(tvShipState, itemView);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                super.onFailOnUiThread(errorCode);
                                // A timeout failure turns the label into a disabled "timed out"
                                // label. Other failures leave the accept button active so the user
                                // can retry.
                                if (errorCode.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                                    tvShipState.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                                    updateFriendRequestButtonEnabled(tvShipState, itemView);
                                }
                            }
                        });

                    }
                });

            } else if (friendRequestInfo.getState().equals(FriendStatus.TIME_OUT)) {
                tvShipState.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                updateFriendRequestButtonEnabled(tvShipState, itemView);
            } else {
                // Covers every state other than INVITED and TIME_OUT, including ACCEPT, so all of
                // them show as accepted.
                tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accepted));
                tvShipState.setClickable(false);
                tvShipState.setTextColor(itemView.getResources().getColor(R.color.color_read_receipt_grid_grey));
                tvShipState.setBackgroundResource(0);
            }
        }

    }

    /**
     * Marks only the first request whose uid equals userId as ACCEPT and redraws. Example: if rows
     * for uids "a" and "b" are INVITED and userId is "b", row "b" is rebound through the final
     * else branch and shows accepted. No match leaves everything unchanged.
     */
    public void onFriendRequestAccepted(String userId) {
        for (FriendRequestInfo info : datas) {
            if (userId.equals(info.getUid())) {
                info.setState(FriendStatus.ACCEPT);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Despite its name, this disables the label: it becomes non-clickable, loses its background
     * and turns grey. The text is left for the caller to set.
     */
    private void updateFriendRequestButtonEnabled(TextView tvShipState, View itemView) {
        tvShipState.setClickable(false);
        tvShipState.setBackgroundResource(0);
        tvShipState.setTextColor(itemView.getResources().getColor(R.color.color_read_receipt_grid_grey));
    }


}
