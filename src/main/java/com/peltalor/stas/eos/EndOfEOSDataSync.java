/*
 * Defines the message object with id 3780 and the shared handler that EndOfEOSDataSyncReceiver
 * listens on.
 */
package com.peltalor.stas.eos;

import com.peltalor.stas.DefaultMessageHandler;
import com.peltalor.stas.MessageHandler;

public class EndOfEOSDataSync extends AbstractEndOfSession {
    
    public static MessageHandler<EndOfEOSDataSync> MESSAGE_HANDLER = new DefaultMessageHandler<EndOfEOSDataSync>(EndOfEOSDataSync.class, null, "3780");

    public EndOfEOSDataSync() {
        super("3780");
    }

}
