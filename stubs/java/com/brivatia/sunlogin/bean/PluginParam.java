// Stand-in for the remote-desktop SDK's connection parameters, written from this app's calls: the
// app sets the media address and session; the p2p fields are read by JavaPlugin and stay null here.
package com.brivatia.sunlogin.bean;

public class PluginParam {
    private String address;
    private String session;
    private String remoteIp;
    private String p2pService;
    private String p2pSid;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getP2pService() {
        return p2pService;
    }

    public String getP2pSid() {
        return p2pSid;
    }
}
