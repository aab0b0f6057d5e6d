// Stand-in for the IM SDK's encrypted-session record, written from this app's calls.
package io.rong.imlib.model;

public class RCEncryptedSession {
    private String targetId;
    private String remoteEncId;
    private int encStatus;

    public RCEncryptedSession(String targetId, String remoteEncId, int encStatus) {
        this.targetId = targetId;
        this.remoteEncId = remoteEncId;
        this.encStatus = encStatus;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getRemoteEncId() {
        return remoteEncId;
    }

    public int getEncStatus() {
        return encStatus;
    }

    public void setEncStatus(int encStatus) {
        this.encStatus = encStatus;
    }
}
