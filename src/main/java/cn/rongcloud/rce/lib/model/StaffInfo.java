/*
 * Holds one staff member's directory record and lets it pass between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel move the same 33 values in the same order,
 * and CREATOR rebuilds instances through that constructor. State, user type and the executive flag
 * are stored as ints and turned into enums or a boolean only by their accessors. Equality and
 * hashing use the id field alone.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StaffInfo implements Parcelable {
    /**
     * Separate from id: set by setUserId and read by getCommonUserId, not by getUserId. It is not
     * written to the parcel, so an unparcelled copy has it null.
     */
    private String userId;
    /**
     * These fields start as empty strings, but reading from a parcel replaces them with whatever
     * was written, which can be null if the source held null.
     */
    private String name = "";
    private String email = "";
    private String portrait_url = "";
    private String portrait_big_url = "";
    private String mobile = "";
    private String tel = "";
    private String depart_id = "";
    private String depart_name = "";
    private String company_id = "";
    private String duty_name = "";
    /**
     * The value getUserId returns and the only key used by equals and hashCode. It is set through
     * setId.
     */
    private String id;
    private String managerId;
    private int version;
    private String departPath;
    private String contactAlias;
    /**
     * Raw StaffState value: 0 normal, 1 disabled, 2 deleted. Other ints can be stored and survive
     * parcelling.
     */
    private int state;
    private String supervisor_id;
    /**
     * Holds UserType.getValue() as an int; getUserType converts it back on each call.
     */
    private int user_type;
    private String code;
    /**
     * setExecutive writes only 0 or 1, and isExecutive tests for exactly 1.
     */
    private int is_executive;
    private String supervisor_name;
    private int order;
    private String vchar_p3 = "";
    private String extra = "";
    private int int_p1;
    private int int_p2;
    private int email_state;
    private String name_keyword_initial;
    private String name_keyword_full;
    private String duty_keyword_initial;
    private String duty_keyword_full;
    private String staff_no;
    /**
     * orgs_info, main_org, main_duty and display_mobile are not written to the parcel, so a copy
     * made through CREATOR has them null or 0.
     */
    private List<OrganizationMemberInfo> orgs_info;
    private MainOrg main_org;
    private String main_duty;
    /**
     * A new instance starts at -1; the parcel carries the value as its last entry.
     */
    private int invita_state = -1;
    /**
     * Read only through getMobileAccess; not parcelled.
     */
    private int display_mobile;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public StaffInfo() {
    }

    /**
     * Reads must match writeToParcel exactly in order and type: 33 values, id first and
     * invita_state last. Adding, removing or moving one entry on only one side shifts every later
     * read onto the wrong bytes.
     */
    protected StaffInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        email = in.readString();
        email_state = in.readInt();
        portrait_url = in.readString();
        portrait_big_url = in.readString();
        mobile = in.readString();
        tel = in.readString();
        depart_id = in.readString();
        depart_name = in.readString();
        company_id = in.readString();
        duty_name = in.readString();
        managerId = in.readString();
        version = in.readInt();
        departPath = in.readString();
        contactAlias = in.readString();
        state = in.readInt();
        supervisor_id = in.readString();
        user_type = in.readInt();
        supervisor_name = in.readString();
        order = in.readInt();
        code = in.readString();
        is_executive = in.readInt();
        int_p1 = in.readInt();
        int_p2 = in.readInt();
        vchar_p3 = in.readString();
        extra = in.readString();
        name_keyword_initial = in.readString();
        name_keyword_full = in.readString();
        duty_keyword_initial = in.readString();
        duty_keyword_full = in.readString();
        staff_no = in.readString();
        // Read last, which replaces the -1 default with the value that was written.
        invita_state = in.readInt();
    }

    public int getInvita_state() {
        return invita_state;
    }

    public void setInvita_state(int invita_state) {
        this.invita_state = invita_state;
    }

    public List<OrganizationMemberInfo> getOrgs_info() {
        return orgs_info;
    }

    public void setOrgs_info(List<OrganizationMemberInfo> orgs_info) {
        this.orgs_info = orgs_info;
    }

    public MainOrg getMain_org() {
        return main_org;
    }

    public void setMain_org(MainOrg main_org) {
        this.main_org = main_org;
    }

    public String getMain_duty() {
        return main_duty;
    }

    public void setMain_duty(String main_duty) {
        this.main_duty = main_duty;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeInt(email_state);
        dest.writeString(portrait_url);
        dest.writeString(portrait_big_url);
        dest.writeString(mobile);
        dest.writeString(tel);
        dest.writeString(depart_id);
        dest.writeString(depart_name);
        dest.writeString(company_id);
        dest.writeString(duty_name);
        dest.writeString(managerId);
        dest.writeInt(version);
        dest.writeString(departPath);
        dest.writeString(contactAlias);
        dest.writeInt(state);
        dest.writeString(supervisor_id);
        dest.writeInt(user_type);
        dest.writeString(supervisor_name);
        dest.writeInt(order);
        dest.writeString(code);
        dest.writeInt(is_executive);
        dest.writeInt(int_p1);
        dest.writeInt(int_p2);
        dest.writeString(vchar_p3);
        dest.writeString(extra);
        dest.writeString(name_keyword_initial);
        dest.writeString(name_keyword_full);
        dest.writeString(duty_keyword_initial);
        dest.writeString(duty_keyword_full);
        dest.writeString(staff_no);
        dest.writeInt(invita_state);
    }

    @Override
    public int describeContents() {
        // 0 because only strings and ints are written, with no file descriptors.
        return 0;
    }

    /**
     * The ints match what the state field stores and what setState writes.
     */
    public enum StaffState {
        NORMAL(0),  // 正常
        DISABLE(1),  // 禁用
        DELETED(2); // 已删除

        private int state;

        StaffState(int state) {
            this.state = state;
        }

        public int getValue() {
            return state;
        }

        /**
         * 根据状态值返回对应的状态
         *
         * @param state 状态值
         * @return 对应状态 对应状态不存在返回null
         */
        public static StaffState valueOf(int state) {
            // Linear scan over the three constants. An unknown value such as 5 matches none and
            // yields null, which getState then returns.
            for (StaffState staffStatus : StaffState.values()) {
                if (state == staffStatus.state) {
                    return staffStatus;
                }
            }
            return null;
        }
    }

    public String getSupervisorId() {
        return supervisor_id;
    }

    public void setSupervisorId(String supervisor_id) {
        this.supervisor_id = supervisor_id;
    }

    public String getSupervisorName() {
        return supervisor_name;
    }

    public void setSupervisorName(String supervisor_name) {
        this.supervisor_name = supervisor_name;
    }

    public String getCompanyId() {
        return company_id;
    }

    public void setCompanyId(String company_id) {
        this.company_id = company_id;
    }

    public String getDuty() {
        return duty_name;
    }

    public void setDuty(String duty) {
        this.duty_name = duty;
    }

    public String getDepartmentId() {
        return depart_id;
    }

    public void setDepartmentId(String department_id) {
        this.depart_id = department_id;
    }

    public String getDepartmentName() {
        return depart_name;
    }

    public void setDepartmentName(String department_name) {
        this.depart_name = department_name;
    }

    /**
     * Returns id, not the userId field; getCommonUserId returns that one.
     */
    public String getUserId() {
        return id;
    }

    public String getCommonUserId() {
        return userId;
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getEmail_state() {
        return email_state;
    }

    public void setEmail_state(int email_state) {
        this.email_state = email_state;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    public String getPortraitBigUrl() {
        return portrait_big_url;
    }

    public void setPortraitUrl(String portraitUrl) {
        portrait_url = portraitUrl;
    }

    public void setPortraitBigUrl(String portrait_big_url) {
        this.portrait_big_url = portrait_big_url;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Compares the raw int with 2, so it works even when state holds a value for which getState
     * returns null.
     */
    public boolean isDeleted() {
        return state == StaffState.DELETED.getValue();
    }

    public String getDepartPath() {
        return departPath;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    public String getAlias() {
        return contactAlias;
    }

    public void setAlias(String contactAlias) {
        this.contactAlias = contactAlias;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public UserType getUserType() {
        // Conversion runs on each call; whatever UserType.valueOf returns for an unmatched int is
        // passed through.
        return UserType.valueOf(user_type);
    }

    public void setUserType(UserType type) {
        // A null type throws NullPointerException, since getValue is called on it.
        this.user_type = type.getValue();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setExecutive(boolean is_executive) {
        // true is stored as 1, false as 0.
        this.is_executive = is_executive ? 1 : 0;
    }

    public boolean isExecutive() {
        return is_executive == 1;
    }

    public StaffState getState() {
        // Returns null for any stored value outside 0, 1 and 2.
        return StaffState.valueOf(state);
    }

    public void setState(StaffState state) {
        // A null state throws NullPointerException.
        this.state = state.getValue();
    }

    public int getOrder() {
        return order;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Extra1, Extra2 and Extra3 read and write int_p1, int_p2 and vchar_p3 respectively.
     */
    public int getExtra1() {
        return int_p1;
    }

    public void setExtra1(int int_p1) {
        this.int_p1 = int_p1;
    }

    public int getExtra2() {
        return int_p2;
    }

    public void setExtra2(int int_p2) {
        this.int_p2 = int_p2;
    }

    public String getExtra3() {
        return vchar_p3;
    }

    public void setExtra3(String vchar_p3) {
        this.vchar_p3 = vchar_p3;
    }

    public String getName_keyword_initial() {
        return name_keyword_initial;
    }

    public void setName_keyword_initial(String name_keyword_initial) {
        this.name_keyword_initial = name_keyword_initial;
    }

    public String getName_keyword_full() {
        return name_keyword_full;
    }

    public void setName_keyword_full(String name_keyword_full) {
        this.name_keyword_full = name_keyword_full;
    }

    public String getDuty_keyword_initial() {
        return duty_keyword_initial;
    }

    public void setDuty_keyword_initial(String duty_keyword_initial) {
        this.duty_keyword_initial = duty_keyword_initial;
    }

    public String getDuty_keyword_full() {
        return duty_keyword_full;
    }

    public void setDuty_keyword_full(String duty_keyword_full) {
        this.duty_keyword_full = duty_keyword_full;
    }

    public String getStaffNo() {
        return staff_no;
    }

    public void setStaffNo(String staff_no) {
        this.staff_no = staff_no;
    }

    /**
     * Returns the raw display_mobile int with no conversion.
     */
    public int getMobileAccess() {
        return display_mobile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass is never equal to a plain
        // StaffInfo.
        if (o == null || getClass() != o.getClass()) return false;

        StaffInfo staffInfo = (StaffInfo) o;

        // Two records with the same id are equal even if every other field differs.
        return getUserId().equals(staffInfo.getUserId());
    }

    @Override
    public int hashCode() {
        // Matches equals, since both rest on id alone.
        return getUserId().hashCode();
    }

    /**
     * Android finds this static CREATOR field when unparcelling; it routes each read to the
     * protected Parcel constructor.
     */
    public static final Creator<StaffInfo> CREATOR = new Creator<StaffInfo>() {
        @Override
        public StaffInfo createFromParcel(Parcel in) {
            return new StaffInfo(in);
        }

        @Override
        public StaffInfo[] newArray(int size) {
            // The array's entries start null.
            return new StaffInfo[size];
        }
    };
}
