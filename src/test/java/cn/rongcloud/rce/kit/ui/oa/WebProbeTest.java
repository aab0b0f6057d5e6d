package cn.rongcloud.rce.kit.ui.oa;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebProbeTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void probe() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Screens.idle(3000);
        System.out.println("PROBE texts " + Screens.texts(main.getWindow().getDecorView()));
        System.out.println("PROBE oa tab " + main.findViewById(R.id.tiiv_oa));
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            System.out.println("PROBE fragment " + f + " view " + v);
        }
        WebView oa = main.findViewById(R.id.webView_oa);
        System.out.println("PROBE oa url " + (oa == null ? null : shadowOf(oa).getLastLoadedUrl()));
        WebView wp = main.findViewById(R.id.webView);
        System.out.println("PROBE wp url " + (wp == null ? null : shadowOf(wp).getLastLoadedUrl()));
    }
}
