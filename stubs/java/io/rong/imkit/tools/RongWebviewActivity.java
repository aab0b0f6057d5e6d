// Stand-in for the IM kit's web page screen: shows the address given in the "url" extra or the
// intent's data (also reached with the action io.rong.imkit.intent.action.webview).
package io.rong.imkit.tools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RongWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url == null && getIntent().getData() != null) {
            url = getIntent().getData().toString();
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
