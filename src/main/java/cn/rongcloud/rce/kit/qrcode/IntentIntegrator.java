package cn.rongcloud.rce.kit.qrcode;

/**
 * Request code and result keys of the QR scanner (CaptureActivity).
 */
public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    /**
     * Extra of the scanner's result intent holding the decoded text.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";
}
