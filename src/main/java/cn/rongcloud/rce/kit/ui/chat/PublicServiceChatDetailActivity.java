/*
 * Shows a public service account's detail screen with its name, avatar, description and a link to
 * its home page. Info is first loaded through a callback that sets the action bar title and fills
 * the views on the UI thread, then fetched again from the server into the same field without
 * redrawing anything. openPublicService reads whichever copy is current, so the server result only
 * affects the home page link. The clear-history row of the layout is hidden.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.PublicServiceTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.PublicServiceInfo;

import io.rong.imkit.widget.AsyncImageView;

public class PublicServiceChatDetailActivity extends ChatDetailActivity {
    /**
     * Stored by onCreateActionBar; the info callback sets the title through it.
     */
    private BaseActivity.ActionBar actionBar;
    private TextView userNameTextView;
    private AsyncImageView portraitImageView;
    private TextView tvDetail;
    private PublicServiceInfo publicServiceInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activity_public_service_chat_detail);
        userNameTextView = (TextView) findViewById(R.id.tv_user_name);
        portraitImageView = (AsyncImageView) findViewById(R.id.userPortrait);
        tvDetail = (TextView) findViewById(R.id.tv_detail);

        View clearMessageView = findViewById(R.id.clearChatMessage);
        // Clearing chat messages is not offered for public service conversations.
        clearMessageView.setVisibility(View.GONE);

        PublicServiceTask.getInstance().getPublicServiceInfo(targetId, new SimpleResultCallback<PublicServiceInfo>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceInfo publicServiceInfo) {
                if (publicServiceInfo != null) {
                    PublicServiceChatDetailActivity.this.publicServiceInfo = publicServiceInfo;
                    actionBar.setTitle(PublicServiceChatDetailActivity.this.publicServiceInfo.getName());
                    userNameTextView.setText(PublicServiceChatDetailActivity.this.publicServiceInfo.getName());
                    // The portrait URL is used when present; otherwise an avatar is generated from
                    // the service id and name.
                    if (PublicServiceChatDetailActivity.this.publicServiceInfo.getPortraitUrl() != null && !TextUtils.isEmpty(PublicServiceChatDetailActivity.this.publicServiceInfo.getPortraitUrl())) {
                        portraitImageView.setAvatar(Uri.parse(PublicServiceChatDetailActivity.this.publicServiceInfo.getPortraitUrl()));
                    } else {
                        portraitImageView.setAvatar(PublicServiceChatDetailActivity.this.publicServiceInfo.getId(),
                                PublicServiceChatDetailActivity.this.publicServiceInfo.getName(),
                                R.drawable.rc_default_portrait);
                    }
                    tvDetail.setText(PublicServiceChatDetailActivity.this.publicServiceInfo.getDescription());
                }
            }
        });

        // The server copy replaces publicServiceInfo only when non-null, and no view is redrawn; a
        // failure is ignored, leaving the earlier copy in place.
        PublicServiceTask.getInstance().getPublicServiceInfoFromServer(targetId, new cn.rongcloud.rce.lib.Callback<PublicServiceInfo>() {
            @Override
            public void onSuccess(PublicServiceInfo info) {
                if (info != null) {
                    publicServiceInfo = info;
                }

            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {

            }
        });

        initCommonView();

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
    }

    /**
     * Takes the clicked view, whose context starts the implicit web view intent; setPackage limits
     * it to an activity in this app.
     */
    public void openPublicService(View view) {
        RceLog.e("openPublicService", "");
        // Without loaded info or a home page URL, the screen simply closes.
        if (publicServiceInfo != null && !TextUtils.isEmpty(publicServiceInfo.getHomePageUrl())) {
            Intent intent = new Intent("io.rong.imkit.intent.action.webview");
            intent.setPackage(view.getContext().getPackageName());
            intent.putExtra("url", publicServiceInfo.getHomePageUrl());
            view.getContext().startActivity(intent);
        } else {
            finish();
        }
    }
}
