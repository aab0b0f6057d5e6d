/*
 * Lets the user turn notifications and push message details on or off. The detail switch mirrors
 * the server's push-content setting; each change is sent to the server and, on success, cached
 * through PushCacheHelper. The notification switch is loaded from SettingTask and works through
 * quiet hours: turning it off sets a long quiet period and disables the quiet-hours row, while
 * turning it on removes quiet hours. Each successful SDK call is mirrored into SettingTask's
 * record.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.lib.SettingTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.push.common.PushCacheHelper;

public class SetNotificationActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private ListItemTextView livNotificationQuiteHours;
    private ListItemSwitchButton lisBtnNotificationDetail;
    private boolean revertingNotifySwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_notification);
        final ListItemSwitchButton lisBtnNotification = (ListItemSwitchButton) findViewById(R.id.lisBtn_notification_receive);
        lisBtnNotificationDetail = (ListItemSwitchButton) findViewById(R.id.lisBtn_notification_detail);
        livNotificationQuiteHours = (ListItemTextView) findViewById(R.id.liv_notification_quite_hours);

        // The detail switch's listener is attached only when the server status request answers.
        initPushContentStatus();


        // The main switch's listener and the quiet-hours click handler are attached only inside
        // this callback, after the loaded value is applied. Applying the initial state therefore
        // never reaches onCheckedChanged, and the quiet-hours screen cannot be opened before the
        // setting is known.
        SettingTask.getInstance().getNeedNotify(new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean needNotify) {
                lisBtnNotification.setCheckedImmediately(needNotify);
                // The quiet-hours row is usable only while notifications are on.
                if (!needNotify) {
                    livNotificationQuiteHours.setEnabled(false);
                }
                lisBtnNotification.setSwitchButtonChangedListener(SetNotificationActivity.this);
                livNotificationQuiteHours.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SetNotificationActivity.this, SetNotificationQuiteHoursActivity.class));
                    }
                });
            }
        });
    }

    private void initPushContentStatus() {
        final CompoundButton.OnCheckedChangeListener detailListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPushContent(isChecked);
            }
        };
        // On success the server value is shown and also written to the local push cache; errors
        // are ignored, leaving the switch at its layout default.
        RongIMClient.getInstance().getPushContentShowStatus(new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                lisBtnNotificationDetail.setCheckedImmediately(aBoolean);
                lisBtnNotificationDetail.setSwitchButtonChangedListener(detailListener);
                PushCacheHelper.getInstance().setPushContentShowStatus(SetNotificationActivity.this, aBoolean);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                lisBtnNotificationDetail.setSwitchButtonChangedListener(detailListener);
            }
        });
    }


    /**
     * Both branches send the chosen status and, on success, cache that same value locally. On
     * failure only a toast is shown, and the cache is left unchanged.
     */
    private void showPushContent(final boolean isShow) {
        if (isShow) {
            RongIMClient.getInstance().setPushContentShowStatus(true, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    PushCacheHelper.getInstance().setPushContentShowStatus(SetNotificationActivity.this, isShow);
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    Toast.makeText(SetNotificationActivity.this, getString(R.string.rce_setting_notification_content_error), Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            RongIMClient.getInstance().setPushContentShowStatus(false, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    PushCacheHelper.getInstance().setPushContentShowStatus(SetNotificationActivity.this, isShow);
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    Toast.makeText(SetNotificationActivity.this, getString(R.string.rce_setting_notification_content_error), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }


    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Custom action bar: the back button finishes the activity, and the title is set from a
        // string resource.
        View actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton back = (ImageButton) actionBarView.findViewById(R.id.imgbtn_custom_nav_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) actionBarView.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_setting_notification);

    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (revertingNotifySwitch) {
            return;
        }

        // Checked: quiet hours are removed in the SDK and, on success, the local record is cleared
        // with a null start time and a zero span.
        if (isChecked) {
            livNotificationQuiteHours.setEnabled(true);
            RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    SettingTask.getInstance().updateNotificationQuiteHours(null, 0);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    revertNotifySwitch(buttonView, isChecked);
                }
            });
        } else {
            // Unchecked: quiet hours are set starting at the default time string with a span of
            // 1439, and the same pair is recorded locally on success so that both sides agree. On
            // an SDK error in either branch, the switch and the row's enabled state are restored
            // and the local record stays as it was.
            livNotificationQuiteHours.setEnabled(false);
            int spanMinutes = 1439;
            RongIM.getInstance().setNotificationQuietHours(getString(R.string.rce_notification_default_time), spanMinutes, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    SettingTask.getInstance().updateNotificationQuiteHours(getString(R.string.rce_notification_default_time), 1439);

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    revertNotifySwitch(buttonView, isChecked);
                }
            });
        }

    }

    private void revertNotifySwitch(CompoundButton buttonView, boolean isChecked) {
        revertingNotifySwitch = true;
        buttonView.setChecked(!isChecked);
        revertingNotifySwitch = false;
        livNotificationQuiteHours.setEnabled(!isChecked);
    }
}
