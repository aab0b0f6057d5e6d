/*
 * Holds the string keys used for Intent extras between the forward screens and their callers, so
 * sender and receiver read the same name. Field names and values differ in places, as
 * SINGLE_FORWARD maps to "single_transmit", so code should use the constant and not guess the
 * string from its name.
 */
package cn.rongcloud.rce.kit.ui.forward;

/**
 * 转发相关页面之间传递的 Intent extra 键（与 MomentTask、图片预览页按字面量传入的键一致）
 */
public class ForwardConst {
    public static final String SELECTED_CONTACTS = "selected_contacts";
    public static final String FORWARD_MESSAGE = "message";
    public static final String FORWARD_MESSAGE_LIST = "message_list";
    public static final String SINGLE_FORWARD = "single_transmit";
    public static final String IS_MULTI_SELECT = "isMultiSelect";
    public static final String CREATE_NEW_CHAT = "create_new_chat";
    public static final String FROM_FORWARD_GROUP = "from_forward_group";
    public static final String IS_FORWARD = "isForward";
    public static final String IS_FROM_MOMENT = "is_from_moment";
    public static final String IS_FROM_QRCODE_GROUP = "is_from_qrcode_group";
    public static final String REMOVED = "removed";
    public static final String SELECTED_BACK_STAFFS = "selected_back_staffs";
    public static final String SELECTED_BACK_GROUPS = "selected_back_groups";
}
