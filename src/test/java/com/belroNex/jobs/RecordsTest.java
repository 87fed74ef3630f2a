package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroNex.AppHost;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Views.DevicesMenuView;
import com.belroNex.Views.EarningsView;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.PrinterView;
import com.belroNex.Views.TicketView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.Charset;

/** J14: the driver's records: earnings charts, the shift report and last receipt on the printer, tickets. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private static final String PRINTER = "00:11:22:33:44:55";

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
    public void theDriverSeesTodaysEarningsAndThenLastWeeks() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "show_earnings", 1);
        host.startLoggedIn();
        openOptions();
        OptionTiles.tap(host, "Earnings");
        host.waitForScreen(EarningsView.class, 8000);

        assertTrue(host.waitFor(() -> text("earnings_worked_hours").equals("6.5 hours worked"), 8000));
        assertEquals("Today", ((TextView) ((Spinner) host.view("earnings_report_type")).getSelectedView()).getText().toString());
        assertEquals("£35.50", text("earnings_totals_accepted_value"));
        assertEquals("3 jobs", text("earnings_totals_accepted_jobs"));
        assertEquals("£8.00", text("earnings_totals_rejected_value"));
        assertEquals("1 jobs", text("earnings_totals_rejected_jobs"));
        assertEquals("hour", text("earnings_bar_legend"));
        BarChart bars = (BarChart) host.view("earnings_bar");
        assertEquals(2, bars.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals("09:00", bars.getXAxis().getValueFormatter().getFormattedValue(1));
        assertEquals(23f, bars.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0.001);
        PieChart pie = (PieChart) host.view("earnings_totals_chart");
        assertEquals(35.5f, pie.getData().getDataSet().getEntryForIndex(0).getY(), 0.001);
        assertEquals(8f, pie.getData().getDataSet().getEntryForIndex(1).getY(), 0.001);

        // the spinner's first layout reports its first item once more; that load ends first
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        host.waitFor(RecordsTest::requestsDone, 15000);
        ((Spinner) host.view("earnings_report_type")).setSelection(1);
        // the spinner tells its listener on a later layout pass: let the frames come
        assertTrue(host.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return text("earnings_worked_hours").equals("38.0 hours worked");
        }, 8000));
        assertEquals(1, host.server.events("earnings/lastweek").size());
        assertEquals("£206.50", text("earnings_totals_accepted_value"));
        assertEquals("17 jobs", text("earnings_totals_accepted_jobs"));
        assertEquals("£10.00", text("earnings_totals_rejected_value"));
        assertEquals("day", text("earnings_bar_legend"));
        assertEquals("Tue", bars.getXAxis().getValueFormatter().getFormattedValue(1));
    }

    @Test
    public void thePrinterPrintsTheShiftReportAndTheLastReceipt() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "menu_printer", 1);
        // a Bluetooth printer paired and chosen in an earlier start: its address is kept
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(PRINTER)).setBondState(BluetoothDevice.BOND_BONDED);
        PreferenceManager.getDefaultSharedPreferences(host.application).edit().putString("printer", PRINTER).commit();
        host.startLoggedIn();
        assertTrue("the printer connects at login", host.waitFor(() -> host.activity().isPrinterConnected(), 5000));

        openOptions();
        OptionTiles.tap(host, "Devices");
        host.waitForScreen(DevicesMenuView.class, 8000);
        OptionTiles.tap(host, "Printer");
        host.waitForScreen(PrinterView.class, 8000);
        assertEquals(PRINTER, text("printer_printer_select"));
        assertEquals("Disconnect", text("printer_printer_connect"));
        assertEquals("Print last receipt", text("printer_print_last_receipt"));
        InputStream paper = shadowOf((BluetoothSocket) ReflectionHelpers.getField(
                ((ConnectionService<?>) ReflectionHelpers.getField(host.activity().getPrinter(), "mConnection")).getClient(), "mSocket"))
                .getOutputStreamSink();

        reportButton("Shift summary").performClick();
        StringBuilder printed = new StringBuilder();
        assertTrue(host.waitFor(() -> read(paper, printed).contains("Takings today"), 8000));
        assertEquals("shift", host.server.events("report").get(0).param("key"));
        assertTrue(printed.toString(), printed.indexOf("Shift summary\n") > 0);
        assertTrue(printed.toString(), printed.indexOf("Driver             D7 Ann Driver\n") > 0);
        assertTrue(printed.toString(), printed.indexOf("Vehicle                 MA12 CAB\n") > 0);

        printed.setLength(0);
        host.click("printer_print_last_receipt");
        assertTrue(host.waitFor(() -> read(paper, printed).contains("Thank you"), 8000));
        assertEquals(1, host.server.events("receipt").size());
        assertTrue(printed.toString(), printed.indexOf("Booking                     B090\n") > 0);
        assertTrue(printed.toString(), printed.indexOf("Total                     £14.20\n") > 0);
        assertNull("no print error", ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDriverHandsInATicket() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        openOptions();
        OptionTiles.tap(host, "Tickets");
        host.waitForScreen(TicketView.class, 8000);
        assertEquals(View.VISIBLE, host.view("ticket_home_button").getVisibility());

        host.click("ticket_ok_button");
        assertEquals("Enter the ticket text.", String.valueOf(((EditText) host.view("ticket_ticket")).getError()));
        assertTrue(host.server.events("ticket").isEmpty());

        host.type("ticket_ticket", "  PCN 4471 ");
        host.click("ticket_ok_button");
        assertTrue(host.waitFor(() -> host.server.events("ticket").size() == 1, 8000));
        assertEquals("PCN 4471", host.server.events("ticket").get(0).param("ticket"));
        host.waitForScreen(HomeOptionsView.class, 8000);
    }

    private void openOptions() throws Exception {
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 8000);
    }

    private String text(String idName) {
        return ((TextView) host.view(idName)).getText().toString();
    }

    /** No request of the app's waits for its turn or its answer (the app's requests run on its connection manager's pool). */
    private static boolean requestsDone() {
        java.util.concurrent.ThreadPoolExecutor requests = ReflectionHelpers.getField(com.belroNex.Net.ConnectionManager.getInstance(), "mExecutorService");
        return requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
    }

    private View reportButton(String label) {
        ViewGroup content = (ViewGroup) host.view("printer_content");
        for (int i = 0; i < content.getChildCount(); i++)
            if (AppHost.texts(content.getChildAt(i)).contains(label)) return content.getChildAt(i);
        throw new IllegalStateException("no report button " + label);
    }

    /** What the printer has received so far, in its code page. */
    private static String read(InputStream paper, StringBuilder printed) throws Exception {
        byte[] buffer = new byte[4096];
        while (paper.available() > 0) {
            int n = paper.read(buffer);
            printed.append(new String(buffer, 0, n, Charset.forName("windows-1252")));
        }
        return printed.toString();
    }
}
