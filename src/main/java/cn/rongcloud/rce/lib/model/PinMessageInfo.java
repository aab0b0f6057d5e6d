/*
 * Holds one pin notice as a serializable bean: title, content and creator, scheduled and actual
 * send times, receivers, confirmation state, comment and attachment counters, and any forwarded
 * pins nested as more instances of this class. Nearly every member is a plain getter/setter pair.
 * Several accessor names differ from their fields, such as setId writing uid and getCreatorId
 * reading creator_uid. getSortTime is the one method with logic, choosing between creation and
 * send time by type. Counters such as attachment_count and receiver_count are stored values that
 * nothing here derives from the matching lists.
 */
package cn.rongcloud.rce.lib.model;

import java.io.Serializable;
import java.util.List;

public class PinMessageInfo implements Serializable {
    /**
     * Attachment list, kept apart from the single-attachment fields below and from
     * attachment_count; setting one never updates the others.
     */
    private List<PinAttachmentInfo> attachments;
    /**
     * Only the Delayed_send_time accessors touch this field, while the DelaySendTime accessors
     * read and write delayed_send_dt instead.
     */
    private long delayed_send_time;        //    long    定时发送的时间戳（仅用于本地定时发布消息）
    private long delayed_send_dt;        //    定时发布时间
    private String uid;        //    string    通知的标志
    private String creator_uid;        //    string    创建人的 uid
    private String title;        //    string    信息的标题
    private long create_dt;        //    信息的创建时间
    private boolean send_sms;        //    bool    是否需要短信通知收件人
    private String creatorName;
    private String creatorPortrait;
    private int un_read_comment_count;
    private int comment_count;
    /**
     * Set only through setAttachmentCount, so it can differ from the size of the attachments list.
     */
    private int attachment_count;
    private int un_confirm_count;
    private int type;//1:我创建的（已发布）；0:我创建的（未发布）
    private String content;
    private long send_dt;
    private long confirm_dt;
    private boolean confirmed;
    /**
     * These four fields describe a single attachment and are independent of the attachments list.
     */
    private String attachmentName;
    private long attachmentSize;
    private String attachmentType;
    private String attachmentUrl;
    private List<String> receiver_ids;
    private int urgent_status;//	是否紧急发布 (int) 0普通, 1紧急
    private int pin_type;//		1:项目提醒，2:会议提醒, 0:一般类别的提醒
    private String pin_path;//非关于别人的提醒-展示stack使用
    private String receiver_name;//	发给谁了，多人仅第一个
    private int send_see;//是否收到情况（只针对合力提醒低于默认可见群中有关、保密，是否调用接口）(int) 0:关闭按钮, 有默认群，调用接口, 无默认群不调用接口
    private String receiver_uid;
    private List<StaffInfo> receiverList;
    /**
     * Stored as given, never computed from receiver_ids or receiverList, so callers must keep it
     * consistent themselves.
     */
    private int receiver_count;//  发送人数量，不包括自己
    private List<String> names;
    private List<String> receiptIdList;
    private boolean delayed;//本地字段，服务器没有这个字段，需要根据业务延迟发送字段<<delayed_send_dt、delayed_send_time>>，判断当前事件是否有效，如果有效，那么delay字段为true,否则为false
    /**
     * Each forwarded entry is a full PinMessageInfo and may itself hold forwardPins, so walking
     * them can recurse to any depth.
     */
    private List<PinMessageInfo> forwardPins;//转发的数据
    private boolean send_email;
    private int send_sms_type;//短信的时候，是否转发到个人（0不需要，1作为自己的待办提醒，2和别人分配共享的待办）
    private String name;//保存本地的名称

    public int getSend_sms_type() {
        return send_sms_type;
    }

    public void setSend_sms_type(int send_sms_type) {
        this.send_sms_type = send_sms_type;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object; it is null
     * until setForwardPins is called.
     */
    public List<PinMessageInfo> getForwardPins() {
        return forwardPins;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDelayed_send_time() {
        return delayed_send_time;
    }

    public void setDelayed_send_time(long delayed_send_time) {
        this.delayed_send_time = delayed_send_time;
    }

    public long getDelayed_send_dt() {
        return delayed_send_dt;
    }

    public void setDelayed_send_dt(long delayed_send_dt) {
        this.delayed_send_dt = delayed_send_dt;
    }

    /**
     * The scheduled send time, the same value as delayed_send_dt (createPin sends it as
     * delayed_send_time).
     */
    public long getDelaySendTime() {
        return delayed_send_dt;
    }

    /**
     * Writes the same field as setDelayed_send_dt, so whichever of the two runs last decides the
     * value; delayed_send_time is left untouched.
     */
    public void setDelaySendTime(long delaySendTime) {
        this.delayed_send_dt = delaySendTime;
    }

    public void setForwardPins(List<PinMessageInfo> forwardPins) {
        this.forwardPins = forwardPins;
    }

    public List<PinAttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<PinAttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    public boolean isSend_email() {
        return send_email;
    }

    public void setSend_email(boolean send_email) {
        this.send_email = send_email;
    }

    public int getSend_see() {
        return send_see;
    }

    public void setSend_see(int send_see) {
        this.send_see = send_see;
    }

    public int getPin_type() {
        return pin_type;
    }

    public void setPin_type(int pin_type) {
        this.pin_type = pin_type;
    }

    public int getUrgent_status() {
        return urgent_status;
    }

    public void setUrgent_status(int urgent_status) {
        this.urgent_status = urgent_status;
    }

    public String getPin_path() {
        return pin_path;
    }

    public void setPin_path(String pin_path) {
        this.pin_path = pin_path;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public int getReceiver_count() {
        return receiver_count;
    }

    public void setReceiver_count(int receiver_count) {
        this.receiver_count = receiver_count;
    }

    public String getReceiver_uid() {
        return receiver_uid;
    }

    public void setReceiver_uid(String receiver_uid) {
        this.receiver_uid = receiver_uid;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<String> getReceiver_ids() {
        return receiver_ids;
    }

    public void setReceiver_ids(List<String> receiver_ids) {
        this.receiver_ids = receiver_ids;
    }

    public List<String> getReceiptIdList() {
        return receiptIdList;
    }

    public void setReceiptIdList(List<String> receiptIdList) {
        this.receiptIdList = receiptIdList;
    }

    public List<StaffInfo> getReceiverList() {
        return receiverList;
    }

    public void setReceiverList(List<StaffInfo> receiverList) {
        this.receiverList = receiverList;
    }

    /**
     * Reads uid, which is written by setId rather than a setUid method.
     */
    public String getUid() {
        return uid;
    }

    public void setId(String uid) {
        this.uid = uid;
    }

    /**
     * The CreatorId accessors are the only way to reach creator_uid.
     */
    public String getCreatorId() {
        return creator_uid;
    }

    public void setCreatorId(String creator_uid) {
        this.creator_uid = creator_uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns create_dt, which getSortTime also uses when type is 0.
     */
    public long getCreateTime() {
        return create_dt;
    }

    /**
     * Defaults to false, and nothing in this class computes it from the delay timestamps, so it
     * holds whatever setDelayed last stored.
     */
    public boolean getDelayed() {
        return delayed;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public void setCreateTime(long create_dt) {
        this.create_dt = create_dt;
    }

    /**
     * The NeedSendSms accessors map to the send_sms field.
     */
    public boolean getNeedSendSms() {
        return send_sms;
    }

    public void setNeedSendSms(boolean send_sms) {
        this.send_sms = send_sms;
    }

    public int getUnreadCommentCount() {
        return un_read_comment_count;
    }

    public void setUnreadCommentCount(int un_read_comment_count) {
        this.un_read_comment_count = un_read_comment_count;
    }

    public int getCommentCount() {
        return comment_count;
    }

    public void setCommentCount(int comment_count) {
        this.comment_count = comment_count;
    }

    public int getAttachmentCount() {
        return attachment_count;
    }

    public void setAttachmentCount(int attachment_count) {
        this.attachment_count = attachment_count;
    }

    public int getUnconfirmCount() {
        return un_confirm_count;
    }

    public void setUnconfirmCount(int un_confirm_count) {
        this.un_confirm_count = un_confirm_count;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * send_dt is the value getSortTime returns for any type other than 0.
     */
    public long getSendTime() {
        return send_dt;
    }

    public void setSendTime(long send_dt) {
        this.send_dt = send_dt;
    }

    public long getConfirmTime() {
        return confirm_dt;
    }

    public void setConfirmTime(long confirm_dt) {
        this.confirm_dt = confirm_dt;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public long getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(long attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPortrait() {
        return creatorPortrait;
    }

    public void setCreatorPortrait(String creatorPortrait) {
        this.creatorPortrait = creatorPortrait;
    }

    /**
     * Picks the timestamp a list should sort by: type 0 gives create_dt and any other type gives
     * send_dt. For example, with type 0, create_dt 1000 and send_dt 0, the result is 1000; with
     * type 1 and send_dt 2000, the result is 2000.
     */
    public long getSortTime() {
        return type == 0 ? create_dt : send_dt;
    }
}
