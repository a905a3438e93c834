/*
 * Wraps a text message with the name of the admin who sent it. "Txt" holds the text and "Adm"
 * holds the admin name.
 */
package com.peltalor.stas;

public class StasUserMessage extends AbstractStasObject
{
	/**
	 * Built with the "Txt" key and ID "3603", the same ID the constructor uses.
	 */
	@SuppressWarnings("unchecked")
	public static final MessageHandler<StasUserMessage> MESSAGE_HANDLER = new DefaultMessageHandler<StasUserMessage>(StasUserMessage.class, "Txt", "3603");;

	public StasUserMessage()
	{
		super("3603");
	}

	public String getMessage()
	{
		return getValue("Txt");
	}

	public void setMessage(String msg)
	{
		setValue("Txt", msg);
	}
	
	public String getAdminName()
	{
		return getValue("Adm");
	}
	
	/**
	 * Writes the same "Adm" key that getAdminName reads, despite the differing method names.
	 */
	public void setAdminUser(String name)
	{
		setValue("Adm", name);
	}
}
