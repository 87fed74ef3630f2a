package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.AppHost;
import com.belroNex.Driver.OdometerDistance;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Views.AdminLoginView;
import com.belroNex.Views.CaptureOdometerView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.LoginView;
import com.belroNex.Views.OfflineView;
import com.belroNex.Views.belroNexBaseView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import dispatch.DispatchServer;

/** J1 company setup and J2 driver login and logout, from the program's start against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanyLoginTest {

    private static final String TERMS = "Please accept the updated driver terms before you start.";

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host == null) return;
        if (belroNexDriverPreference.getInstance() != null) endApp();
        host.stop();
    }

    // ---- J1 company setup -------------------------------------------------------------------

    @Test
    public void companySetupStoresTheCompanyAndShowsLogin() throws Exception {
        host = new AppHost(0);
        host.start();
        assertNotNull(String.valueOf(host.visibleScreen()), host.waitForScreen(AdminLoginView.class, 5000));
        host.setUpCompany("1001", "fleet2024");
        assertNotNull(host.waitForScreen(LoginView.class, 10000));

        DispatchServer.Event setup = host.server.events("driverauth").get(0);
        assertEquals("1001", setup.param("company_id"));
        assertEquals("fleet2024", setup.param("password"));
        belroNexDriverPreference prefs = belroNexDriverPreference.getInstance();
        assertEquals("1001", prefs.getCompanyId());
        assertEquals(host.server.host() + "/", prefs.getHost());
        assertEquals("demo-api-key-1001", prefs.getAppKey());
        assertEquals(1001, prefs.getClientId());
        assertEquals("Demo Cars", prefs.getName());

        // a screen that cannot be built leaves nothing to destroy when the screens are let go
        assertNull(ViewFactory.getInstance().getView(belroNexBaseView.class));
        ViewFactory.getInstance().clearViews();
        assertNull(ViewFactory.getInstance().getView(LoginView.class, false));
    }

    @Test
    public void companySetupRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        host = new AppHost(0);
        host.start();
        host.setUpCompany("", "  ");
        assertEquals("Enter the company ID.", error("admin_login_companyid"));
        assertEquals("Enter the password.", error("admin_login_password"));
        assertTrue(host.server.events("driverauth").isEmpty());

        host.type("admin_login_companyid", "1001");
        host.type("admin_login_password", "wrong");
        host.click("admin_login_button");
        dialog("Wrong company id or password");
        assertTrue(host.visibleScreen() instanceof AdminLoginView);
        assertTrue(host.view("admin_login_button").isEnabled());
        assertNull(belroNexDriverPreference.getInstance().getCompanyId());
    }

    // ---- J2 driver login --------------------------------------------------------------------

    @Test
    public void driverLogsInAndTheAppSyncsWithItsToken() throws Exception {
        host = new AppHost(0);
        assertNotNull(host.startLoggedIn());

        DispatchServer.Event auth = host.server.events("/auth").get(0);
        assertEquals("07700900007", auth.param("auth_id"));
        assertEquals("1234", auth.param("password"));
        assertEquals("V3", auth.param("vehicle_ref"));
        assertEquals("demo-api-key-1001", auth.param("client_api_key"));
        assertEquals("Ann Driver", PushedConfig.getInstance().getDriverName());
        // the stand-in answers only requests signed with this login's token; Ann's zone comes back
        assertNotNull(host.server.token(7));
        assertTrue(host.waitFor(() -> AppHost.texts(host.visibleScreen()).contains("CITY CENTRE"), 5000));
        assertTrue(syncsSince(0) > 0);
    }

    @Test
    public void theLoginMessageMustBeAccepted() throws Exception {
        host = new AppHost(0);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900008", "5678", "V5");
        dialog(TERMS).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        dialog("Login failed. Check your details and try again.");
        assertTrue(host.visibleScreen() instanceof LoginView);

        host.click("login_button");
        dialog(TERMS).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the app starts: HomeView, with Bob's unread notice popping up over it
        assertTrue(host.waitFor(() -> ViewFactory.getInstance().getView(HomeView.class, false) != null, 5000));
        assertTrue(host.waitFor(() -> !host.server.events("/drivers/8").isEmpty(), 5000));
    }

    @Test
    public void odometerIsCapturedBeforeHomeWhenTheCompanyAsks() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "capture_odometer", 1);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        assertNotNull(String.valueOf(host.visibleScreen()), host.waitForScreen(CaptureOdometerView.class, 10000));
        assertTrue(AppHost.texts(host.visibleScreen()).contains("Odometer reading (MI)"));

        host.click("capture_odometer_ok_button");
        assertEquals("Enter the odometer reading.", error("capture_odometer_text"));
        host.type("capture_odometer_text", "12.5");
        host.click("capture_odometer_ok_button");
        assertEquals("The odometer reading must be a whole number.", error("capture_odometer_text"));
        assertTrue(host.visibleScreen() instanceof CaptureOdometerView);

        host.type("capture_odometer_text", "45120");
        host.click("capture_odometer_ok_button");
        assertNotNull(host.waitForScreen(HomeView.class, 10000));
        // kept in metres
        assertEquals((int) (45120 * 1609.344), OdometerDistance.getInstance().getOdometer());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        host = new AppHost(0);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("", " ", "");
        assertEquals("Enter your phone number.", error("login_phone_numner"));
        assertEquals("Enter your password.", error("login_password"));
        assertTrue(host.server.events("/auth").isEmpty());

        host.login("07700900007", "9999", "V3");
        dialog("Wrong phone number or password");
        assertTrue(host.visibleScreen() instanceof LoginView);
        assertTrue(host.view("login_button").isEnabled());
        assertNull(host.server.token(7));
    }

    @Test
    public void aResetReplyRunsTheCompanySetupAgain() throws Exception {
        host = new AppHost(0);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.waitForScreen(LoginView.class, 10000);
        host.server.setValue("company", "reset", 1);
        host.server.setValue("company", "name", "Demo Cars North");
        host.login("07700900007", "1234", "V3");
        dialog("The company settings have been reset. Log in again.");

        List<DispatchServer.Event> setups = host.server.events("driverauth");
        assertEquals(2, setups.size());
        assertEquals("1001", setups.get(1).param("company_id"));
        assertEquals("fleet2024", setups.get(1).param("password"));
        assertEquals("Demo Cars North", belroNexDriverPreference.getInstance().getName());
        assertTrue(host.visibleScreen() instanceof LoginView);
        assertEquals(0, syncsSince(0));
    }

    @Test
    public void aDifferentVersionStartsTheUpdateWhichCannotDownload() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "version", 1193);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        // the update comes from a fixed external address, which cannot be reached here
        dialog("The app update could not be downloaded.");
        assertTrue(host.visibleScreen() instanceof LoginView);
        assertEquals(0, syncsSince(0));
    }

    // ---- J2 logout, and a login lost to another device ---------------------------------------

    @Test
    public void logoutTellsTheServerAndTheNextStartShowsLogin() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        assertTrue(host.waitFor(() -> syncsSince(0) > 0, 5000));
        host.click("home_unavailable_button");
        assertNotNull(String.valueOf(host.visibleScreen()), host.waitForScreen(OfflineView.class, 5000));
        host.click("offline_logout_button");
        dialog("Do you want to log out?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.activity().isFinishing(), 5000));
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        endApp();
        assertNull(host.server.token(7));
        assertEquals(3, host.server.driverStatus(7));
        assertEquals(3, host.server.driverReason(7));

        host.start();
        assertNotNull(String.valueOf(host.visibleScreen()), host.waitForScreen(LoginView.class, 10000));
        assertEquals("07700900007", ((TextView) host.view("login_phone_numner")).getText().toString());
    }

    /**
     * The same driver logs in on another device: the app's next sync is refused (103), which
     * de-authenticates it and shows LoginView; logging in there again starts the sync anew.
     */
    @Test
    public void aLoginElsewhereSendsTheAppBackToLogin() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "offline_sync_delay", 1000);
        host.startLoggedIn();
        assertTrue(host.waitFor(() -> syncsSince(0) > 0, 5000));
        loginElsewhere("07700900007", "1234");
        assertNotNull(String.valueOf(host.visibleScreen()), host.waitForScreen(LoginView.class, 5000));
        assertEquals("07700900007", ((TextView) host.view("login_phone_numner")).getText().toString());

        host.login("07700900007", "1234", "V3");
        assertNotNull(host.waitForScreen(HomeView.class, 5000));
        final int loggedIn = host.server.events().size();
        assertTrue("no sync after logging in again", host.waitFor(() -> syncsSince(loggedIn) > 0, 3000));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /**
     * Ends the app as Android does once its activity has finished and its service is stopped and
     * unbound (Robolectric calls neither onDestroy itself): the service's onDestroy tells the
     * server and clears the app's singletons, as the end of its process would.
     */
    private void endApp() throws Exception {
        try {
            host.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            host.service.destroy();
        } catch (RuntimeException e) {
            // a screen's runnable still queued when its activity went (another area's; see notes/11.md)
            e.printStackTrace();
        }
        host.waitFor(() -> belroNexDriverPreference.getInstance() == null, 5000);
    }

    /** How many syncs (GET drivers/<id>) the stand-in got from the given event on. */
    private int syncsSince(int from) {
        List<DispatchServer.Event> events = host.server.events();
        int n = 0;
        for (DispatchServer.Event e : events.subList(from, events.size()))
            if (e.method.equals("GET") && e.path.matches("/drivers/\\d+")) n++;
        return n;
    }

    private String error(String idName) {
        return String.valueOf(((TextView) host.view(idName)).getError());
    }

    /** Waits for a showing alert dialog with that message. */
    private AlertDialog dialog(final String message) throws Exception {
        host.waitFor(() -> find(message) != null, 10000);
        AlertDialog d = find(message);
        assertNotNull("no dialog: " + message + " on " + host.visibleScreen(), d);
        return d;
    }

    private static AlertDialog find(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    /** A login on another device: the stand-in gives it a new token. */
    private void loginElsewhere(String phone, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host.server.host() + "/auth").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("auth_type=driver&auth_id=" + phone + "&password=" + password + "&client_api_key=demo-api-key-1001").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
