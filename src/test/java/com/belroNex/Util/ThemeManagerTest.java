package com.belroNex.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void fresh() {
        belroNexDriverPreference.clearInstance();
        ThemeManager.clear();
    }

    @Test
    public void onlyTheStoredDayThemeGivesDayAndAChangeIsKeptAndRestartsTheActivity() {
        ThemeManager themes = ThemeManager.getInstance();
        assertEquals("nothing chosen yet", R.style.belroNexThemeNight, themes.getTheme(context));
        belroNexDriverPreference.getInstance(context).setTheme(ThemeManager.DAY);
        assertEquals(R.style.belroNexThemeDay, themes.getTheme(context));
        belroNexDriverPreference.getInstance(context).setTheme(2);
        assertEquals(R.style.belroNexThemeNight, themes.getTheme(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(themes.isRestarting());
        themes.changeToTheme(activity, ThemeManager.DAY);
        assertEquals(ThemeManager.DAY, belroNexDriverPreference.getInstance(context).getTheme());
        assertTrue(activity.isFinishing());
        assertTrue(themes.isRestarting());

        // the next activity takes the kept theme; the restart mark goes with the old instance
        Activity next = Robolectric.buildActivity(Activity.class).get();
        ThemeManager.clear();
        ThemeManager.getInstance().setTheme(next);
        assertEquals(R.style.belroNexThemeDay, (int) shadowOf(next).callGetThemeResId());
        assertFalse(ThemeManager.getInstance().isRestarting());
    }

    @Test
    public void aFontStepAddsToTheKeptSizeAndListenersHearTheStep() {
        final List<Integer> heard = new ArrayList<Integer>();
        IFontRunnable listener = new IFontRunnable() {
            @Override
            public void fontChanged(int addFontSize) {
                heard.add(addFontSize);
            }
        };
        ThemeManager.getInstance().addFontListener(listener);
        ThemeManager.getInstance().setFont(context, 2);
        ThemeManager.getInstance().setFont(context, -1);
        assertEquals(1, belroNexDriverPreference.getInstance(context).getFont());
        assertEquals(Arrays.asList(2, -1), heard);

        ThemeManager.getInstance().removeFontListner(listener);
        ThemeManager.getInstance().setFont(context, 1);
        assertEquals(2, belroNexDriverPreference.getInstance(context).getFont());
        assertEquals(2, heard.size());
    }
}
