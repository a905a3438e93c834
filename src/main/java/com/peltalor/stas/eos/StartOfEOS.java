/*
 * Defines the message object with id 3750 and the shared handler that StartOfEOSReceiver listens
 * on.
 */
package com.peltalor.stas.eos;

import com.peltalor.stas.DefaultMessageHandler;
import com.peltalor.stas.MessageHandler;

public class StartOfEOS extends AbstractEndOfSession {
    
    public static MessageHandler<StartOfEOS> MESSAGE_HANDLER = new DefaultMessageHandler<StartOfEOS>(StartOfEOS.class, null, "3750");

    public StartOfEOS() {
        super("3750");
    }

}
