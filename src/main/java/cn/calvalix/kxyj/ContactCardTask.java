/*
 * Registers contact-card behaviour with ProviderConfig when the task initialises. Three pieces are
 * set. Picking a contact opens a native or web picker, chosen by RceApp.isSelectContactH5. The
 * info provider builds the UserInfo shown on a card in one of three ways: from the passed name and
 * portrait for visitors, from robot info for the file-transfer robot, or from staff info
 * otherwise. The click listener opens the matching detail screen. A forward filter is also
 * registered, which rebuilds contact-card messages with the current user as sender.
 */
package cn.calvalix.kxyj;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.contact.ContactCardSinglePickActivity;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactCardSinglePickH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskDispatcher;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.contactcard.ContactCardExtensionModule;
import io.rong.contactcard.IContactCardClickListener;
import io.rong.contactcard.IContactCardInfoProvider;
import io.rong.contactcard.IContactCardSelectListProvider;
import io.rong.contactcard.message.ContactMessage;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactCardTask extends ITask {
    @Override
    protected void onInit(final Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        ProviderConfig.setContactCardExtensionModule(new ContactCardExtensionModule(new IContactCardSelectListProvider() {
            @Override
            public void onContactPluginClick(int requestCode, Fragment fragment, RongExtension extension, IPluginModule pluginModule) {
                // When the web flag is set, the H5 picker loads the org page under appHostHttps in
                // single-pick mode, with JS name "org". Both branches return through
                // startActivityForPluginResult with the same requestCode and plugin.
                if (!RceApp.isSelectContactH5) {
                    Intent intent = new Intent(fragment.getActivity(), ContactCardSinglePickActivity.class);
                    extension.startActivityForPluginResult(intent, requestCode, pluginModule);
                } else {
                    Intent intent = new Intent(fragment.getActivity(), ContactCardSinglePickH5Activity.class);
                    intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org?singlepick=1");
                    intent.putExtra("jsName", "org");
                    extension.startActivityForPluginResult(intent, requestCode, pluginModule);
                }
            }
        }, new IContactCardInfoProvider() {
            @Override
            public void getContactAppointedInfoProvider(final String userId, final String name, String portraitUrl, final IContactCardInfoCallback contactInfoCallback) {
                // A visitor's card is built straight from the arguments without any lookup. An
                // empty portrait is replaced by an avatar generated from name and userId, and
                // exactly one UserInfo is delivered.
                if (UserType.VISITOR.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
                    if (TextUtils.isEmpty(portraitUrl)) {
                        portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(name, userId);
                    }
                    Uri uri = Uri.parse(portraitUrl);
                    UserInfo userInfo = new UserInfo(userId, name, uri);
                    List<UserInfo> list = new ArrayList<>();
                    list.add(userInfo);
                    contactInfoCallback.getContactCardInfoCallback(list);
                } else if (FeatureConfigManager.getInstance().getFileTransferRobotId().equals(userId)) {
                    UserTask.getInstance().getRobotUserInfo(userId, new SimpleResultCallback<UserBasicInfo>() {
                        @Override
                        public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                            List<UserInfo> list = new ArrayList<>();
                            // The robot is always named by the localized file-transfer string,
                            // whatever the server returns. An empty portrait URL falls back to a
                            // fixed drawable URI.
                            list.add(new UserInfo(userId, context.getString(R.string.rce_file_transfer), Uri.parse(TextUtils.isEmpty(userBasicInfo.getPortraitUrl()) ? "drawable://2131231624" : userBasicInfo.getPortraitUrl())));
                            contactInfoCallback.getContactCardInfoCallback(list);
                        }
                    });
                } else {
                    UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo staffInfo) {
                            // A missing staff record is reported to the callback as a null list
                            // rather than an empty one.
                            if (staffInfo != null) {
                                String nickName = staffInfo.getName();
                                // A non-empty alias takes precedence over the staff name.
                                if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                                    nickName = staffInfo.getAlias();
                                }
                                // The portrait here comes from generateDefaultAvatar(staffInfo),
                                // not from the portraitUrl argument, which this local shadows. The
                                // UserInfo id comes from staffInfo rather than the requested
                                // userId.
                                String portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                Uri uri = Uri.parse(portraitUrl);
                                UserInfo userInfo = new UserInfo(staffInfo.getUserId(), nickName, uri);
                                List<UserInfo> list = new ArrayList<>();
                                list.add(userInfo);
                                contactInfoCallback.getContactCardInfoCallback(list);
                            } else {
                                contactInfoCallback.getContactCardInfoCallback(null);
                            }
                        }
                    });
                }
            }

            // Left empty, so no info is ever delivered through this callback.
            @Override
            public void getContactAllInfoProvider(IContactCardInfoCallback contactInfoCallback) {
            }
        }, new IContactCardClickListener() {
            @Override
            public void onContactCardClick(View view, final ContactMessage message) {
                // Cards with a null or empty id are ignored on click.
                if (TextUtils.isEmpty(message.getId())) return;
                String fileRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                // The robot id is null-checked before comparing, and matching cards open
                // RobotDetailActivity with only the user id.
                if (fileRobotId != null && fileRobotId.equals(message.getId())) {
                    Intent intent = new Intent(view.getContext(), RobotDetailActivity.class);
                    intent.putExtra(Const.USER_ID, fileRobotId);
                    view.getContext().startActivity(intent);
                } else {
                    // Other cards open UserDetailActivity with the card's portrait and id.
                    // Ordinary contacts also get the card name and FROM_FRIEND set to false.
                    Intent intent = new Intent();
                    intent.putExtra(Const.PORTRAIT, message.getImgUrl());
                    intent.putExtra(Const.USER_ID, message.getId());
                    if (message.getId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                        intent.setClass(view.getContext(), UserDetailActivity.class);
                    } else {
                        intent.setClass(view.getContext(), UserDetailActivity.class);
                        intent.putExtra(Const.USER_NAME, message.getName()).putExtra(Const.FROM_FRIEND, false);
                    }
                    view.getContext().startActivity(intent);
                }
            }
        }));
        ProviderConfig.setForwardActionListeners(new ProviderConfig.ForwardActionListener() {
            @Override
            public Message onFilterMessage(UIMessage message) {
                // Only ContactMessage content is handled; any other content returns null. The
                // card's sender id is overwritten with the current user's id, and a new Message is
                // built for the same target id and conversation type.
                if (message.getContent() instanceof ContactMessage) {
                    ContactMessage contactMessage = (ContactMessage) message.getContent();
                    contactMessage.setSendUserId(RongIM.getInstance().getCurrentUserId());
                    return Message.obtain(message.getTargetId(), message.getConversationType(), contactMessage);
                }
                return null;
            }
        });
    }
}
