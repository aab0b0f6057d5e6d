package cn.rongcloud.rce.kit.ui.pin;

/**
 * Picks the receivers of a pin being created natively (PinCreateActivity). It is the pin receiver
 * picker under the name PinCreateActivity starts: the picked staff come back under
 * "selectedContacts".
 */
public class PinAddMemberSelectActivity extends PinSelectContactActivity {
}
