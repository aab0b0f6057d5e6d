/*
 * Gson target for the feature configuration. The top-level object holds one Features object, whose
 * fields each bind to a JSON key: the field name itself, or the @SerializedName value where one is
 * given. Simple on/off features share FeatureSwitch, while richer ones have their own types such
 * as Voip, Call or RongIMInfo. Every field in Features lacks an initializer, so each feature
 * getter returns null when its key is missing from the response.
 */
package cn.rongcloud.rce.lib.config;

import cn.rongcloud.rce.lib.config.model.Call;
import cn.rongcloud.rce.lib.config.model.EAB;
import cn.rongcloud.rce.lib.config.model.FeatureSwitch;
import cn.rongcloud.rce.lib.config.model.FileTransferHelper;
import cn.rongcloud.rce.lib.config.model.Group;
import cn.rongcloud.rce.lib.config.model.LockAccount;
import cn.rongcloud.rce.lib.config.model.MediaServer;
import cn.rongcloud.rce.lib.config.model.Moment;
import cn.rongcloud.rce.lib.config.model.Organization;
import cn.rongcloud.rce.lib.config.model.Password;
import cn.rongcloud.rce.lib.config.model.Pin;
import cn.rongcloud.rce.lib.config.model.Privacy;
import cn.rongcloud.rce.lib.config.model.Push;
import cn.rongcloud.rce.lib.config.model.QrCode;
import cn.rongcloud.rce.lib.config.model.RongIMInfo;
import cn.rongcloud.rce.lib.config.model.Security;
import cn.rongcloud.rce.lib.config.model.Voip;
import cn.rongcloud.rce.lib.config.model.Work;

import com.google.gson.annotations.SerializedName;

/**
 * GET /configuration/all 返回的功能配置：{"features":{...}}。
 */
public class ConfigInfo {
    /**
     * Created up front so a response without a "features" key still gives a Features object, whose
     * getters then all return null.
     */
    private Features features = new Features();

    public Features getFeatures() {
        return features;
    }

    /**
     * 各功能的配置项，键名见 @SerializedName。
     */
    public static class Features {
        /**
         * Nine keys share FeatureSwitch (red_packet, friend, registration, voice_input, location,
         * emoticon, sms, water_mark, remote_control), so each of them reads only an "enable"
         * boolean. Gson ignores any other key inside those objects.
         */
        @SerializedName("red_packet")
        private FeatureSwitch redPacket;
        private Voip voip;
        private Pin pin;
        private Moment moment;
        private FeatureSwitch friend;
        private Organization organization;
        private FeatureSwitch registration;
        @SerializedName("voice_input")
        private FeatureSwitch voiceInput;
        private FeatureSwitch location;
        private Work work;
        private FeatureSwitch emoticon;
        private Call call;
        private FeatureSwitch sms;
        private Privacy privacy;
        @SerializedName("water_mark")
        private FeatureSwitch waterMark;
        private Push push;
        @SerializedName("qr_code")
        private QrCode qrCode;
        @SerializedName("remote_control")
        private FeatureSwitch remoteControl;
        @SerializedName("lock_account")
        private LockAccount lockAccount;
        /**
         * The getters of this object pick the first usable entry of each server list instead of
         * exposing the raw lists.
         */
        @SerializedName("rong_im")
        private RongIMInfo rongIMInfo;
        @SerializedName("media_server")
        private MediaServer mediaServer;
        private Group group;
        private Password password;
        private Security security;
        @SerializedName("file_transfer_helper")
        private FileTransferHelper fileTransferHelper;
        private EAB eab;

        /**
         * Each getter returns the deserialized object as it is, so check for null before reading
         * it, for example getVoip() != null before calling getVoip().getEnable().
         */
        public FeatureSwitch getRedPacket() {
            return redPacket;
        }

        public Voip getVoip() {
            return voip;
        }

        public Pin getPin() {
            return pin;
        }

        public Moment getMoment() {
            return moment;
        }

        public FeatureSwitch getFriend() {
            return friend;
        }

        public Organization getOrganization() {
            return organization;
        }

        public FeatureSwitch getRegistration() {
            return registration;
        }

        public FeatureSwitch getVoiceInput() {
            return voiceInput;
        }

        public FeatureSwitch getLocation() {
            return location;
        }

        public Work getWork() {
            return work;
        }

        public FeatureSwitch getEmoticon() {
            return emoticon;
        }

        public Call getCall() {
            return call;
        }

        public FeatureSwitch getSms() {
            return sms;
        }

        public Privacy getPrivacy() {
            return privacy;
        }

        public FeatureSwitch getWaterMark() {
            return waterMark;
        }

        public Push getPush() {
            return push;
        }

        public QrCode getQrCode() {
            return qrCode;
        }

        public FeatureSwitch getRemoteControl() {
            return remoteControl;
        }

        public LockAccount getLockAccount() {
            return lockAccount;
        }

        public RongIMInfo getRongIMInfo() {
            return rongIMInfo;
        }

        public MediaServer getMediaServer() {
            return mediaServer;
        }

        public Group getGroup() {
            return group;
        }

        public Password getPassword() {
            return password;
        }

        public Security getSecurity() {
            return security;
        }

        public FileTransferHelper getFileTransferHelper() {
            return fileTransferHelper;
        }

        public EAB getEab() {
            return eab;
        }
    }
}
