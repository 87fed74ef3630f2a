package com.belroNex.Util.Devices.Yelo;

import static org.junit.Assert.assertEquals;

import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.Status;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Yelo meter's one-byte link: '3' and '7' are vacant (online; '7' lights the roof sign), '0'
 * and '2' hired (offline, light off); any other byte tells nothing.
 */
public class YeloProtocolTest {

    @Test
    public void eachByteGivesMeterStateStatusAndRoofLight() {
        List<Object> heard = new ArrayList<>();
        YeloProtocol protocol = new YeloProtocol();
        protocol.setMeterStatusListener(heard::add);
        protocol.setStatusListener(heard::add);
        protocol.setLightListener(new IRooflightListener() {
            @Override public void lightOn() { heard.add("on"); }
            @Override public void lightOff() { heard.add("off"); }
        });

        for (byte b : new byte[] { '7', '3', '2', '0', '5' })
            protocol.processCommand(new byte[] { b });

        assertEquals(Arrays.asList(
                belroNexMeterState.VACANT, Status.Online, "on",
                belroNexMeterState.VACANT, Status.Online, "off",
                belroNexMeterState.HIRED, Status.Offline, "off",
                belroNexMeterState.HIRED, Status.Offline, "off",
                belroNexMeterState.NOT_AVAILABLE, Status.None), heard);
    }
}
