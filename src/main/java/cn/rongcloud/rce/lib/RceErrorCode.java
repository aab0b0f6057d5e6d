/*
 * Maps numeric codes from server responses and from local failures to enum constants that carry a
 * display message. valueOf(int) scans every constant, so a code the client does not list maps to
 * UNKNOWN instead of throwing. This overloads the enum's built-in valueOf(String), which still
 * looks constants up by name. toString includes the name, number and message for logging.
 */
package cn.rongcloud.rce.lib;

/**
 * 服务器与本地的错误码。服务器应答 {"code":N,...} 中 10000 表示成功，其余值经 valueOf(int) 映射到这里；
 * 30000 以上是客户端本地产生的错误。
 */
public enum RceErrorCode {
    /**
     * The fallback that valueOf(int) returns for any unlisted number, -1 included.
     */
    UNKNOWN(-1, "未知错误"),
    SUCCESS(10000, "成功"),

    // 通用
    NOT_IMPLEMENT(10001, "功能未实现"),
    NOT_SUPPORT(10002, "不支持的操作"),
    NOT_PERMITTED(10003, "没有权限"),
    MISC_FAILURE(10004, "服务器内部错误"),
    INVALID_PARAMETER(10005, "参数错误"),
    RONG_SERVER_FAILURE(10006, "服务暂不可用"),
    DEVICES_LOCKED(10007, "设备已被锁定"),

    // 用户
    USER_NOT_FOUND(10101, "用户不存在"),
    USER_USERNAME_PASSWORD_NOT_MATCH(10102, "用户名或密码错误"),
    USER_UNAUTHORIZED(10103, "用户未授权"),
    USER_NO_LOGIN(10104, "用户未登录"),
    USER_DISABLED(10105, "用户已被禁用"),
    USER_BLOCKED(10106, "用户已被封禁"),
    USER_ACCOUNT_LOCKED(10107, "账号已被锁定"),
    USER_SEND_CODE_OVER_FREQUENCY(10108, "验证码发送过于频繁"),
    USER_INVALID_PHONE_NUMBER(10109, "手机号格式错误"),
    USER_NAME_INVALID_FORMAT(10110, "名称格式错误"),
    USER_PASSWORD_FORMAT_ERROR(10111, "密码格式错误"),
    USER_OLD_PASSWORD_INVALID(10112, "原密码错误"),
    USER_NOT_SEND_CODE(10113, "未发送验证码"),
    USER_VERIFY_CODE_ERROR(10120, "验证码错误"),
    USER_VERIFY_CODE_OVER_TIME(10121, "验证码已过期"),
    USER_EMAIL_ALREADY_BOUND(10129, "邮箱已被其他账号绑定"),
    USER_PHONE_ALREADY_BOUND(10130, "手机号已被其他账号绑定"),
    USER_PHONE_BOUND_BY_OTHER(10161, "手机号已被其他账号使用"),

    // 员工与组织
    STAFF_NOT_FOUND(10201, "员工不存在"),
    EAB_DEPART_NOT_FOUND(10202, "部门不存在"),

    // 群组
    GROUP_NOT_FOUND(10301, "群组不存在"),
    GROUP_MEMBER_NOT_FOUND(10302, "不是群组成员"),
    GROUP_OPERATION_MANAGER_ONLY(10303, "仅群主可以操作"),

    // 好友
    FRIEND_ALREADY_CREATED(10401, "已经是好友"),
    FRIEND_REQUEST_TIMEOUT(10402, "好友请求已过期"),

    // 本地错误
    ARGUMENT_ERROR(30000, "参数错误"),
    PIN_GET_LIST_FROM_DB_ERROR(30001, "读取本地 Ding 消息失败"),
    NETWORK_ERROR(40000, "网络错误");

    private final int value;
    private final String message;

    RceErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 服务器错误码转为枚举；没有对应项时返回 UNKNOWN。
     */
    public static RceErrorCode valueOf(int value) {
        // A linear scan: valueOf(10303) returns GROUP_OPERATION_MANAGER_ONLY, and valueOf(12345)
        // matches nothing and returns UNKNOWN.
        for (RceErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // For example, NETWORK_ERROR prints as RceErrorCode{NETWORK_ERROR, code=40000,
        // msg='网络错误'}.
        return "RceErrorCode{" + name() + ", code=" + value + ", msg='" + message + "'}";
    }
}
