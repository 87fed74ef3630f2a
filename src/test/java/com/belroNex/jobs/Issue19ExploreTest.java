package com.belroNex.jobs;

import android.view.View;
import android.widget.GridView;

import com.belroNex.AppHost;
import com.belroNex.Views.HomeOptionsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Issue19ExploreTest {
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) ProcessEnd.after(host);
    }

    private void dump(String step) {
        View screen = host.visibleScreen();
        System.out.println("== " + step + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (String t : AppHost.texts(host.activity().getWindow().getDecorView())) System.out.println("   " + t.replace('\n', ' '));
    }

    static GridView grid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { GridView g = grid(((android.view.ViewGroup) v).getChildAt(i)); if (g != null) return g; }
        return null;
    }

    private void tiles() {
        GridView grid = grid(host.visibleScreen());
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            System.out.println("TILE " + i + " " + AppHost.texts(grid.getAdapter().getView(i, null, grid)));
    }

    private void clickTile(int position) {
        GridView grid = grid(host.visibleScreen());
        grid.performItemClick(null, position, position);
        host.idle();
    }

    @Test
    public void printer() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "menu_printer", 1);
        String addr = "00:11:22:33:44:55";
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.application).edit().putString("printer", addr).commit();
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        org.robolectric.Shadows.shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice dev = adapter.getRemoteDevice(addr);
        org.robolectric.Shadows.shadowOf(dev).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
        host.startLoggedIn();
        host.waitFor(() -> host.activity().isPrinterConnected(), 5000);
        System.out.println("PRINTER connected " + host.activity().isPrinterConnected() + " " + host.activity().getPrinter());
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 3000);
        clickTile(4);
        dump("devices");
        tiles();
        clickTile(0);
        host.waitFor(() -> false, 1000);
        dump("printer");
        android.view.ViewGroup content = (android.view.ViewGroup) host.view("printer_content");
        for (int i = 0; i < content.getChildCount(); i++) System.out.println("CHILD " + content.getChildAt(i) + " " + AppHost.texts(content.getChildAt(i)));
        content.getChildAt(content.getChildCount() - 1).performClick();
        host.waitFor(() -> false, 2000);
        dump("after report");
        host.click("printer_print_last_receipt");
        host.waitFor(() -> false, 2000);
        dump("after receipt");
        Object client = ((com.belroNex.Util.Devices.Connection.ConnectionService) org.robolectric.util.ReflectionHelpers.getField(host.activity().getPrinter(), "mConnection")).getClient();
        android.bluetooth.BluetoothSocket socket = org.robolectric.util.ReflectionHelpers.getField(client, "mSocket");
        java.io.InputStream sink = org.robolectric.Shadows.shadowOf(socket).getOutputStreamSink();
        byte[] buf = new byte[8192]; int n = sink.available() > 0 ? sink.read(buf) : 0;
        System.out.println("PRINTED " + n + ": " + new String(buf, 0, Math.max(n,0), "windows-1252").replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "."));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + (d == null ? "" : " " + d.isShowing() + " " + AppHost.texts(d.getWindow().getDecorView())));
        for (Object e : host.server.events()) if (!e.toString().contains("GET /drivers/7 ")) System.out.println("EV " + e);
    }

    @Test
    public void audio() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "show_audioprompts", 1);
        host.server.setValue("client_config", "language", "de_DE");
        host.startLoggedIn();
        System.out.println("LOCALE " + java.util.Locale.getDefault() + " res " + host.activity().getResources().getConfiguration().locale + " pref " + android.preference.PreferenceManager.getDefaultSharedPreferences(host.application).getString("locale", null));
        host.click("home_available_button");
        host.waitForScreen(com.belroNex.Views.OfferNotificationView.class, 8000);
        host.click("offer_notification_accept_button");
        host.waitForScreen(com.belroNex.Views.ActiveBookingView.class, 8000);
        dump("active");
        host.click("active_booking_details_options_button");
        host.waitFor(() -> false, 500);
        dump("options");
        tiles();
        GridView grid = grid(host.visibleScreen());
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (AppHost.texts(grid.getAdapter().getView(i, null, grid)).toString().contains("Accessibility")) { clickTile(i); break; }
        host.waitFor(() -> false, 500);
        dump("accessibility");
        tiles();
        clickTile(0);
        host.waitFor(() -> false, 1500);
        dump("after toggle");
        System.out.println("AUDIO " + host.activity().isAudioPromptEnabled());
        host.click("active_booking_details_options_button");
        grid = grid(host.visibleScreen());
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (AppHost.texts(grid.getAdapter().getView(i, null, grid)).toString().contains("Accessibility")) { clickTile(i); break; }
        clickTile(0);
        host.waitFor(() -> false, 3000);
        System.out.println("AUDIO " + host.activity().isAudioPromptEnabled());
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("TTS " + tts + (tts == null ? "" : " " + org.robolectric.Shadows.shadowOf(tts).getLastSpokenText() + " " + org.robolectric.Shadows.shadowOf(tts).getSpokenTextList()));
    }

    @Test
    public void spinner() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "show_earnings", 1);
        host.startLoggedIn();
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 3000);
        OptionTiles.tap(host, "Earnings");
        host.waitFor(() -> false, 1500);
        android.widget.Spinner sp = (android.widget.Spinner) host.view("earnings_report_type");
        final android.widget.AdapterView.OnItemSelectedListener l = sp.getOnItemSelectedListener();
        sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) { new Exception("SELECTED " + pos).printStackTrace(System.out); l.onItemSelected(p, v, pos, id); }
            public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
        System.out.println("SETSEL");
        sp.setSelection(1);
        host.waitFor(() -> false, 1500);
        for (Object e : host.server.events("earnings")) System.out.println("EV " + e);
    }

    @Test
    public void theme() throws Exception {
        host = new AppHost(0);
        host.startLoggedIn();
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 3000);
        clickTile(3);
        dump("settings");
        android.content.res.TypedArray a = host.activity().getTheme().obtainStyledAttributes(new int[]{com.belroNex.DriverMC.R.attr.settings});
        System.out.println("THEME attr settings " + a.getResourceId(0, 0) + " night=" + com.belroNex.DriverMC.R.style.belroNexThemeNight);
        ((android.widget.RadioButton) host.view("settings_theme_day")).performClick();
        host.idle();
        System.out.println("FINISHING " + host.activity().isFinishing());
        com.belroNex.DriverMC.belroNexActivityImpl old = host.activity();
        host.controller.pause().stop().destroy();
        host.idle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        android.content.Intent next = org.robolectric.Shadows.shadowOf(host.application).getNextStartedActivity();
        System.out.println("NEXT " + next);
        while (next != null && !next.getComponent().getClassName().contains("belroNexActivity")) { System.out.println("skip " + next); next = org.robolectric.Shadows.shadowOf(host.application).getNextStartedActivity(); }
        host.controller = org.robolectric.Robolectric.buildActivity(com.belroNex.DriverMC.belroNexActivityImpl.class, next);
        host.controller.setup();
        host.waitFor(() -> false, 4000);
        dump("after restart");
        a = host.activity().getTheme().obtainStyledAttributes(new int[]{com.belroNex.DriverMC.R.attr.settings});
        System.out.println("THEME attr settings " + a.getResourceId(0, 0));
    }

    @Test
    public void explore() throws Exception {
        host = new AppHost(0);
        host.server.setValue("client_config", "show_earnings", 1);
        host.server.setValue("client_config", "show_handbook", 1);
        host.server.setValue("client_config", "show_manual", 1);
        host.startLoggedIn();
        host.click("home_options_button");
        host.waitForScreen(HomeOptionsView.class, 3000);
        dump("options");
        tiles();
        GridView grid = grid(host.visibleScreen());
        int n = grid.getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            String t = AppHost.texts(grid.getAdapter().getView(i, null, grid)).toString();
            if (!(t.contains("Earn") || t.contains("Settings") || t.contains("Handbook") || t.contains("manual") || t.contains("Ticket"))) continue;
            clickTile(i);
            host.waitFor(() -> false, 2500);
            dump("tile " + t);
            host.activity().onBackPressed();
            host.waitForScreen(HomeOptionsView.class, 3000);
        }
        for (Object e : host.server.events()) System.out.println("EV " + e);
    }
}
