/*
 * Gson model holding the public_key string as it was sent; the field is null when the key is
 * absent.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 安全配置：服务器的 RSA 公钥（Base64 编码的 X.509），为空表示不启用加密接口。
 */
public class Security {
    @SerializedName("public_key")
    private String publicKey;

    public String getPublicKey() {
        return publicKey;
    }
}
