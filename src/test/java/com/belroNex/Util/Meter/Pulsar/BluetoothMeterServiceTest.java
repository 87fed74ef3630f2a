package com.belroNex.Util.Meter.Pulsar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pulsar meter's text link: frames "|" group type payload; group I or T carries data (type
 * I vacant, A hired, T time off, F fare, N card, D device name), A acknowledges. A fare field is
 * the last 14 digits: distance (4), extras (4) and fare (6), sent in reverse order.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterServiceTest {

    private final List<Message> posted = new ArrayList<>();
    private BluetoothMeterService service;

    @Before
    public void setUp() {
        service = new BluetoothMeterService(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                posted.add(copy);
            }
        });
    }

    @Test
    public void stateFramesCarryTheFareAndVacantClearsTheTrip() {
        // hired with fare 12.50, extras 1.00, distance 32
        receive("|IA" + fare(1250, 100, 32));
        Message state = last(BluetoothMeterService.MESSAGE_METER_BROADCAST);
        assertEquals(BroadcastType.STATE_CHANGE.getValue(), state.arg1);
        assertEquals(MeterState.HIRED.getValue(), state.arg2);
        assertEquals(1250, service.tripInfo().fare());
        assertEquals(100, service.tripInfo().extras());
        assertEquals(32, service.tripInfo().distance());

        // a fare frame is trip data
        receive("|TF" + fare(1730, 200, 41));
        assertEquals(BluetoothMeterService.MESSAGE_METER_DATA, posted.get(posted.size() - 1).what);
        assertEquals(DataType.TRIP_INFO.getValue(), posted.get(posted.size() - 1).arg1);
        assertEquals(1730, service.tripInfo().fare());

        // the card, then vacant: trip and card are cleared
        receive("|TN4111111111111111");
        assertEquals("4111111111111111", service.creditCard().accountNumber());
        receive("|II");
        assertEquals(MeterState.VACANT.getValue(), last(BluetoothMeterService.MESSAGE_METER_BROADCAST).arg2);
        assertEquals(0, service.tripInfo().fare());
        assertEquals("", service.creditCard().accountNumber());

        // the device name frame names the meter
        receive("|ID 0042");
        assertEquals("PULSAR 0042", last(BluetoothMeterService.MESSAGE_DEVICE_NAME).getData().getString(BluetoothMeterService.DEVICE_NAME));
    }

    private void receive(String frame) {
        service.processCommand(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message last(int what) {
        for (int i = posted.size() - 1; i >= 0; i--)
            if (posted.get(i).what == what) return posted.get(i);
        throw new AssertionError("nothing posted as " + what);
    }

    private static String fare(int fare, int extras, int distance) {
        return new StringBuilder(String.format("%04d%04d%06d", distance, extras, fare)).reverse().toString();
    }
}
