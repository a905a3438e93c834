/*
 * Reads a comms log back as a sequence of StasMessage records, acting as a read-only message
 * channel over an input stream.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.DingoLogHeader;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.io.InputStream;

public class StasLogFileMessageChannel implements MessageChannel {
    private final InputStream inStream;
    private boolean 		  closed = false;
	private byte[]      inBuffer = new byte[20000];


    public StasLogFileMessageChannel(InputStream inStream) 
    {
        this.inStream = inStream;
    }

    public StasMessage read() throws IOException 
    {
    	StasMessage result = null;

    	// Each record's payload lands at the start of the shared inBuffer and overwrites the
    	// previous one; a null header yields a null message.
    	DingoLogHeader lh = MessageLogger.read(inBuffer, 0, inStream);

    	if (lh != null)
    	{
    		result = new StasMessage();
    		result.populateValues(inBuffer, lh.getLen());
    		// The raw text and log time are kept alongside the parsed values.
    		result.setValue("MESSAGE", new String(inBuffer, 0, lh.getLen()));
    		result.setValue("LOGGED_TIME", lh.getLogTime());
    		result.logHeader = lh;
    	}
        return result;
    }

	/**
	 * Writes are ignored.
	 */
	public void write(StasMessage m) throws IOException {
	}

    public boolean isConnected() {
        return inStream != null && !closed;
    }

	public void close() throws IOException {
		inStream.close();
		closed = true;
	}

}
