package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belroNex.AppHost;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.WebviewView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: the handbook and the user manual open in the app's own web page screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static final String GUIDE = "http://www.driverapp.example/driver-handbook/app-guide.php";

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    @Test
    public void theHandbookAndTheUserManualOpenInsideTheApp() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "show_handbook", 1);
        host.server.setValue("client_config", "show_manual", 1);
        host.startLoggedIn();
        openOptions();
        OptionTiles.tap(host, "Handbook");
        host.waitForScreen(WebviewView.class, 8000);
        WebView page = (WebView) host.view("handbook_container");
        // the company, the app's version and the driver's theme (night) go with the address
        assertEquals(GUIDE + "?client=1001&type=2&v=11.92&th=0", shadowOf(page).getLastLoadedUrl());

        // the address cannot be reached from here: the web view reports it and shows its own error page
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", GUIDE);
        host.idle();
        assertTrue(host.visibleScreen() instanceof WebviewView);
        // a link followed on a page opens in the same screen
        assertTrue(client.shouldOverrideUrlLoading(page, GUIDE + "?page=2"));
        assertEquals(GUIDE + "?page=2", shadowOf(page).getLastLoadedUrl());

        host.click("handbook_back_button");
        host.waitForScreen(HomeOptionsView.class, 8000);
        OptionTiles.tap(host, "User manual");
        host.waitForScreen(WebviewView.class, 8000);
        assertEquals(GUIDE + "?client=1001&v=11.92&th=0", shadowOf(page).getLastLoadedUrl());
        host.click("handbook_home_button");
        host.waitForScreen(HomeView.class, 8000);
    }

    private void openOptions() throws Exception {
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 8000);
    }
}
