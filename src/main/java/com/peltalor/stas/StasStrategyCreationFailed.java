/*
 * Holds the fields of a failed strategy-creation reply: the exchange, commodity and contract date
 * that were requested, the client ID, the user and the failure text, each stored under a short
 * message key.
 */
package com.peltalor.stas;

public class StasStrategyCreationFailed extends AbstractStasObject
{
	/**
	 * Registered under "3629", the same ID the constructor passes to the superclass, so the
	 * handler and the objects it builds agree on one message type.
	 */
	public static MessageHandler<StasStrategyCreationFailed> MESSAGE_HANDLER = new ContractDateMessageHandler<StasStrategyCreationFailed>("3629", StasStrategyCreationFailed.class);

	public StasStrategyCreationFailed()
	{
		super("3629");
	}

	public String getExchange()
	{
		return getValue("Ex");
	}

	public void setExchange(String exchange)
	{
		setValue("Ex", exchange);
	}

	public String getCommodity()
	{
		return getValue("C");
	}

	public void setCommodity(String comm)
	{
		setValue("C", comm);
	}

	public String getContractDate()
	{
		return getValue("CD");
	}

	public void setContractDate(String cd)
	{
		setValue("CD", cd);
	}

	public int getClientID()
	{
		// 0 is passed as the fallback for a missing "CID" field.
		return getIntValue("CID", 0);
	}

	public void setClientID(int value)
	{
		setIntValue("CID", value);
	}

	public String getFailureReason()
	{
		return getValue("Txt");
	}

	public void setFailureReason(String text)
	{
		setValue("Txt", text);
	}

	public String getUserName()
	{
		return getValue("Usr");
	}

	public void setUserName(String name)
	{
		setValue("Usr", name);
	}

}
