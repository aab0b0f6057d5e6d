/*
 * Callback pair for image uploads: success hands over a list of URL strings, failure hands over an
 * integer code.
 */
package io.rongcloud.moment.lib.executor.uploadfile;

import java.util.List;

/**
 * 图片上传结果：上传成功的地址；code 1 表示没有可上传或上传成功的图片，0 表示上传出错。
 */
public interface UploadImageListener {
    void uploadImageCallback(List<String> urls);

    void onError(int code);
}
