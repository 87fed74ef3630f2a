package com.belroNex.Util.rooflight;

import static org.junit.Assert.assertEquals;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.Devices.Connection.IClientConnection;
import com.belroNex.Util.Devices.Generic.GenericProtocol;
import com.belroNex.Util.Devices.Yelo.YeloProtocol;
import com.belroNex.Util.rooflight.Generic.GenericRoofLight;
import com.belroNex.Util.rooflight.Yelo.YeloRoofLight;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The roof light's commands as the driver's status opens and closes it: a light sends "on" only
 * while it is not known to be on and "off" only while it is (what it is known to be comes from
 * the controller's reports); the Yelo light sends every time.
 */
public class RoofLightTest {

    private final List<String> sent = new ArrayList<>();

    /** The light's link, recording the commands its protocol queues. */
    private <P extends ClientProtocol> ConnectionService<P> link(P protocol) {
        ConnectionService<P> link = new ConnectionService<P>(null, protocol) {
            @Override public String getID() { return "00:11:22:33:44:88"; }
            @Override public void connect() { }
            @Override protected void disconnect(boolean userMethode) { }
            @Override protected FileClientConnection getFileConnection() { return null; }
        };
        protocol.setConnection(new IClientConnection() {
            @Override public int read(byte[] buffer, int offset, int length) { return -1; }
            @Override public int write(byte[] buffer, int offset, int length) { return length; }
            @Override public void queueCommand(Command command) { sent.add(new String(command.getBytes())); }
            @Override public void clearCommands() { }
        });
        return link;
    }

    @Test
    public void aLightIsSwitchedOnlyAgainstWhatItIsKnownToBe() {
        GenericRoofLight light = new GenericRoofLight();
        ReflectionHelpers.setField(RoofLight.class, light, "mConnection", link(new GenericProtocol()));
        light.open();
        // no report yet: asked again
        light.open();
        light.close();
        // the controller reports the light on
        light.lightOn();
        light.open();
        light.close();
        light.lightOff();
        light.close();
        assertEquals("[\rrelay on 1\n, \rrelay on 1\n, \rrelay off 1\n]", sent.toString());
    }

    @Test
    public void theYeloLightIsSentEveryCommand() {
        YeloRoofLight light = new YeloRoofLight();
        ReflectionHelpers.setField(RoofLight.class, light, "mConnection", link(new YeloProtocol()));
        light.lightOn();
        light.open();
        light.open();
        light.close();
        light.lightOff();
        light.close();
        assertEquals("[1, 1, 0, 0]", sent.toString());
    }
}
