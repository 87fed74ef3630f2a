package com.belroNex.Util;

import static org.junit.Assert.assertEquals;

import com.belroNex.DriverMC.belroNexActivityImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    private final Locale device = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(device);
    }

    @Test
    public void theCompanysLanguageReplacesTheDevicesAndNoLanguageKeepsTheOneInUse() {
        belroNexActivityImpl activity = Robolectric.buildActivity(belroNexActivityImpl.class).get();
        LocaleManager locales = LocaleManager.getInstance(activity);

        locales.ensureLocale("fr-CA");
        assertEquals(Locale.CANADA_FRENCH, Locale.getDefault());
        assertEquals(Locale.CANADA_FRENCH, activity.getResources().getConfiguration().locale);
        assertEquals(Locale.CANADA_FRENCH, activity.getApplicationContext().getResources().getConfiguration().locale);

        locales.ensureLocale("de");
        assertEquals(Locale.GERMAN, Locale.getDefault());
        assertEquals(Locale.GERMAN, activity.getResources().getConfiguration().locale);

        locales.ensureLocale(null);
        locales.ensureLocale("  ");
        assertEquals(Locale.GERMAN, Locale.getDefault());
        assertEquals(Locale.GERMAN, activity.getResources().getConfiguration().locale);

        locales.ensureLocale("en_GB");
        assertEquals(Locale.UK, Locale.getDefault());
        assertEquals(Locale.UK, activity.getResources().getConfiguration().locale);
    }
}
