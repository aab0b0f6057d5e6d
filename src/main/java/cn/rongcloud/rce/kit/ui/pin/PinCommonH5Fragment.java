/*
 * A PinH5Fragment subclass with nothing added, used as the fragment PinCommonActionbarActivity
 * hosts.
 */
package cn.rongcloud.rce.kit.ui.pin;

public class PinCommonH5Fragment extends PinH5Fragment {


}
