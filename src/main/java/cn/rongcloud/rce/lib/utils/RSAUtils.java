/*
 * Encrypts a string with the RSA public key held by FeatureConfigManager and returns the
 * ciphertext as Base64; no input, no key or any failure gives an empty string instead.
 */
package cn.rongcloud.rce.lib.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 用服务器配置的 RSA 公钥加密（RSA/ECB/PKCS1Padding），结果为 Base64。
 */
public class RSAUtils {
    private static final String TAG = "RSAUtils";

    private RSAUtils() {
    }

    /**
     * @return 密文的 Base64；没有配置公钥、或加密失败时为空串
     */
    public static String encrypt(String plainText) {
        if (plainText == null) {
            return "";
        }
        String publicKey = FeatureConfigManager.getInstance().getPublicKey();
        if (TextUtils.isEmpty(publicKey)) {
            return "";
        }
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            // The configured key must be Base64 of an X.509 SubjectPublicKeyInfo encoding; a
            // malformed key throws here and ends in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding fits at most the key size in bytes minus 11 into one block, so
            // longer UTF-8 input makes doFinal throw and the result is "".
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            RceLog.e(TAG, "encrypt failed: " + e);
            return "";
        }
    }
}
