package cn.rongcloud.rce.kit.ui.searchx.common;

public interface OnBackPressedListener {
    //当派生类需要处理按键返回操作时，可以重载函数，返回true
    //typically override this to handle user press back key
    boolean onBackPressed();

    /**
     * Called for a tap on a back control rather than the hardware key; the return value has the
     * same meaning.
     */
    boolean onBackClick();
}
