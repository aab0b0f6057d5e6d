package cn.rongcloud.rce.kit.ui.picker.organization;

/**
 * Check state of a row in the pickers.
 */
public enum CheckStatus {
    /** picked */
    CHECKED,
    /** not picked */
    UN_CHECKED,
    /** some of the members picked */
    PART_CHECKED,
    /** picked before the picker opened and cannot be removed */
    UN_CHECKABLE,
    /** some of the members picked before the picker opened */
    PART_UNCHECKABLE,
    /** may not be picked at all */
    DISABLED
}
