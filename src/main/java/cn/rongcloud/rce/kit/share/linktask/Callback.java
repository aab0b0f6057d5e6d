/*
 * Receives a LinkPreviewTask's result. The task posts every call to the main thread.
 */
package cn.rongcloud.rce.kit.share.linktask;

import cn.rongcloud.rce.kit.share.model.Link;

/**
 * 链接预览结果回调，在主线程调用
 */
public interface Callback {
    void onSuccess(Link sourceContent);

    void onFailed();

    void onMalformedUrl();
}
