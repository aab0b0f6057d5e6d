/*
 * Gson model of the media server section: maximum file size, upload and download URL lists, and a
 * numeric server type. The URL getters reduce each list to one string through
 * UrlHelper.getConfigUrl, and getType maps the raw int to ServerType.
 */
package cn.rongcloud.rce.lib.config.model;

import cn.rongcloud.rce.lib.config.UrlHelper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaServer {

    @SerializedName("max_file_size")
    private int maxSize;
    @SerializedName("upload_urls")
    private List<String> uploadUrls;
    /**
     * No SerializedName, so Gson reads the JSON key "type"; a missing key leaves 0, which getType
     * turns into QINIU.
     */
    private int type;
    @SerializedName("download_urls")
    private List<String> downloadUrls;

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public String getUploadUrls() {
        return UrlHelper.getConfigUrl(uploadUrls);
    }

    public ServerType getType() {
        return ServerType.valueOf(type);
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDownloadUrls() {
        return UrlHelper.getConfigUrl(downloadUrls);
    }

    public enum ServerType {
        QINIU(0),
        PRIVATE(1),
        RCX(2),
        NONE(3);

        private int type;

        ServerType(int value) {
            this.type = value;
        }

        public int getType() {
            return type;
        }

        /**
         * Overloads the built-in valueOf(String) with a linear search on the stored int: 1 gives
         * PRIVATE, while an unmatched value such as 9 gives NONE instead of throwing.
         */
        static public ServerType valueOf(int type) {
            ServerType[] serverTypes = ServerType.values();
            for (ServerType serverType : serverTypes) {
                if (type == serverType.getType()) {
                    return serverType;
                }
            }
            return NONE;
        }
    }
}
