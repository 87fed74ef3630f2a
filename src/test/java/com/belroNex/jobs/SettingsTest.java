package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.speech.tts.TextToSpeech;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.AccessibilityMenuView;
import com.belroNex.Views.ActiveBookingOptionsView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.belroNex.Views.SettingsView;
import com.belroNex.domain.offer.AcceptType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/** J17: the driver's own settings, kept in the preferences and taking effect at once. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppHost host;

    @Before
    public void setUp() {
        // a spinner tells its listener once, after the layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (host != null) host.end(false);
    }

    @Test
    public void theDayThemeRestartsTheAppInItAndTheOtherChoicesStay() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        assertEquals(R.style.belroNexThemeNight, (int) shadowOf(host.activity()).callGetThemeResId());
        openSettings();
        assertTrue(checked("settings_theme_night"));
        check("settings_brightness_auto_adjust");
        assertTrue(preference().getAutoAdjustBrightness());

        check("settings_theme_day");
        assertEquals(1, preference().getTheme());
        assertTrue("the activity finishes to take the theme", host.activity().isFinishing());
        host.relaunch();
        host.waitForScreen(HomeView.class, 10000);
        assertEquals(R.style.belroNexThemeDay, (int) shadowOf(host.activity()).callGetThemeResId());
        // the new activity signs the driver in again by itself
        assertEquals(2, host.server.events("auth").size());
        assertEquals("07700900007", host.server.events("auth").get(1).param("auth_id"));

        openSettings();
        assertTrue(checked("settings_theme_day"));
        assertTrue(checked("settings_brightness_auto_adjust"));
        assertFalse(checked("settings_flip_app"));
    }

    @Test
    public void fontBrightnessFlipAndOfferStyleTakeEffectAndAreKept() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        openSettings();
        TextView back = (TextView) host.view("settings_back_button");
        float size = back.getTextSize();
        assertFalse(host.view("settings_font_minus").isEnabled());
        host.click("settings_font_plus");
        assertEquals(1, preference().getFont());
        assertEquals(size + 1, back.getTextSize(), 0.01);
        assertTrue(host.view("settings_font_minus").isEnabled());
        host.click("settings_font_minus");
        assertEquals(0, preference().getFont());
        assertEquals(size, back.getTextSize(), 0.01);
        assertFalse(host.view("settings_font_minus").isEnabled());

        SeekBar level = (SeekBar) host.view("settings_brightness_level");
        assertEquals(80, level.getProgress());
        assertEquals(0.8f, host.activity().getWindow().getAttributes().screenBrightness, 0.001);
        level.setProgress(40);
        host.idle();
        assertEquals(40, preference().getBrightness());
        assertEquals(0.4f, host.activity().getWindow().getAttributes().screenBrightness, 0.001);
        level.setProgress(0);
        host.idle();
        assertEquals(0, preference().getBrightness());
        assertEquals("never quite dark", 0.02f, host.activity().getWindow().getAttributes().screenBrightness, 0.001);

        check("settings_flip_app");
        assertTrue(preference().getFlipApp());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, host.activity().getRequestedOrientation());
        check("settings_flip_app");
        assertFalse(preference().getFlipApp());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity().getRequestedOrientation());

        ((Spinner) host.view("settings_offer_button_mode")).setSelection(2);
        assertTrue(host.waitFor(() -> preference().getOfferAcceptType() == AcceptType.Slide, 8000));
    }

    @Test
    public void audioPromptsAreTurnedOnAndOffDuringAJob() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "show_audioprompts", 1);
        // the device's speech engine has a British English voice
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        host.startLoggedIn();
        host.click("home_available_button");
        host.waitForScreen(OfferNotificationView.class, 10000);
        host.click("offer_notification_accept_button");
        host.waitForScreen(ActiveBookingView.class, 10000);

        openAccessibility();
        assertEquals(Arrays.asList("Audio prompts"), OptionTiles.labels(host));
        OptionTiles.tap(host, "Audio prompts");
        host.waitForScreen(ActiveBookingView.class, 8000);
        assertTrue(host.activity().isAudioPromptEnabled());

        openAccessibility();
        OptionTiles.tap(host, "Audio prompts");
        host.waitForScreen(ActiveBookingView.class, 8000);
        assertFalse(host.activity().isAudioPromptEnabled());
        // turning them off is said aloud once the engine is ready
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(speech);
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.idle();
        assertEquals("The meter has stopped.", shadowOf(speech).getLastSpokenText());
    }

    private void openSettings() throws Exception {
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 8000);
        OptionTiles.tap(host, "Settings");
        host.waitForScreen(SettingsView.class, 8000);
    }

    private void openAccessibility() throws Exception {
        host.click("active_booking_details_options_button");
        host.waitForScreen(ActiveBookingOptionsView.class, 8000);
        OptionTiles.tap(host, "Accessibility");
        host.waitForScreen(AccessibilityMenuView.class, 8000);
    }

    /** A tap on a check box or radio button (they take it without a click listener). */
    private void check(String idName) {
        host.view(idName).performClick();
        host.idle();
    }

    private boolean checked(String idName) {
        return ((CompoundButton) host.view(idName)).isChecked();
    }

    private static belroNexDriverPreference preference() {
        return belroNexDriverPreference.getInstance();
    }
}
