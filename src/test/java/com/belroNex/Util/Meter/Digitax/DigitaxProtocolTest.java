package com.belroNex.Util.Meter.Digitax;

import static org.junit.Assert.assertEquals;

import com.belroNex.API.PaymentType;
import com.belroNex.Util.Meter.Digitax.commands.FlatRateCommand;
import com.belroNex.Util.Meter.Digitax.commands.PrinterSpoolerDataCommand;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.print.PrinterError;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The Digitax meter's commands, hex-coded on the link: a two-letter name and its payload. SM
 * carries the meter state, ST the trip record (fixed columns), PO a printer error.
 */
public class DigitaxProtocolTest {

    private final List<Object> heard = new ArrayList<>();
    private final DigitaxProtocol protocol = new DigitaxProtocol(new IDigitaxCommandListener() {
        @Override public void onStateChanged(belroNexMeterState state) { heard.add(state); }
        @Override public void onData(belroNexMeterData data) { heard.add(data); }
        @Override public void onRunningData(belroNexMeterData data) { heard.add(data); }
        @Override public void printerFinished(PrinterError result) { heard.add(result); }
    }, null);

    @Test
    public void stateTripAndPrinterCommands() {
        for (int state : new int[] { 1, 2, 3, 9 })
            receive("SM", new byte[] { (byte) state });
        assertEquals(java.util.Arrays.asList(belroNexMeterState.VACANT, belroNexMeterState.HIRED,
                belroNexMeterState.PAYMENT, belroNexMeterState.DISABLED), heard);
        heard.clear();

        // trip record: total at 32, extras at 40, tip at 48, paid mileage (thousands) at 65,
        // payment type at 71 (0 cash), card number at 72
        StringBuilder trip = new StringBuilder(repeat(' ', 32));
        trip.append("00001500").append("00000200").append("0100").append(repeat(' ', 13)).append("00003")
                .append(' ').append('1').append("4111111111111111    ");
        receive("ST", trip.toString().getBytes());
        belroNexMeterData data = (belroNexMeterData) heard.get(0);
        assertEquals(1200, data.Meter); // the total less extras and tip
        assertEquals(200, data.Extras);
        assertEquals(100, data.Tip);
        assertEquals(3000, data.Mileage);
        assertEquals(PaymentType.CARD, data.PaymentType);
        assertEquals("4111111111111111    ", data.CardNumber);

        receive("PO", new byte[] { 1 });
        assertEquals(PrinterError.MissingPaper, heard.get(1));
    }

    @Test
    public void aFlatRateIsSentInWholeCents() {
        // 19.99 goes out as "1999", hex-coded after the FF name and the two sequence digits
        byte[] packet = new FlatRateCommand(19.99).getPackets((byte) 0).get(0);
        assertEquals("31393939", new String(packet, 15, 8));
    }

    @Test
    public void packetsAfterSixAreNumberedSevenOneTwo() {
        // 600 spooler bytes make three packets; after 6 they are numbered 7, 1, 2 (0 is skipped)
        List<Byte> numbers = new ArrayList<>();
        for (byte[] packet : new PrinterSpoolerDataCommand(new byte[600]).getPackets((byte) 6))
            numbers.add(DigitaxCommand.fromASCIIEncoding(packet, 13));
        assertEquals(java.util.Arrays.asList((byte) 7, (byte) 1, (byte) 2), numbers);
    }

    /** A command as it arrives: name and payload, each byte as two upper-case hex digits. */
    private void receive(String name, byte[] payload) {
        StringBuilder hex = new StringBuilder();
        for (byte b : name.getBytes()) hex.append(String.format("%02X", b));
        for (byte b : payload) hex.append(String.format("%02X", b));
        protocol.processCommand(hex.toString().getBytes());
    }

    private static String repeat(char c, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(c);
        return s.toString();
    }
}
