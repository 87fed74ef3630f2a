package ca.galsaren.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ca.galsaren.meter.enums.BroadcastType;
import ca.galsaren.meter.enums.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The older Galsaren link (used by the GalsarenOld and Curb meter types): the fixed-width ASCII
 * fields of the meter's broadcasts and replies, and the messages the service posts for each.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterServiceTest {

    private final List<int[]> posted = new ArrayList<>();
    private BluetoothMeterService service;

    @Before
    public void setUp() {
        service = new BluetoothMeterService(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(new int[] { msg.what, msg.arg1 });
            }
        });
    }

    @Test
    public void broadcastsSetStateRateAndRunningFare() {
        // state change: state, rate, fare (5), extras (4), tax (4), two-digit rate
        receive(65, "1" + "2" + "01250" + "0300" + "0050" + "11");
        assertEquals(1, service.activeState());
        assertEquals(11, service.currentRate());
        assertEquals(1250, service.totalFare());
        assertEquals(300, service.extras());
        assertEquals(50, service.mtaTax());
        assertPosted(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.STATE_CHANGE.getValue());

        // a short state change keeps the fields it does not carry
        receive(65, "0" + "3");
        assertEquals(0, service.activeState());
        assertEquals(3, service.currentRate());
        assertEquals(1250, service.totalFare());

        // running fare: fare (8), extras (8), tax (4)
        receive(104, "00001730" + "00000400" + "0100");
        assertEquals(1730, service.totalFare());
        assertEquals(400, service.extras());
        assertEquals(100, service.mtaTax());
        assertPosted(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.RUNNING_CRT_FARE.getValue());

        // card data: account (19), extra fields (33), fare (8), distance (10)
        receive(67, "4111111111111111   " + pad("", 33) + "00002210" + "0000003200");
        assertEquals("4111111111111111   ", service.creditCard().accountNumber());
        assertEquals(2210, service.creditCard().totalFare());
        assertEquals(3200, service.creditCard().totalDistance());
    }

    @Test
    public void repliesGiveStatusAndTripAndEndTheWaitForThem() {
        // status: meter state, failure state, working state as digits
        receive(74, "102");
        assertEquals(1, service.activeState());
        assertEquals(0, service.failureState());
        assertEquals(2, service.workingState());
        assertPosted(BluetoothMeterService.MESSAGE_METER_DATA, DataType.METER_STATUS.getValue());
        assertFalse(service.busyProcessing());

        // trip: fare, tax, extras with tax, net fare, paid distance, tax, waiting
        receive(75, "00002210" + "00000150" + "0300" + "00002060" + "00003200" + "0100" + "000075");
        assertEquals(2210, service.tripInfo().totalFare());
        assertEquals(150, service.tripInfo().totalTax());
        assertEquals(300, service.tripInfo().extrasPlusMta());
        assertEquals(3200, service.tripInfo().paidDistance());
        assertEquals(100, service.tripInfo().mtaTax());
        assertEquals(75, service.tripInfo().timeDelay());
        assertPosted(BluetoothMeterService.MESSAGE_METER_DATA, DataType.TRIP_INFO.getValue());

        // a shorter trip reply keeps what it does not carry
        receive(75, "00000999");
        assertEquals(999, service.tripInfo().totalFare());
        assertEquals(3200, service.tripInfo().paidDistance());
        assertTrue(posted.size() >= 3);
    }

    private void receive(int code, String payload) {
        service.handleResponse(code, payload.getBytes());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPosted(int what, int type) {
        int[] last = posted.get(posted.size() - 1);
        assertEquals(what, last[0]);
        assertEquals(type, last[1]);
    }

    private static String pad(String s, int width) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width) b.append(' ');
        return b.toString();
    }
}
