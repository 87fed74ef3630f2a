package com.belroNex.Util.Meter.Galsaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belroNex.API.PaymentType;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.IClientConnection;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Galsaren meter's link protocol: frames (STX, code, length, payload, XOR check, ETX) read
 * off the link, the state and fare fields of each frame, and a trip's end, where vacant waits for
 * the trip's figures.
 */
public class GalsarenProtocolTest {

    private final List<belroNexMeterState> states = new ArrayList<>();
    private final List<belroNexMeterData> running = new ArrayList<>(), trips = new ArrayList<>();
    private final List<Integer> commands = new ArrayList<>();
    private ByteArrayInputStream link = new ByteArrayInputStream(new byte[0]);
    private GalsarenProtocol protocol;

    @Before
    public void setUp() {
        protocol = new GalsarenProtocol(new IGalsarenCommandListener() {
            @Override public void onStateChanged(belroNexMeterState state) { states.add(state); }
            @Override public void onRunningData(belroNexMeterData data) { running.add(data); }
            @Override public void onData(belroNexMeterData data) { trips.add(data); }
            @Override public void onPayment(belroNexMeterData data) { }
            @Override public void unknownMeter() { }
        });
        protocol.setConnection(new IClientConnection() {
            @Override public int read(byte[] buffer, int offset, int length) { return link.read(buffer, offset, length); }
            @Override public int write(byte[] buffer, int offset, int length) { return length; }
            @Override public void queueCommand(Command command) { commands.add((int) command.getBytes()[1]); }
            @Override public void clearCommands() { }
        });
    }

    @Test
    public void framesAreCutFromTheLinkAndCommandsFramedTheSameWay() throws Exception {
        // noise before the start byte is skipped; a length over 127 is read unsigned
        String fare = repeat('0', 130);
        byte[] status = frame(0x4a, "001"), longFrame = frame(0x68, fare);
        link = new ByteArrayInputStream(concat(new byte[] { 0x55, 0x03 }, status, longFrame));
        assertArrayEquals(status, protocol.receiveCommand());
        assertArrayEquals(longFrame, protocol.receiveCommand());

        // what the app sends: 0x67 "0100" is 02 67 04 '0' '1' '0' '0', check, 03
        assertArrayEquals(frame(0x67, "0100"), new GalsarenCommand((byte) 0x67, "0100").getBytes());
        assertArrayEquals(new byte[] { 0x02, 0x49, 0x00, 0x4b, 0x03 }, new GalsarenCommand((byte) 0x49).getBytes());
    }

    @Test
    public void statusAndStateFramesGiveTheMeterStateAndItsFare() throws Exception {
        receive(0x4a, "001"); // vacant, enabled
        receive(0x4a, "101"); // hired
        receive(0x4a, "100"); // hired but switched off: disabled
        assertEquals(java.util.Arrays.asList(belroNexMeterState.VACANT, belroNexMeterState.HIRED, belroNexMeterState.DISABLED), states);
        // the first status reply asks once for the meter's settings
        assertEquals(1, commands.stream().filter(c -> c == 0x67).count());

        // state broadcast: state, filler, fare (5), extras (4) including the surcharge (4)
        receive(0x41, "1" + "0" + "01250" + "0300" + "0050");
        assertEquals(belroNexMeterState.HIRED, states.get(states.size() - 1));
        belroNexMeterData data = running.get(running.size() - 1);
        assertEquals(1250, data.Meter);
        assertEquals(250, data.Extras);
        assertEquals(50, data.Surcharge);

        // running fare: fare (8), extras (8) including the surcharge (4)
        receive(0x68, "00001730" + "00000400" + "0100");
        data = running.get(running.size() - 1);
        assertEquals(1730, data.Meter);
        assertEquals(300, data.Extras);
        assertEquals(100, data.Surcharge);

        // codes 3 and 4 are payment states too
        receive(0x41, "3");
        assertEquals(belroNexMeterState.PAYMENT, states.get(states.size() - 1));
    }

    @Test
    public void vacantAfterAHireWaitsForTheTripFiguresAndAPaidCardMakesItACardTrip() throws Exception {
        receive(0x41, "1");
        states.clear();

        // vacant with no trip figures yet: held back, the trip is asked for
        receive(0x41, "0");
        assertEquals(0, states.size());
        assertEquals(Integer.valueOf(0x44), commands.get(commands.size() - 1));

        // a card was taken, then the trip: fare, tolls, extras with surcharge, mileage, surcharge, waiting
        receive(0x43, "4111111111111111   " + "    ");
        receive(0x4b, "00002210" + "00000150" + "0300" + "00000000" + "00003200" + "0100" + "000075");
        belroNexMeterData trip = trips.get(0);
        assertEquals(2210, trip.Meter);
        assertEquals(150, trip.Tolls);
        assertEquals(200, trip.Extras);
        assertEquals(100, trip.Surcharge);
        assertEquals(3200, trip.Mileage);
        assertEquals(75000, trip.Waiting);
        assertEquals(PaymentType.CARD, trip.PaymentType);
        assertEquals(java.util.Arrays.asList(belroNexMeterState.VACANT), states);

        // the next trip: the meter does not answer the trip request, vacant still goes through
        receive(0x41, "1");
        receive(0x41, "0");
        protocol.commandFailed(new GalsarenCommand((byte) 0x44));
        assertEquals(belroNexMeterState.VACANT, states.get(states.size() - 1));
        assertEquals(1, trips.size());
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** A frame as the meter sends it: STX, code, length, payload, XOR of all before, ETX. */
    static byte[] frame(int code, String payload) {
        byte[] frame = new byte[payload.length() + 5];
        frame[0] = 0x02;
        frame[1] = (byte) code;
        frame[2] = (byte) payload.length();
        for (int i = 0; i < payload.length(); i++) frame[3 + i] = (byte) payload.charAt(i);
        byte check = 0;
        for (int i = 0; i < payload.length() + 3; i++) check ^= frame[i];
        frame[payload.length() + 3] = check;
        frame[payload.length() + 4] = 0x03;
        return frame;
    }

    /** A frame arriving on the link, read and handled as the connection does. */
    private void receive(int code, String payload) throws IOException {
        link = new ByteArrayInputStream(frame(code, payload));
        protocol.processCommand(protocol.receiveCommand());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static String repeat(char c, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(c);
        return s.toString();
    }
}
