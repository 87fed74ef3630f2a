package com.belroNex.Util.statusprovider.centodyne;

import static org.junit.Assert.assertEquals;

import com.belroNex.Util.statusprovider.Status;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The Galsaren status controller: each byte it sends is a status ('0' taken, offline; '1' free,
 * online; any other byte nothing), and the provider passes on only changes.
 */
public class StatusProviderTest {

    @Test
    public void theControllersBytesReachTheAppOnlyAsChanges() {
        List<Status> heard = new ArrayList<>();
        StatusProvider provider = new StatusProvider();
        provider.addListener(heard::add);
        GalsarenProtocol protocol = new GalsarenProtocol();
        protocol.setStatusListener(provider);

        for (byte b : new byte[]{'1', '1', '0', '7', '0', '1'})
            protocol.processCommand(new byte[]{b});

        assertEquals("[Online, Offline, Online]", heard.toString());
        assertEquals(Status.Online, provider.getStatus());
    }
}
