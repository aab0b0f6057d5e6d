/*
 * Only constants, with no behaviour. The sending and the receiving screen must use the same key,
 * because an Intent lookup of a key it lacks just returns null or the given default.
 */
package cn.rongcloud.rce.kit.ui.utils;

/**
 * Intent extra keys shared by the kit screens, and the parts of the link that the H5 pages use to
 * open a conversation: {@code rce://chat?conversation_type=<int>&id=<targetId>&username=<name>}, the link
 * the injected castNativeApi.CastChat builds.
 */
public class Const {
    // 页面间传递参数的 key
    public static final String TARGET_ID = "targetId";
    /**
     * Intent extra key. The link query uses conversationType, whose value is conversation_type,
     * instead.
     */
    public static final String CONVERSATION_TYPE = "conversationType";
    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "userName";
    public static final String USER_ALIAS = "userAlias";
    public static final String USER_INFO = "userInfo";
    public static final String ALIAS = "alias";
    public static final String PORTRAIT = "portrait";
    public static final String URL = "url";
    public static final String MESSAGE = "message";
    public static final String FILE_MESSAGE = "fileMessage";
    public static final String PROGRESS = "Progress";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_ALIAS = "groupAlias";
    public static final String GROUP_PORTRAIT = "groupPortrait";
    public static final String GROUP_MEMBER_SIZE = "groupMemberSize";
    public static final String MEMBER_COUNT = "memberCount";
    public static final String ALL_MEMBER = "allMember";
    public static final String ADD_MEMBERS = "addMembers";
    public static final String IS_SELECT = "isSelect";
    public static final String FROM_WHERE = "fromWhere";
    public static final String FROM_CONVERSATION = "fromConversation";
    public static final String FROM_FRIEND = "fromFriend";
    public static final String HIDE_FULL_NAME = "hideFullName";
    public static final String POSITION = "position";
    public static final String FAV_CONTACT_CHANGED = "favContactChanged";
    public static final String REQUEST_ID = "requestId";
    public static final String CONTACT = "contact";
    public static final String QR_CODE_TYPE = "qrCodeType";
    public static final String PUBLIC_SERVICE_NAME = "publicServiceName";
    public static final String RE_LOGIN = "reLogin";
    public static final String LOGOUT = "logout";
    public static final String HOST_ID = "hostId";
    public static final String CONFERENCE_ACTION = "conferenceAction";
    public static final String CONFERENCE_INTERNAL_MEMBERS_STATUS = "conferenceInternalMembersStatus";
    public static final String CONFERENCE_EXTERNAL_MEMBERS_STATUS = "conferenceExternalMembersStatus";

    // H5 页面打开会话的链接：rce://chat?conversation_type=1&id=xxx&username=xxx
    public static final String SCHEME = "rce";
    /**
     * Together with SCHEME, it identifies the link by its scheme and host. The query then carries
     * conversation_type and id.
     */
    public static final String AUTHORITY = "chat";
    public static final String conversationType = "conversation_type";
    /**
     * Query parameter holding the target id of the conversation.
     */
    public static final String ID = "id";
}
