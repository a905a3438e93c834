package com.peltalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.UnknownHostException;

import org.junit.Test;

/**
 * Server addresses as StartupParams give them, e.g. "socket://localhost:4444".
 */
public class AddressAndPortTest {

    @Test
    public void schemeIsDroppedAndThePortFollowsTheLastColon() throws UnknownHostException {
        AddressAndPort server = AddressAndPort.parse(" socket://localhost:4444 ");

        assertTrue(server.getAddress().isLoopbackAddress());
        assertEquals(4444, server.getPort());
    }

    @Test
    public void blankTextGivesNoAddress() throws UnknownHostException {
        assertNull(AddressAndPort.parse("  "));
    }

    @Test(expected = NumberFormatException.class)
    public void addressWithoutPortIsAPortError() throws UnknownHostException {
        AddressAndPort.parse("socket://localhost");
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericPortIsAPortError() throws UnknownHostException {
        AddressAndPort.parse("localhost:stas");
    }
}
