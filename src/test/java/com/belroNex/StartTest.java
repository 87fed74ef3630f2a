package com.belroNex;

import static org.junit.Assert.assertNotNull;

import com.belroNex.Views.AdminLoginView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void aNewDeviceStartsAtTheCompanySetup() throws Exception {
        host = new AppHost(0);
        host.start();
        AdminLoginView view = host.waitForScreen(AdminLoginView.class, 5000);
        assertNotNull(String.valueOf(host.visibleScreen()), view);
    }
}
