package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.EarningsView;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.SettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** J17: what the office sets for its drivers: the app's language and a forced theme. */
@RunWith(RobolectricTestRunner.class)
public class CompanySettingsTest {

    private AppHost host;
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
        Locale.setDefault(locale);
    }

    @Test
    public void theCompanysLanguageIsTakenAtLoginAndKept() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "language", "de_DE");
        host.server.setValue("client_config", "show_earnings", 1);
        host.startLoggedIn();
        assertEquals(Locale.GERMANY, Locale.getDefault());
        assertEquals(Locale.GERMANY, host.activity().getResources().getConfiguration().locale);
        assertEquals(Locale.GERMANY, host.application.getResources().getConfiguration().locale);
        assertEquals("de_DE", belroNexDriverPreference.getInstance().getLocale());

        openOptions();
        OptionTiles.tap(host, "Earnings");
        host.waitForScreen(EarningsView.class, 8000);
        assertTrue(host.waitFor(() -> text("earnings_worked_hours").equals("6,5 hours worked"), 8000));
        assertEquals("£35,50", text("earnings_totals_accepted_value"));
    }

    @Test
    public void aThemeForcedByTheOfficeReplacesTheDriversChoice() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "force_theme", 1);
        host.start();
        host.setUpCompany("1001", "fleet2024");
        host.login("07700900007", "1234", "V3");
        assertTrue("the activity finishes to take the theme", host.waitFor(() -> host.activity().isFinishing(), 10000));
        assertEquals(1, belroNexDriverPreference.getInstance().getTheme());
        host.relaunch();
        host.waitForScreen(HomeView.class, 10000);
        assertEquals(R.style.belroNexThemeDay, (int) shadowOf(host.activity()).callGetThemeResId());

        openOptions();
        OptionTiles.tap(host, "Settings");
        host.waitForScreen(SettingsView.class, 8000);
        assertEquals("no theme to choose", View.GONE, host.view("settings_theme_box").getVisibility());
    }

    private void openOptions() throws Exception {
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 8000);
    }

    private String text(String idName) {
        return ((TextView) host.view(idName)).getText().toString();
    }
}
