package cn.rongcloud.rce.kit.ui;

import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;

/**
 * Opens the web page given in the "url" extra (Const.URL); the app's web page screen under the
 * name the QR-code scan uses.
 */
public class RceWebActivity extends RceWebViewActivity {
}
