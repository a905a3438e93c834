package com.peltalor.stas;

import com.peltalor.util.dingo.DingoFilter;

import java.io.IOException;
import java.io.Serializable;

/**
 * A STAS domain object that can be built from a received message and sent over a MessageChannel.
 * Serializable, so its fields must be serializable too.
 */
public interface StasObject extends Serializable {

	/**
	 * Set the values on the object.
	 * 
	 * @param message The STAS message to read the values from.
	 * @param messageHandler The message handler to use.
	 */
	public void setValues(StasMessage message, MessageHandler messageHandler);

	/**
	 * The destination queue that this object should be sent to.
	 * 
	 * @return The name of the destination queue.
	 */
	public String getDestination();

	/**
	 * Send the STAS object to the socket in the appropriate way.
	 * 
	 * @param socket The STAS socket to send to.
	 * @throws IOException Exception if read/write fails.
	 */
	public void send(MessageChannel socket) throws IOException;

	/**
	 * Get the order sequence number.
	 * 
	 * @return The order sequence number.
	 */
	public long getOrderSequenceNumber();

	/**
	 * Get the reference sequence number.
	 * 
	 * @return The reference sequence number.
	 */
	public long getReferenceSequenceNumber();

	/**
	 * Check if the STAS object is filtered out.
	 * 
	 * @param dingoFilter The filter to check against.
	 * @return True if the object is filtered out, otherwise false.
	 */
	public boolean isFilteredOut(DingoFilter dingoFilter);

	/**
	 * Get a copy of this object.
	 * 
	 * @param queue The message queue.
	 * @return The copy.
	 */
	public StasObject copy(MessageQueue queue);

}
