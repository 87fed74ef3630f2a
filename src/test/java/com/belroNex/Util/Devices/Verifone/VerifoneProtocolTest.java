package com.belroNex.Util.Devices.Verifone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.belroNex.CardReader.CardData;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.Verifone.IVerifoneCommandListener;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.prepaid.PrepaidResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Verifone meter's heartbeat: a lead byte, "H", then XML with the meter state (TS: H hired,
 * T take payment, else vacant), the fare fields and a panic flag. Only a changed heartbeat is
 * reported.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifoneProtocolTest {

    private final List<Object> heard = new ArrayList<>();

    @Test
    public void heartbeatGivesStateFareAndPanicOnlyWhenItChanges() {
        VerifoneProtocol protocol = new VerifoneProtocol(new Handler(Looper.getMainLooper()));
        protocol.setMeterCommandListener(new IVerifoneCommandListener() {
            @Override public void onStateChanged(belroNexMeterState state) { heard.add(state); }
            @Override public void onRunningData(belroNexMeterData data) { heard.add(data); }
            @Override public void onData(belroNexMeterData data) { }
            @Override public void onPayment(belroNexMeterData data) { }
            @Override public void heartbeatTimeout() { }
            @Override public void onPanic(PanicType state) { heard.add(state); }
            @Override public void prepaidCard(boolean success, double fare, int type, CardData card, ObjectRunnable<PrepaidResponse> r) { }
        });

        String hired = "<M><TS>H</TS><Fare>10.00</Fare><Tax>1.50</Tax><Extra>2.00</Extra><Ds>2.5</Ds><Psg>2</Psg><Panic>2</Panic></M>";
        receive(protocol, "H" + hired);
        assertEquals(belroNexMeterState.HIRED, heard.get(0));
        belroNexMeterData data = (belroNexMeterData) heard.get(1);
        assertEquals(1150, data.Meter);      // the fare includes the tax
        assertEquals(200, data.Extras);
        assertEquals(4023, data.Mileage);    // miles to metres
        assertEquals(2, data.Passengers);
        assertEquals(PanicType.Passenger, heard.get(2));

        // the same heartbeat again tells nothing new
        receive(protocol, "H" + hired);
        assertEquals(3, heard.size());

        receive(protocol, "H<M><TS>T</TS><Fare>12.00</Fare></M>");
        assertEquals(Arrays.asList(belroNexMeterState.PAYMENT, 1200),
                Arrays.asList(heard.get(3), ((belroNexMeterData) heard.get(4)).Meter));
        receive(protocol, "H<M><TS></TS></M>");
        assertEquals(belroNexMeterState.VACANT, heard.get(5));
    }

    private static void receive(VerifoneProtocol protocol, String frame) {
        byte[] text = frame.getBytes();
        byte[] bytes = new byte[text.length + 1];
        bytes[0] = 0x02;
        System.arraycopy(text, 0, bytes, 1, text.length);
        protocol.processCommand(bytes);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
