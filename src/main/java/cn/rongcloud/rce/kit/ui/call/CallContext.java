/*
 * Static entry points for calls. init installs two hooks: a listener that turns incoming
 * conference calls into a ConferenceCallActivity launch, and a participant filter through which
 * LibCallContext opens a contact multi-picker and reads the picked ids back. The start methods
 * check for an ongoing VoIP call, network and runtime permissions, then delegate to LibCallContext
 * or launch ConferenceCallActivity directly. init must run first, because both the incoming-call
 * handling and the add-member flow exist only once it has installed them.
 */
package cn.rongcloud.rce.kit.ui.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.call.conference.ConferenceAction;
import cn.rongcloud.rce.kit.ui.call.conference.ConferenceCallActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactH5MultiPickActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactMultiPickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.ConferenceCallReceivedType;
import cn.rongcloud.rce.lib.conference.IConferenceCallReceivedListener;
import cn.rongcloud.rce.lib.conference.LibCallContext;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;

import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallContext {

    //add members request
    private static final int ADD_MEMBER = 120;

    /**
     * 初始化CallContext
     *
     * @param context 上下文
     */
    public static void init(Context context) {

        // The anonymous listener captures the context given to init and keeps using it for every
        // later incoming call.
        ConferenceCallClient.getInstance().setConferenceCallReceivedListener(new IConferenceCallReceivedListener() {
            @Override
            public void onConferenceCallReceived(ConferenceCallReceivedType conferenceCallReceivedType, ConferenceCallInfo conferenceCallInfo) {
                // Only RECEIVED maps to ACTION_CONFERENCE_ACCEPTOR. Every other received type
                // opens the activity with ACTION_CONFERENCE_RECEIVED_RESUME.
                handleReceivedConferenceCall(context, conferenceCallReceivedType.equals(ConferenceCallReceivedType.RECEIVED) ?
                        ConferenceAction.ACTION_CONFERENCE_ACCEPTOR : ConferenceAction.ACTION_CONFERENCE_RECEIVED_RESUME, conferenceCallInfo);
            }
        });
        // Both filter callbacks share ADD_MEMBER as the request code. This lets onAddMemberResult
        // recognise results coming from the picker that onAddMemberRequest started.
        LibCallContext.init(new LibCallContext.CallParticipantFilter() {
            @Override
            public void onAddMemberRequest(Context context, ArrayList<String> hidden) {
                // RceApp.isSelectContactH5 picks the H5 picker over the native one. The context is
                // cast to Activity on both paths, so callers must pass an Activity.
                if (!RceApp.isSelectContactH5) {
                    // Only the native picker path calls shutdownPick before starting. The H5 path
                    // does not.
                    PickManager.getInstance().shutdownPick();
                    SimpleContactMultiPickActivity.startPickForResult(
                            (Activity) context,
                            ADD_MEMBER,
                            null,
                            hidden,
                            16,
                            PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE,
                            null);
                }else {
                    SimpleContactH5MultiPickActivity.startPickForResult(
                            (Activity) context,
                            ADD_MEMBER,
                            null,
                            hidden,
                            16,
                            PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE,
                            null);
                }
            }

            @Override
            public List<String> onAddMemberResult(int requestCode, int resultCode, Intent data) {
                // The method returns null for any other request code, for missing data, or when
                // the selectedContacts extra is absent, so callers must handle null.
                if (requestCode == ADD_MEMBER && data != null) {
                    return data.getStringArrayListExtra("selectedContacts");
                }
                return null;
            }
        });
    }

    /**
     * The intent carries the initiator as HOST_ID, the internal and external participant status
     * lists, and the action's int value for ConferenceCallActivity to read.
     */
    private static void handleReceivedConferenceCall(Context context, ConferenceAction action, ConferenceCallInfo conferenceCallInfo) {
        Intent intent = new Intent(context, ConferenceCallActivity.class);
        intent.putExtra(Const.HOST_ID, conferenceCallInfo.getInitiator());
        intent.putParcelableArrayListExtra(Const.CONFERENCE_INTERNAL_MEMBERS_STATUS, conferenceCallInfo.getParticipantStatusList());
        intent.putParcelableArrayListExtra(Const.CONFERENCE_EXTERNAL_MEMBERS_STATUS, conferenceCallInfo.getExternalParticipantStatusList());
        intent.putExtra(Const.CONFERENCE_ACTION, action.getValue());
        // FLAG_ACTIVITY_NEW_TASK lets the launch work when context is not an Activity, such as the
        // context captured by init.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage limits the intent to this application's own package.
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * The method returns true only when a call was actually started. For example, an Activity
     * already in a VoIP call returns false at once. With no network it also returns false. If
     * requestPermissions reports false, no call starts and the method returns false.
     */
    public static boolean startSingleAudioCall(Context context, String userId) {
        if (LibCallContext.isInVoipCall(context))
            return false;
        if (!LibCallContext.isNetworkAvailable(context))
            return false;
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // A non-Activity context skips the permission request entirely, and the call starts
        // without it.
        if (!(context instanceof Activity) || PermissionCheckUtil.requestPermissions((Activity) context, permissions)) {
            LibCallContext.startSingleAudioCall(context, userId);
            return true;
        }
        return false;
    }

    public static boolean startSingleVideoCall(Context context, String userId) {
        if (LibCallContext.isInVoipCall(context))
            return false;
        if (!LibCallContext.isNetworkAvailable(context))
            return false;
        // Video needs both the camera and the microphone, while audio asks only for RECORD_AUDIO.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (!(context instanceof Activity) || PermissionCheckUtil.requestPermissions((Activity) context, permissions)) {
            LibCallContext.startSingleVideoCall(context, userId);
            return true;
        }
        return false;
    }

    /**
     * Unlike the single audio and video methods, this checks neither network nor permissions. It
     * returns true whenever no VoIP call is in progress.
     */
    public static boolean startSingleConferenceCall(Context context, String userId) {

        if (LibCallContext.isInVoipCall(context))
            return false;
        Intent intent = new Intent(context, ConferenceCallActivity.class);
        // The one user id is wrapped in a mutable ArrayList, because putStringArrayListExtra
        // requires an ArrayList.
        ArrayList<String> arrayList = new ArrayList<>(Collections.singletonList(userId));
        intent.putStringArrayListExtra(Const.ADD_MEMBERS, arrayList);
        intent.putExtra(Const.CONFERENCE_ACTION, ConferenceAction.ACTION_CONFERENCE_INITIATOR.getValue());
        context.startActivity(intent);
        return true;
    }

    /**
     * The multi-call overloads delegate straight to LibCallContext. They add no in-call, network
     * or permission checks of their own.
     */
    public static void startMultiCall(Context context, ArrayList<String> userIds, int callType) {
        LibCallContext.startMultiCall(context, userIds, callType);
    }

    public static void startMultiCall(Context context, ArrayList<String> addUsers, ArrayList<String> myGroups, int callType) {
        LibCallContext.startMultiCall(context, addUsers, myGroups, callType);
    }

    public static void startMultiCall(Context context, Conversation.ConversationType conversationType, String targetId, int callType, ArrayList<String> invitedUserIds) {
        LibCallContext.startMultiCall(context, conversationType, targetId, callType, invitedUserIds);
    }

}
