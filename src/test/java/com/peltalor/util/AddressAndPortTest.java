package com.peltalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;

import org.junit.Test;

/**
 * Server addresses as StartupParams give them, e.g. "socket://localhost:4444".
 */
public class AddressAndPortTest {

    @Test
    public void schemeIsDroppedAndThePortFollowsTheLastColon() throws UnknownHostException {
        // Surrounding blanks are tolerated, and the scheme's colon is not read as the port
        // separator.
        AddressAndPort server = AddressAndPort.parse(" socket://localhost:4444 ");

        assertTrue(server.getAddress().isLoopbackAddress());
        assertEquals(4444, server.getPort());
    }

    /** Blank text gives no address; an address without a port or with a non-numeric one is a port error. */
    @Test
    public void blankTextGivesNoAddressAndAMissingOrNonNumericPortIsAPortError() throws UnknownHostException {
        assertNull(AddressAndPort.parse("  "));
        // Once the scheme is dropped, the first has no port at all; the second has a non-numeric
        // one.
        for (String text : new String[] {"socket://localhost", "localhost:stas"}) {
            try {
                AddressAndPort.parse(text);
                fail(text + " parsed");
            } catch (NumberFormatException expected) {
            }
        }
    }
}
