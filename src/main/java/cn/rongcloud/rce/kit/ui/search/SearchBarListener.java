package cn.rongcloud.rce.kit.ui.search;

/**
 * Told what the user does in a SearchBarView.
 */
public interface SearchBarListener {

    /** The text changed to a non-empty keyword. */
    void onSearchStart(String keyword);

    /** The search key of the soft keyboard was pressed. */
    void onSoftSearchKeyClick();

    /** The text was cleared, by the clear button or by deleting it. */
    void onClearButtonClick();
}
