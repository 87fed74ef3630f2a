package com.belroNex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.belroNex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZonesExploreTest {
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) { ZonesTest.end(host); host.server.stop(); }
    }

    private void dump(String step) {
        View screen = host.visibleScreen();
        System.out.println("XX == " + step + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (String t : AppHost.texts(host.activity().getWindow().getDecorView())) System.out.println("XX    " + t.replace('\n', ' '));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("XX   DIALOG showing=" + d.isShowing() + " " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
    }

    @Test
    public void bob() throws Exception {
        host = new AppHost(0);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900008", "5678", "V5");
        long t0 = System.currentTimeMillis();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() && "Notice".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000);
        System.out.println("XX t dialog " + (System.currentTimeMillis() - t0));
        dump("bob");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        host.waitForScreen(com.belroNex.Views.HomeView.class, 5000);
        System.out.println("XX t home " + (System.currentTimeMillis() - t0));
        dump("home");
        for (dispatch.DispatchServer.Event e : host.server.events()) System.out.println("XX ev " + e);
        t0 = System.currentTimeMillis();
        ZonesTest.end(host);
        System.out.println("XX t end " + (System.currentTimeMillis() - t0));
    }
}
