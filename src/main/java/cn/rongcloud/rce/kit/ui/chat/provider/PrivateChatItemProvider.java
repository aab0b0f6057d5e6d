/*
 * Works out the title and portrait for private conversation rows from locally stored robot or
 * staff records. peerId maps a conversation id to a user id, and subclasses can override it. The
 * title is taken from the robot name, then the staff alias, then the staff name, then IMKit's
 * default. The portrait is taken from the record's URL, then IMKit's portrait, then an avatar
 * generated from the name.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.widget.provider.PrivateConversationProvider;

/**
 * 会话列表中的单聊行：名称和头像取自本地通讯录（备注名优先）；文件传输助手、审批助手等机器人取机器人资料；
 * 没有头像时按名字生成默认头像。
 */
@ConversationProviderTag(conversationType = "private", portraitPosition = 1)
public class PrivateChatItemProvider extends PrivateConversationProvider {

    @Override
    public String getTitle(String targetId) {
        // Everything below, including the super fallback, uses the peer's user id rather than the
        // raw targetId.
        String userId = peerId(targetId);
        // A robot with no stored name falls through to the staff lookup below.
        if (isRobot(userId)) {
            UserBasicInfo robot = UserTask.getInstance().getRobotUserInfoFromDb(userId);
            if (robot != null && !TextUtils.isEmpty(robot.getName())) {
                return robot.getName();
            }
        }
        StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
        if (staffInfo != null) {
            if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                return staffInfo.getAlias();
            }
            if (!TextUtils.isEmpty(staffInfo.getName())) {
                return staffInfo.getName();
            }
        }
        return super.getTitle(userId);
    }

    @Override
    public Uri getPortraitUri(String targetId) {
        String userId = peerId(targetId);
        String portrait = null;
        String name = null;
        // Unlike getTitle, a robot id never looks up staff records here.
        if (isRobot(userId)) {
            UserBasicInfo robot = UserTask.getInstance().getRobotUserInfoFromDb(userId);
            if (robot != null) {
                portrait = robot.getPortraitUrl();
                name = robot.getName();
            }
        } else {
            StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
            if (staffInfo != null) {
                portrait = staffInfo.getPortraitUrl();
                name = staffInfo.getName();
            }
        }
        // Fallbacks apply only when the record gives no portrait; an IMKit Uri whose string is
        // empty also counts as no portrait.
        if (TextUtils.isEmpty(portrait)) {
            Uri uri = super.getPortraitUri(userId);
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                return uri;
            }
            // Without a known name no default avatar can be generated, so the row gets no
            // portrait.
            if (name == null) {
                return null;
            }
            portrait = DefaultPortraitGenerate.generateDefaultAvatar(name, userId);
        }
        // An empty generated value also results in null instead of an empty Uri.
        return TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait);
    }

    /**
     * 会话 targetId 对应的用户 id（单聊即 targetId 本身）
     */
    protected String peerId(String targetId) {
        return targetId;
    }

    private static boolean isRobot(String userId) {
        FeatureConfigManager config = FeatureConfigManager.getInstance();
        // A null id is never a robot; otherwise the id is compared with the two robot ids set in
        // FeatureConfigManager.
        return userId != null && (userId.equals(config.getFileTransferRobotId()) || userId.equals(config.getApprovalRobotId()));
    }
}
