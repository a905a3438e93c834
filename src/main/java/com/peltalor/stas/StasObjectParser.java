package com.peltalor.stas;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * StasObjectParser is responsible for parsing data received from a STAS connection
 * and storing it in a StasMessage which is then added to a MessageQueue.
 *
 */
public class StasObjectParser {

	/** Keeps track of what the parser has "parsed" into StasMessages. */
	private MessageQueue q;


	/**
	 * Constructs a MessageParser that parses the input data to StasMessages
	 * and stores them in the given MessageQueue
	 * @param q the MessageQueue to which parsed messages will be stored.
	 */
	StasObjectParser(MessageQueue q) {
        // All parsed messages go to this queue; the parser keeps no other state.
        this.q = q;
    }

	/**
	 * Parses a StasMessage from the given BufferedReader and stores it in
     * the MessageQueue.
     *
	 * @param br a BufferedReader from the parse.
	 * @throws IOException for any errors.
	 */
	public void parse(BufferedReader br) throws IOException {
		// A fresh message is created for every call, so nothing carries over from one parse to the
		// next.
		StasMessage message = new StasMessage();
		message.restoreMessage(br);
		// The null second argument is passed through to the queue unchanged.
		q.addMessage(message, null);
	}

}
