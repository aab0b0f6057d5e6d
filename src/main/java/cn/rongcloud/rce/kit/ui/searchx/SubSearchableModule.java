package cn.rongcloud.rce.kit.ui.searchx;

/**
 * A module opened from a result of another module (the staff of one position, the messages of one
 * conversation); its page shows a fixed title instead of the search bar.
 */
public interface SubSearchableModule<T> extends SearchableModule<T> {

    String getTitle();
}
