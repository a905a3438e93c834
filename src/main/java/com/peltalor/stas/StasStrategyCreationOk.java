/*
 * Holds the fields of a successful strategy-creation reply, including the contract date that came
 * back under "CDG" beside the requested one under "CD", plus user and client ID.
 */
package com.peltalor.stas;

public class StasStrategyCreationOk extends AbstractStasObject {

	
	/**
	 * Registered under "3628", matching the constructor's ID, so the handler and the objects it
	 * builds refer to the same message type.
	 */
	public static MessageHandler<StasStrategyCreationOk> MESSAGE_HANDLER = new ContractDateMessageHandler<StasStrategyCreationOk>("3628", StasStrategyCreationOk.class);

	public StasStrategyCreationOk()
	{
		super("3628");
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

	/**
	 * "CDG" is a separate key from "CD": the requested contract date and this returned one are
	 * both kept.
	 */
	public String getContractDateGenerated()
	{
		return getValue("CDG");
	}

	public void setContractDateGenerated(String cd)
	{
		setValue("CDG", cd);
	}

	public String getUserName()
	{
		return getValue("Usr");
	}

	public void setUserName(String name)
	{
		setValue("Usr", name);
	}

	public int getClientID()
	{
		return getIntValue("CID", 0);
	}

	public void setClientID(int value)
	{
		setIntValue("CID", value);
	}

}
