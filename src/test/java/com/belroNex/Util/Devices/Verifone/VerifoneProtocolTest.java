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
 * reported. Payments ("P") and prepaid card requests ("PCB") come the same way.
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

    @Test
    public void aPaymentWithAnEmptyTipStillSplitsItsTotal() {
        VerifoneProtocol protocol = new VerifoneProtocol(new Handler(Looper.getMainLooper()));
        protocol.setMeterCommandListener(listener());
        receive(protocol, "H<M><TS>H</TS><Fare>10.00</Fare><Tax>1.50</Tax><Extra>2.00</Extra></M>");
        receive(protocol, "P<M><PayType>1</PayType><Tip></Tip><Surch>0.50</Surch><Total>12.00</Total></M>");
        belroNexMeterData paid = (belroNexMeterData) heard.get(heard.size() - 1);
        assertEquals(800, paid.Meter);      // the total less surcharge, tax and extras
        assertEquals(200, paid.Surcharge);  // surcharge and tax together
        assertEquals(0, paid.Tip);
    }

    @Test
    public void aPrepaidCardRequestCutShortIsNotActedOn() {
        VerifoneProtocol protocol = new VerifoneProtocol(new Handler(Looper.getMainLooper()));
        protocol.setMeterCommandListener(listener());
        receive(protocol, "PCB<M><EchoNum>5</EchoNum><Track2>;4111");
        assertEquals(0, heard.size());
        receive(protocol, "PCB<M><EchoNum>6</EchoNum><Track2>;4111111111111111=2512?</Track2></M>");
        assertEquals("4111111111111111", ((CardData) heard.get(0)).getCardNumber());
    }

    /** Hears payments and prepaid card reads. */
    private IVerifoneCommandListener listener() {
        return new IVerifoneCommandListener() {
            @Override public void onStateChanged(belroNexMeterState state) { }
            @Override public void onRunningData(belroNexMeterData data) { }
            @Override public void onData(belroNexMeterData data) { }
            @Override public void onPayment(belroNexMeterData data) { heard.add(data); }
            @Override public void heartbeatTimeout() { }
            @Override public void onPanic(PanicType state) { }
            @Override public void prepaidCard(boolean success, double fare, int type, CardData card, ObjectRunnable<PrepaidResponse> r) { heard.add(card); }
        };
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
