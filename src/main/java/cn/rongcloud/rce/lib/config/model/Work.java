/*
 * Gson model of the work section: an enable flag and a URL taken from either a single url field or
 * a urls list.
 */
package cn.rongcloud.rce.lib.config.model;

import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.UrlHelper;

import java.util.List;

public class Work {
    private boolean enable;
    private String url;
    private List<String> urls;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Uses the URL that UrlHelper.getConfigUrl derives from the list, falling back to the single
     * url when that result is null or empty.
     */
    public String getUrl() {
        if(TextUtils.isEmpty(UrlHelper.getConfigUrl(urls))){
            return url;
        } else {
            return UrlHelper.getConfigUrl(urls);
        }
    }
}
