package cn.rongcloud.rce.kit.ui.login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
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
    public void passwordLoginReachesMainScreen() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        assertNotNull(main);
    }
}
