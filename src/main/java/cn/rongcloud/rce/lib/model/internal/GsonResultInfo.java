/*
 * Adds to the envelope a "result" kept as an untyped JsonElement, so the payload stays unparsed
 * until a caller converts it; it is null when the key is missing.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * 带 result 的完整应答 {code, msg, result}。
 */
public class GsonResultInfo extends GsonBaseInfo {
    @SerializedName("result")
    private JsonElement result;

    public GsonResultInfo() {
    }

    public JsonElement getResult() {
        return result;
    }
}
