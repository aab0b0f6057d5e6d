package cn.rongcloud.rce.kit.ui.searchx.common;

import android.view.View;

import cn.rongcloud.rce.kit.ui.searchx.SearchableModule;

/**
 * A search category chosen on the portal page.
 */
public interface OnSearchModuleSelectListener {

    void onSearchModuleSelected(View v, SearchableModule module);

}
