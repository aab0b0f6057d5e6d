/*
 * Shows the detail card of a robot account identified by the Const.USER_ID extra, with a button
 * that opens a private conversation with it and closes this screen. The views are filled only
 * after the file-transfer helper info arrives asynchronously. Its portrait is then shown, and the
 * title and description are set only when the id matches the configured file-transfer robot.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.UserBasicInfo;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

public class RobotDetailActivity extends BaseActivity {

    private AsyncImageView portraitView;
    private TextView nameView;
    private TextView descriptionView;
    private Button sendMessageButton;

    private String userId;        // 要查看名片的 id
    /**
     * Empty defaults leave the name blank and the description hidden for any robot other than file
     * transfer.
     */
    private String title = "";
    private String description = "";
    private String portrait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_detail_info);

        userId = getIntent().getStringExtra(Const.USER_ID);

        // Wired immediately so sending works before the helper info arrives; initViews later
        // attaches an equivalent listener to the same button.
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IMTask.IMKitApi.startConversation(RobotDetailActivity.this,
                        Conversation.ConversationType.PRIVATE, userId, title);
                finish();
            }
        });

        // The portrait always comes from the file-transfer helper, whatever userId is. On failure
        // initViews never runs and the layout keeps its inflated state.
        FriendTask.getInstance().getFileTransferHelperInfo(new SimpleResultCallback<UserBasicInfo>() {
            @Override
            public void onSuccessOnUiThread(UserBasicInfo userInfo) {
                portrait = userInfo.getPortraitUrl();
                initViews();
            }
        });
    }

    private void initViews() {
        portraitView = (AsyncImageView) findViewById(R.id.img_portrait);
        nameView = (TextView) findViewById(R.id.tv_name);
        descriptionView = (TextView) findViewById(R.id.tv_detail);
        sendMessageButton = (Button) findViewById(R.id.btn_send);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IMTask.IMKitApi.startConversation(RobotDetailActivity.this,
                        Conversation.ConversationType.PRIVATE, userId, title);
                finish();
            }
        });

        initVariables();
        updateViews();
    }

    private void initVariables() {
        // The title is also the conversation title passed when sending, so other ids open the
        // conversation with an empty title.
        if (userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) { // 文件传输助手
            title = getResources().getString(R.string.rce_file_transfer);
            description = getResources().getString(R.string.rce_file_transfer_description);
        }
    }

    private void updateViews() {
        // common_file_robot is passed as the default image to use in place of the fetched portrait
        // URL.
        portraitView.setAvatar(portrait, R.drawable.common_file_robot);
        nameView.setText(title);
        // descriptionView shows description; it is hidden when description is empty.
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View customNav = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        customNav.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
