package cn.rongcloud.rce.kit.ui.searchx.common;

/**
 * A page that gives the host's action bar its title.
 */
public interface ActionBarTitleProvider {

    String getTitle();

}
