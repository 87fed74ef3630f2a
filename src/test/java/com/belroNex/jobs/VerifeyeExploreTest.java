package com.belroNex.jobs;

import android.view.View;

import com.belroNex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifeyeExploreTest {
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) MessagesTest.stop(host);
    }

    private void dump(String step) {
        View screen = host.visibleScreen();
        System.out.println("== " + step + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (String t : AppHost.texts(host.activity().getWindow().getDecorView())) System.out.println("   " + t.replace('\n', ' '));
    }

    @Test
    public void explore() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "sensors", "VERIFEYE");
        host.startLoggedIn();
        host.waitFor(() -> false, 3000);
        dump("after login");
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }
}
