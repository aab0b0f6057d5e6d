package io.rongcloud.moment.lib;

import java.io.File;

/**
 * 由应用提供的文件上传：同步上传并返回地址，失败返回 null。
 */
public interface IUploadFileCallback {
    String uploadFile(File file);
}
