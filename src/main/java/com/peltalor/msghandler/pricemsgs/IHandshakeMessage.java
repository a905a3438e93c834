package com.peltalor.msghandler.pricemsgs;

/**
 * Sets the flags that mark a message as first handshake or handshake reply.
 */
public interface IHandshakeMessage {

// set the flags for handshake reply.
	void setAsReply();
	
// set the flags for first handshake message.
	void setAsHandshake();	
}
