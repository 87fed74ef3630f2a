package com.belroNex.Util.Devices.Generic;

import static org.junit.Assert.assertEquals;

import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.Status;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The generic meter's one-byte link: '0' is hired (driver offline, light off), '1' vacant
 * (online, light on); any other byte tells nothing.
 */
public class GenericProtocolTest {

    @Test
    public void eachByteGivesMeterStateStatusAndRoofLight() {
        List<Object> heard = new ArrayList<>();
        GenericProtocol protocol = new GenericProtocol();
        protocol.setMeterStatusListener(heard::add);
        protocol.setStatusListener(heard::add);
        protocol.setLightListener(new IRooflightListener() {
            @Override public void lightOn() { heard.add("on"); }
            @Override public void lightOff() { heard.add("off"); }
        });

        protocol.processCommand(new byte[] { '0' });
        protocol.processCommand(new byte[] { '1' });
        protocol.processCommand(new byte[] { '7' });

        assertEquals(Arrays.asList(
                belroNexMeterState.HIRED, Status.Offline, "off",
                belroNexMeterState.VACANT, Status.Online, "on",
                belroNexMeterState.NOT_AVAILABLE, Status.None), heard);
    }
}
