/*
 * Defines the End of EOS message object with id 3790 and the shared handler that EndOfEOSReceiver
 * subscribes to.
 */
package com.peltalor.stas.eos;

import com.peltalor.stas.DefaultMessageHandler;
import com.peltalor.stas.MessageHandler;

/**
 * Representation of STAS End of EOS message.
 */
public class EndOfEOS extends AbstractEndOfSession {
    
    public static MessageHandler<EndOfEOS> MESSAGE_HANDLER = new DefaultMessageHandler<EndOfEOS>(EndOfEOS.class, null, "3790");

    public EndOfEOS() {
        super("3790");
    }

}
