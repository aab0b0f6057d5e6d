package cn.rongcloud.rce.kit.ui.searchx.modules;

/**
 * 单选联系人搜索
 * The staff search of the single picker: a tap on a result goes to the listener set with
 * setOnSearchResultItemClickListener, which picks the staff, instead of opening the user card.
 */
public class SinglePickStaffSearchModule extends StaffSearchModule {
}
