/*
 * Plain holder for an enterprise domain record: id, domain prefix, authentication and creation
 * time, all strings, with getters and setters and no checks.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

public class DomanModel {
    private String id;//	编号
    private String doman;//	企业域名前缀
    private String authority;//	企业域名认证
    private String createDt;//	创建时间

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDoman() {
        return doman;
    }

    public void setDoman(String doman) {
        this.doman = doman;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getCreateDt() {
        return createDt;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }
}
