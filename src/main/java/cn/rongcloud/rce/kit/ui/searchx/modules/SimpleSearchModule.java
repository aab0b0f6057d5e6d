/*
 * Default SearchableModule behaviour for subclasses to build on: priority 0, a hint equal to the
 * category name, counts equal to the list size, and empty init and cancel hooks. Paging state
 * lives here, while each subclass's search decides whether it reads pageOffset and pageSize.
 */
package cn.rongcloud.rce.kit.ui.searchx.modules;

import android.content.Context;

import cn.rongcloud.rce.kit.ui.searchx.OnSearchResultItemClickListener;
import cn.rongcloud.rce.kit.ui.searchx.SearchManager;
import cn.rongcloud.rce.kit.ui.searchx.SearchableModule;

import java.util.List;

/**
 * Base of the search modules: keeps the manager, the setup tag, the keyword and the paging state
 * (pageSize rows from pageOffset); a module with no paging leaves changeOffset alone.
 */
public abstract class SimpleSearchModule<T> implements SearchableModule<T> {

    protected SearchManager searchManager;
    protected int pageOffset = 0;
    protected int pageSize = 20;
    protected int totalSearchResultCount;
    protected String searchKeyWord;
    /** When set, takes the clicks on results in place of the module's own action. */
    protected OnSearchResultItemClickListener onSearchResultItemClickListener;

    /**
     * Copied from the manager in onInit, so each module remembers which setup it joined.
     */
    private long attachTag;

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        this.searchManager = searchManager;
        this.attachTag = searchManager.getAttachTag();
    }

    @Override
    public void onDeInit() {
    }

    @Override
    public void cancelSearch() {
    }

    @Override
    public long getAttachTag() {
        return attachTag;
    }

    @Override
    public String getHint(Context context) {
        return getCategoryName(context);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getTotalSearchResultCount(List<T> data) {
        // Because the total is just the list size, the summary shows a show-more row only when the
        // list itself is longer than its limit.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemCount(List<T> data) {
        // No footer row by default: the row count is exactly the result count.
        return data == null ? 0 : data.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public void changeOffset() {
        // Example with pageSize 20: the offsets go 0, 20, 40, and resetOffset returns to 0.
        pageOffset += pageSize;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    public void setOnSearchResultItemClickListener(OnSearchResultItemClickListener onSearchResultItemClickListener) {
        this.onSearchResultItemClickListener = onSearchResultItemClickListener;
    }

    public OnSearchResultItemClickListener getOnSearchResultItemClickListener() {
        return onSearchResultItemClickListener;
    }
}
