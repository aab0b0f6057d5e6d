// Stand-in for the IM kit's listener of the multi-select bar being shown or hidden.
package io.rong.imkit.actions;

public interface OnMoreActionStateListener {

    void onShownMoreActionLayout();

    void onHiddenMoreActionLayout();
}
