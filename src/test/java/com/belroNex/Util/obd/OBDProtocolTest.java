package com.belroNex.Util.obd;

import static org.junit.Assert.assertEquals;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.IClientConnection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The OBD adapter link the OBD distance provider reads the vehicle speed through: replies are
 * matched to commands in send order; the reset reply configures the adapter; a speed reply
 * "41 0D xx" gives xx km/h and an error reply 0 km/h.
 */
public class OBDProtocolTest {

    private final List<Object> heard = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();

    @Test
    public void resetConfiguresTheAdapterAndSpeedRepliesGiveKmPerHour() {
        OBDProtocol protocol = new OBDProtocol(new IOBDCommandListener() {
            @Override public void speed(int kmh) { heard.add(kmh); }
            @Override public void speedTimeout() { heard.add("timeout"); }
            @Override public void onConfigured() { heard.add("configured"); }
        });
        protocol.setConnection(new IClientConnection() {
            @Override public int read(byte[] buffer, int offset, int length) { return -1; }
            @Override public int write(byte[] buffer, int offset, int length) { return length; }
            @Override public void queueCommand(Command command) { sent.add(new String(command.getBytes())); }
            @Override public void clearCommands() { sent.clear(); }
        });

        protocol.config();
        protocol.processCommand("ELM327 v1.5".getBytes());
        assertEquals(Arrays.asList("configured"), heard);
        // echo, memory, line feeds and headers off, adaptive timing, automatic protocol
        assertEquals(7, sent.size());
        for (int i = 0; i < 6; i++) protocol.processCommand("OK".getBytes());

        protocol.requestSpeed();
        protocol.processCommand("SEARCHING...\r41 0D 3C".getBytes()); // 0x3C = 60 km/h
        protocol.requestSpeed();
        protocol.processCommand("NO DATA".getBytes());
        protocol.requestSpeed();
        protocol.processCommand("41 0C 1A F8".getBytes()); // another mode 01 reply: not a speed
        assertEquals(Arrays.asList("configured", 60, 0, 0), heard);
        assertEquals("01 0D", sent.get(sent.size() - 1));
    }
}
