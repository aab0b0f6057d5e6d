/*
 * Gson model of the IM connection settings. The app key is returned as it was deserialized, but
 * each server getter passes its raw list through UrlHelper.getConfigUrl, so it returns a single
 * trimmed address, or "" when the list is missing or holds no non-empty entry.
 */
package cn.rongcloud.rce.lib.config.model;

import cn.rongcloud.rce.lib.config.UrlHelper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * IM 服务的 appKey 与各服务器地址（各取列表中的第一个可用地址）。
 */
public class RongIMInfo {
    @SerializedName("app_key")
    private String appKey;
    @SerializedName("navi_urls")
    private List<String> naviUrls;
    @SerializedName("media_urls")
    private List<String> mediaUrls;
    @SerializedName("stats_urls")
    private List<String> statsUrls;

    public String getAppKey() {
        return appKey;
    }

    /**
     * For example, navi_urls ["", " a.example "] returns "a.example", and a missing navi_urls
     * returns "".
     */
    public String getNaviServer() {
        return UrlHelper.getConfigUrl(naviUrls);
    }

    public String getMediaServer() {
        return UrlHelper.getConfigUrl(mediaUrls);
    }

    public String getStatsServer() {
        return UrlHelper.getConfigUrl(statsUrls);
    }
}
