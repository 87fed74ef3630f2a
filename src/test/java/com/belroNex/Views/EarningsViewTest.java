package com.belroNex.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.View.chart.BarItem;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How EarningsView groups a period's items: per item the larger of accepted and rejected is the
 * coloured bar and the smaller the plain one at the same x, a tie going to accepted; the totals
 * and the pie sum every item; more than 11 items get wider bars and at most 12 labels.
 */
@RunWith(RobolectricTestRunner.class)
public class EarningsViewTest {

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
    public void eachItemsLargerPartIsTheColouredBarAndTheTotalsSumAllItems() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "show_earnings", 1);
        host.server.setValue("earnings", "lastyear", JsonParser.parseString("{\"hours\": 12, \"interval\": \"month\", \"items\": ["
                + "{\"label\": \"Jan\", \"accepted\": {\"value\": 30, \"jobs\": 3}, \"rejected\": {\"value\": 45, \"jobs\": 4}},"
                + "{\"label\": \"Feb\", \"accepted\": {\"value\": 20, \"jobs\": 2}, \"rejected\": {\"value\": 20, \"jobs\": 2}},"
                + "{\"label\": \"Mar\", \"accepted\": {\"value\": 50, \"jobs\": 5}}]}"));
        StringBuilder weeks = new StringBuilder();
        for (int i = 1; i <= 13; i++)
            weeks.append(i > 1 ? "," : "").append("{\"label\": \"W").append(i).append("\", \"accepted\": {\"value\": ").append(i).append(", \"jobs\": 1}}");
        host.server.setValue("earnings", "lastmonth", JsonParser.parseString("{\"hours\": 40, \"interval\": \"week\", \"items\": [" + weeks + "]}"));
        openEarnings();

        pick(3, "12.0 hours worked");
        BarData bars = ((BarChart) host.view("earnings_bar")).getData();
        BarDataSet coloured = bars.getDataSetByIndex(0);
        BarDataSet plain = bars.getDataSetByIndex(1);
        assertBar(coloured.getEntryForIndex(0), 0, 45, false);
        assertBar(plain.getEntryForIndex(0), 0, 30, true);
        assertBar(coloured.getEntryForIndex(1), 1, 20, true);
        assertBar(plain.getEntryForIndex(1), 1, 20, false);
        assertBar(coloured.getEntryForIndex(2), 2, 50, true);
        assertBar(plain.getEntryForIndex(2), 2, 0, false);
        assertEquals(0.5f, bars.getBarWidth(), 0.001);
        BarChart chart = (BarChart) host.view("earnings_bar");
        assertEquals(3, chart.getXAxis().getLabelCount());
        assertEquals("Mar", chart.getXAxis().getValueFormatter().getFormattedValue(2));
        assertEquals("", chart.getXAxis().getValueFormatter().getFormattedValue(3));
        assertEquals("£100.00", text("earnings_totals_accepted_value"));
        assertEquals("10 jobs", text("earnings_totals_accepted_jobs"));
        assertEquals("£65.00", text("earnings_totals_rejected_value"));
        assertEquals("6 jobs", text("earnings_totals_rejected_jobs"));
        PieChart pie = (PieChart) host.view("earnings_totals_chart");
        assertEquals(100f, pie.getData().getDataSet().getEntryForIndex(0).getY(), 0.001);
        assertEquals(65f, pie.getData().getDataSet().getEntryForIndex(1).getY(), 0.001);
        // the pie turns by half the rejected share of a full turn's half: 65 / 165 * 180
        assertEquals(70.909f, pie.getRotation(), 0.01);

        pick(2, "40.0 hours worked");
        bars = chart.getData();
        assertEquals(13, bars.getDataSetByIndex(0).getEntryCount());
        assertEquals(0.8f, bars.getBarWidth(), 0.001);
        assertEquals(12, chart.getXAxis().getLabelCount());
        assertEquals("W13", chart.getXAxis().getValueFormatter().getFormattedValue(12));
        assertEquals("£91.00", text("earnings_totals_accepted_value"));
    }

    private void openEarnings() throws Exception {
        host.startLoggedIn();
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 8000);
        GridView grid = (GridView) host.view("home_options_grid");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (AppHost.texts(grid.getAdapter().getView(i, null, grid)).contains("Earnings")) {
                grid.performItemClick(null, i, i);
                host.idle();
            }
        }
        host.waitForScreen(EarningsView.class, 8000);
        assertTrue(host.waitFor(() -> text("earnings_worked_hours").equals("6.5 hours worked"), 8000));
    }

    /** The driver picks a period in the spinner; returns once its figures show. */
    private void pick(int position, final String hours) throws Exception {
        // the spinner's first layout reports its first item once more; that load ends first
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        host.waitFor(EarningsViewTest::requestsDone, 15000);
        ((Spinner) host.view("earnings_report_type")).setSelection(position);
        // the spinner tells its listener on a later layout pass: let the frames come
        assertTrue(host.waitFor(() -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return text("earnings_worked_hours").equals(hours);
        }, 8000));
    }

    private static void assertBar(BarEntry entry, int x, float y, boolean accepted) {
        assertEquals(x, entry.getX(), 0.001);
        assertEquals(y, entry.getY(), 0.001);
        BarItem item = (BarItem) entry.getData();
        assertEquals(accepted, item.Accepted);
        assertFalse(item.Item == null);
    }

    private String text(String idName) {
        return ((TextView) host.view(idName)).getText().toString();
    }

    /** No request of the app's waits for its turn or its answer (the app's requests run on its connection manager's pool). */
    private static boolean requestsDone() {
        java.util.concurrent.ThreadPoolExecutor requests = org.robolectric.util.ReflectionHelpers.getField(com.belroNex.Net.ConnectionManager.getInstance(), "mExecutorService");
        return requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
    }
}
