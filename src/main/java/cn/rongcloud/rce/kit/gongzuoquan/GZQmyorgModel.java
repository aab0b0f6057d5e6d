package cn.rongcloud.rce.kit.gongzuoquan;

/**
 * One organization of /departments/myorg and /departments/myfocus; vchar_p3 is the type code
 * ("0" department, "1" work group, "2" organization).
 */
public class GZQmyorgModel {

    private String id;
    private String name;
    private String alias;
    private String member_count;
    private String vchar_p3;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getMember_count() {
        return member_count;
    }

    public String getVchar_p3() {
        return vchar_p3;
    }
}
