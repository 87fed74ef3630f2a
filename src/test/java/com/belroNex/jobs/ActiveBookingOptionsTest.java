package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.DriverMC.R;
import com.belroNex.View.Data.OptionItem;
import com.belroNex.Views.ActiveBookingOptionsView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.DestionationUpdateView;
import com.belroNex.Views.GeneralCommentView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.MapsView;
import com.belroNex.Views.ZonesActivityView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

/** J8: ActiveBookingOptionsView over the accepted booking 101 (see ActiveBookingTest.accepted). */
@RunWith(RobolectricTestRunner.class)
public class ActiveBookingOptionsTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    /** The accepted booking's options, with navigation required, a destination the driver may change and ten minutes to hand the job back. */
    private ActiveBookingOptionsView options() throws Exception {
        host = new AppHost(0);
        host.server.setValue("config", "require_navigation", 1);
        host.server.setValue("client_config", "driver_rule_time_cancel", 600);
        host.server.setBookingValue(101, "config.change_destination", 1);
        ActiveBookingTest.accepted(host);
        host.click("active_booking_details_options_button");
        return host.waitForScreen(ActiveBookingOptionsView.class, 3000);
    }

    private List<Integer> items() {
        GridView grid = (GridView) host.view("active_booking_options_grid");
        List<Integer> texts = new ArrayList<Integer>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            texts.add(((OptionItem) grid.getAdapter().getItem(i)).getText());
        return texts;
    }

    private void option(int text) {
        int i = items().indexOf(text);
        if (i < 0) fail("no option " + host.application.getString(text));
        GridView grid = (GridView) host.view("active_booking_options_grid");
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        host.idle();
    }

    private Intent mStarted;

    /** The latest activity the app started with that action (the app may start others, e.g. location settings). */
    private Intent started(String action) {
        for (Intent i; (i = shadowOf(host.application).getNextStartedActivity()) != null;)
            if (action.equals(i.getAction())) mStarted = i;
        return mStarted;
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.idle();
    }

    @Test
    public void theOptionsNavigateToThePickupAndShowTheMapAndZones() throws Exception {
        options();
        List<Integer> items = items();
        for (int text : new int[] { R.string.active_booking_options_destination, R.string.active_booking_options_back_to_base,
                R.string.active_booking_options_noshow, R.string.active_booking_options_map, R.string.active_booking_options_zones,
                R.string.active_booking_options_navigation_button })
            assertTrue(host.application.getString(text), items.contains(text));

        // before arrival the sat-nav is sent to the pickup
        option(R.string.active_booking_options_navigation_button);
        assertTrue(host.waitFor(() -> started(Intent.ACTION_VIEW) != null, 5000));
        assertEquals("google.navigation:q=53.477,-2.23", started(Intent.ACTION_VIEW).getDataString());

        option(R.string.active_booking_options_map);
        assertNotNull(host.waitForScreen(MapsView.class, 5000));
        host.activity().onBackPressed();
        host.idle();
        assertNotNull(String.valueOf(host.visibleScreen()), host.waitForScreen(ActiveBookingOptionsView.class, 3000));
        option(R.string.active_booking_options_zones);
        assertNotNull(host.waitForScreen(ZonesActivityView.class, 3000));
    }

    @Test
    public void aNewDestinationZoneGoesToTheOffice() throws Exception {
        options();
        option(R.string.active_booking_options_destination);
        DestionationUpdateView picker = host.waitForScreen(DestionationUpdateView.class, 3000);
        WheelView zones = (WheelView) host.view("destination_update_zone_list");
        assertTrue(host.waitFor(() -> AppHost.texts(zones).contains("City Centre"), 5000));
        pick(zones, "Piccadilly");
        host.click("destination_update_ok_button");

        assertTrue(host.waitFor(() -> host.server.booking(101).has("destination_zone_id"), 5000));
        assertEquals("2", host.server.booking(101).get("destination_zone_id").getAsString());
        assertNotNull(host.waitForScreen(ActiveBookingView.class, 5000));
        assertTrue(picker != host.visibleScreen());
    }

    private static void pick(WheelView wheel, String title) {
        for (int i = 0; i < 20; i++) {
            wheel.setCurrentItem(i, false);
            if (title.equals(((TextView) wheel.getChildAt(wheel.getChildCount() / 2)).getText().toString())) return;
        }
        fail("no " + title + " on the wheel");
    }

    /** A no-show asks for the driver's comment on GeneralCommentView, which goes to the office with it. */
    @Test
    public void aNoShowIsReportedWithTheDriversComment() throws Exception {
        options();
        option(R.string.active_booking_options_noshow);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitForScreen(GeneralCommentView.class, 3000);
        host.type("general_comment_message", "Nobody at the door");
        host.click("general_comment_ok");

        assertTrue(host.waitFor(() -> "NOSHOW".equals(host.server.bookingStatus(101)), 5000));
        assertEquals("Nobody at the door", host.server.booking(101).get("driver_comment").getAsString());
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.waitForScreen(HomeView.class, 8000));
        assertEquals(1, host.server.driverStatus(7));
    }

    @Test
    public void backToBaseHandsTheJobBack() throws Exception {
        options();
        option(R.string.active_booking_options_back_to_base);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> "BACKTOBASE".equals(host.server.bookingStatus(101)), 5000));
        assertNotNull(host.waitForScreen(HomeView.class, 8000));
        assertEquals(1, host.server.driverStatus(7));
    }
}
