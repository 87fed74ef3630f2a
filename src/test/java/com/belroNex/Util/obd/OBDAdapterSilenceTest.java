package com.belroNex.Util.obd;

import static org.junit.Assert.assertEquals;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.IClientConnection;
import com.belroNex.Util.obd.commands.ResetCommand;
import com.belroNex.Util.obd.commands.SpeedCommand;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * An OBD adapter that stops answering: an unanswered speed query reports the speed lost and
 * resets the adapter (pending commands dropped), an unanswered reset is tried again; replies are
 * then matched from the reset on.
 */
public class OBDAdapterSilenceTest {

    @Test
    public void anUnansweredQueryResetsTheAdapterAndMatchingStartsAgain() {
        List<Object> heard = new ArrayList<>();
        List<String> queued = new ArrayList<>();
        OBDProtocol protocol = new OBDProtocol(new IOBDCommandListener() {
            @Override public void speed(int kmh) { heard.add(kmh); }
            @Override public void speedTimeout() { heard.add("timeout"); }
            @Override public void onConfigured() { heard.add("configured"); }
        });
        protocol.setConnection(new IClientConnection() {
            @Override public int read(byte[] buffer, int offset, int length) { return -1; }
            @Override public int write(byte[] buffer, int offset, int length) { return length; }
            @Override public void queueCommand(Command command) { queued.add(new String(command.getBytes())); }
            @Override public void clearCommands() { queued.clear(); }
        });
        // each command is sent once and waited for 5 s
        assertEquals(1, protocol.getRetryTimes());
        assertEquals(5, protocol.getTimeout());

        protocol.requestSpeed();
        protocol.requestSpeed();
        protocol.commandFailed(new SpeedCommand());
        assertEquals("[timeout]", heard.toString());
        assertEquals("[AT Z]", queued.toString());

        protocol.commandFailed(new ResetCommand());
        assertEquals("[AT Z]", queued.toString());

        // the next reply answers the reset, not the speed queries dropped with it
        protocol.processCommand("ELM327 v1.5".getBytes());
        assertEquals("[timeout, configured]", heard.toString());
    }
}
