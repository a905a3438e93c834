/*
 * Defines the message object with id 3760 and the shared handler through which
 * StartOfEOSDataSyncReceiver receives it.
 */
package com.peltalor.stas.eos;

import com.peltalor.stas.DefaultMessageHandler;
import com.peltalor.stas.MessageHandler;

public class StartOfEOSDataSync extends AbstractEndOfSession {
    
    public static MessageHandler<StartOfEOSDataSync> MESSAGE_HANDLER = new DefaultMessageHandler<StartOfEOSDataSync>(StartOfEOSDataSync.class, null, "3760");

    public StartOfEOSDataSync() {
        super("3760");
    }

}
