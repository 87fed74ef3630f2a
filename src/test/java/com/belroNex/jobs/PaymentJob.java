package com.belroNex.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.belroNex.AppHost;
import com.belroNex.Util.payment.Intents;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.HomeView;
import com.belroNex.Views.OfferNotificationView;
import com.belroNex.Views.PickerView;
import com.google.gson.JsonObject;

import io.mpos.mockconfig.DefaultMockConfiguration;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J11, payment: the steps the payment tests share. Each starts from the program's start and pays
 * booking 101 (offer 56 of the seed, accepted and stepped through arrived and passenger on board);
 * the stand-in's state is asserted.
 */
public abstract class PaymentJob {

    protected static final int BOOKING = 101;
    protected static final String PRINTER = "00:11:22:33:44:66";
    protected static final String READER = "00:11:22:33:44:77";

    protected AppHost host;

    @After
    public void tearDown() throws Exception {
        if (host != null) host.end(false);
    }

    /** The office's reader config, and a reader paired and chosen in an earlier start. */
    protected void pairedReader() {
        DefaultMockConfiguration.getCurrent().setDelayShort(20);
        DefaultMockConfiguration.getCurrent().setDelayLong(20);
        host.server.setValue("config", "payment_device", "PAYWORKS");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(READER)).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter.getRemoteDevice(READER)).setName("MIURA 123");
        PreferenceManager.getDefaultSharedPreferences(host.application).edit().putString("payment_device", "PAYWORKS@" + READER).commit();
    }

    /** The next activity the app started with that action (others, like the location settings, passed over). */
    protected Intent awaitStarted(String action) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            while ((next = shadowOf(host.activity()).getNextStartedActivity()) != null)
                if (action.equals(next.getAction())) found[0] = next;
            return found[0] != null;
        }, 8000);
        return found[0];
    }

    /** The payment app's answer, broadcast to the app. */
    protected void answer(String action, int result, Intent extras) {
        Intent answer = extras != null ? extras : new Intent();
        answer.setAction("com.belronex.PAYMENT");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(Intents.EXTRA_ACTION, action);
        answer.putExtra(Intents.EXTRA_RESULT, result);
        host.application.sendBroadcast(answer);
        host.idle();
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The booking done on the server and its screens gone: home, or the next offer popping up. */
    protected void awaitBookingClosed() throws Exception {
        await(() -> "COMPLETED".equals(host.server.bookingStatus(BOOKING))
                && (host.visibleScreen() instanceof HomeView || host.visibleScreen() instanceof OfferNotificationView), 8000);
    }

    /** Sets a value of booking 101 before the driver gets it ("config.x" inside its config). */
    protected void booking(String key, Object value) {
        host.server.setBookingValue(BOOKING, key, value);
    }

    /** From the start: login, available, accept offer 56, arrived, on board, and the payment step asked of the server. */
    protected void reachPaymentStep() throws Exception {
        host.startLoggedIn();
        markAvailable();
        await(() -> host.visibleScreen() instanceof OfferNotificationView, 8000);
        host.click("offer_notification_accept_button");
        stepToPayment();
    }

    /**
     * Mark available once the first poll after login has been answered: a poll still on its way
     * when the driver goes online answers "offline" after the online reply and the app takes it
     * (the next poll, 10 s later, puts it right).
     */
    protected void markAvailable() throws Exception {
        await(() -> host.server.events("/drivers/7").stream().anyMatch(e -> "GET".equals(e.method) && "/drivers/7".equals(e.path)), 5000);
        until(() -> false, 300);
        host.click("home_available_button");
    }

    /** From the accepted offer: arrived, on board, and the payment step asked of the server. */
    protected void stepToPayment() throws Exception {
        // the booking's details shown: the screen holds its booking
        await(() -> host.visibleScreen() instanceof ActiveBookingView && screenTexts().contains("Dan Guest"), 8000);
        tap("active_booking_details_madecontact_button");
        await(() -> "ARRIVED".equals(host.server.bookingStatus(BOOKING)), 5000);
        tap("active_booking_details_madecontact_button");
        await(() -> "DROPPINGOFF".equals(host.server.bookingStatus(BOOKING)), 5000);
        tap("active_booking_details_madecontact_button");
        await(() -> posted("bookings/" + BOOKING, "status", "PAYMENT"), 5000);
    }

    /** Whether the app posted key=value to a path containing pathPart. */
    protected boolean posted(String pathPart, String key, String value) {
        for (dispatch.DispatchServer.Event e : host.server.events(pathPart))
            if ("POST".equals(e.method) && value.equals(e.param(key))) return true;
        return false;
    }

    protected dispatch.DispatchServer.Event last(String path) {
        List<dispatch.DispatchServer.Event> events = host.server.events(path);
        return events.get(events.size() - 1);
    }

    /** The booking's payment as the stand-in holds it. */
    protected JsonObject payment() {
        for (JsonObject p : host.server.payments())
            if (p.get("booking_id").getAsInt() == BOOKING) return p;
        throw new AssertionError("no payment for booking " + BOOKING);
    }

    /** Waits (the app's clock kept in step with real time) for the view to be shown and enabled, then clicks it. */
    protected void tap(String id) throws Exception {
        await(() -> shown(id) && host.view(id).isEnabled(), 6000);
        host.click(id);
    }

    /** Opens the picker of the view, checks its choices and takes the first. */
    protected void pick(String id, String... choices) throws Exception {
        tap(id);
        await(() -> host.visibleScreen() instanceof PickerView, 5000);
        assertEquals(java.util.Arrays.asList(choices), wheelItems());
        tap("picker_ok");
        await(() -> !(host.visibleScreen() instanceof PickerView), 5000);
    }

    /** Opens the picker of the card field with that hint and takes the item at index. */
    protected void pickField(String hint, int index, String text) throws Exception {
        field(hint).performClick();
        await(() -> host.visibleScreen() instanceof PickerView, 5000);
        ((WheelView) host.view("picker_value")).setCurrentItem(index, false);
        tap("picker_ok");
        await(() -> text.equals(field(hint).getText().toString()), 5000);
    }

    protected List<String> wheelItems() {
        ArrayWheelAdapter<?> adapter = ReflectionHelpers.getField(host.view("picker_value"), "mViewAdapter");
        List<String> items = new java.util.ArrayList<String>();
        for (Object item : adapter.getItems()) items.add(String.valueOf(item));
        return items;
    }

    /** The card field (card_field_value) with that hint on the visible screen. */
    protected EditText field(String hint) {
        return find(host.visibleScreen(), hint);
    }

    protected static EditText find(View view, String hint) {
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.equals(((EditText) view).getHint().toString())) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = find(g.getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Draws a stroke across the signature area. */
    protected void sign(String id) {
        AppHost.sign(host.view(id));
        host.idle();
    }

    /** What the printer has received so far, in its code page. */
    protected static String read(InputStream paper, StringBuilder printed) throws Exception {
        byte[] buffer = new byte[4096];
        while (paper.available() > 0) {
            int n = paper.read(buffer);
            printed.append(new String(buffer, 0, n, Charset.forName("windows-1252")));
        }
        return printed.toString();
    }

    protected void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        host.idle();
    }

    protected boolean shown(String id) {
        try {
            return host.view(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** How much faster than real time the app's clock runs while waiting (its delays, not the network's). */
    protected static final int SPEED = 4;

    /** Turns the main looper, its clock running SPEED times real time, until the condition holds. */
    protected boolean until(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SPEED * (now - last)));
            last = now;
            if (condition.call()) return true;
            if (now >= end) return false;
            Thread.sleep(20);
        }
    }

    protected void await(Callable<Boolean> condition, long ms) throws Exception {
        if (!until(condition, ms)) {
            throw new AssertionError("not reached in " + ms + " ms; screen " + host.visibleScreen() + " " + screenTexts()
                    + " dialog " + dialogText());
        }
    }

    protected List<String> screenTexts() {
        return AppHost.texts(host.activity().getWindow().getDecorView());
    }

    protected String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }
}
