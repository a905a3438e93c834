package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MessageFactory;
import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.dingo.DingoFilter;
import com.peltalor.util.dingo.dingo;

import java.util.Date;

/**
 * The Client Handshake Message 
 */
public class ClientHandshakeMsg extends Message implements IHandshakeMessage
{
	/**
	 * length of the handshake message
	 */
	protected final int HSHAKE_SIZE=146;

	/**
	 * position of the handshake frequency
	 */
	protected final int FREQUENCY_POS=Message.HEADER_LENGTH+2;
	/**
	 * length of the handshake frequency
	 */
	protected final int FREQUENCY_SIZE=6;

	/**
	 * Position of last handshake received time from server
	 */
	protected final int TIME_SENT_POS=FREQUENCY_POS+FREQUENCY_SIZE;

	/**
	 * Position of this handshake being sent to server
	 */
	protected final int TIME_REPLY_POS=TIME_SENT_POS+23;

	/**
	 * Time of last handshake message received from server
	 */
	protected Date lastHandshake=null;

	public ClientHandshakeMsg() 
	{
		super(CLIENT_HANDSHAKE_ID);
	}
	
	/**
	 * The same object serves as both handshake (66) and reply (67); only the id changes.
	 */
	public void setAsHandshake() {
		this.id = 66;// called to switch message type
	}
	
	public void setAsReply() {
		this.id = 67;// called to switch message type
	}

	/**
	 * Only the id and the server's sent time are decoded; the frequency and reply time are ignored
	 * on read.
	 */
	public void readMessage(byte[] buf) throws MsgHandlerException {
		if(buf.length<HSHAKE_SIZE)
			throw new MsgHandlerException("ClientHandshakeMsg - not correct size (was "+buf.length+" should be " + HSHAKE_SIZE);
		id=decodeInt(buf,0,4);
		// TIME_SENT_POS already includes HEADER_LENGTH, but the read buffer starts at the body.
		lastHandshake = decodeDate(buf,TIME_SENT_POS,23);
	}
	
	public int writeMessage(byte[] buf) throws MsgHandlerException {
		// blank the message body with spaces
		for(int i=HEADER_LENGTH;i<HEADER_LENGTH + HSHAKE_SIZE;i++)
			buf[i] = 32;

		encodeInt(buf,HEADER_LENGTH,4,id);
		// Positions already include HEADER_LENGTH and it is added again on write, so the header is
		// counted twice here.
		encodeInt(buf,HEADER_LENGTH+FREQUENCY_POS,FREQUENCY_SIZE,MessageFactory.getHandshakeInterval());
		encodeDate(buf, HEADER_LENGTH+TIME_SENT_POS, 23, lastHandshake);
		encodeDate(buf, HEADER_LENGTH+TIME_REPLY_POS, 23, new Date());		
		// The return value is the end of the reply time field: header plus TIME_REPLY_POS plus 23
		// bytes.
		return HEADER_LENGTH+TIME_REPLY_POS+23;
	}
	
	public boolean isFilteredOut(DingoFilter filter) {
		return false;
	}
	
	public void  init() {}
	
	@dingo( viewOnly=true ) 
	public int getLength() {
		return HSHAKE_SIZE;
	}

}
