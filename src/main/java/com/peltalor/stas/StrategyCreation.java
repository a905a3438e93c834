/*
 * Builds and reads a strategy-creation request: exchange, commodity and contract date fields, plus
 * a repeated group of Externals sub-objects. The full constructor fills every field in one step
 * for sending. getExternals turns received sub-messages back into Externals objects.
 */
package com.peltalor.stas;

import java.util.ArrayList;
import java.util.List;

public class StrategyCreation extends AbstractStasObject
{
	@SuppressWarnings("unchecked")
	public static final MessageHandler<StrategyCreation> MESSAGE_HANDLER = new DefaultMessageHandler<StrategyCreation>(StrategyCreation.class, null, "3365");

	public StrategyCreation()
	{
		super("3365");
	}
	
	/**
	 * Fields are set only after create() runs. An empty or null ngHandler leaves "NGH" unset
	 * rather than storing an empty value. A null externals list throws NullPointerException in
	 * setExtenals.
	 */
	public StrategyCreation(String exchange, String commodity, String contractDate, String ngHandler, List<Externals> externals)
	{
		super("3365");
		create();
		setValue("Ex" ,exchange);
		setValue("C", commodity);
		setValue("CD", contractDate);
		if (ngHandler != null && ! ngHandler.isEmpty())
			setValue("NGH" ,ngHandler);
		setExtenals(externals);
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

	public void setCommodity(String commodity)
	{
		setValue("C", commodity);
	}

	public String getContractDate()
	{
		return getValue("CD");
	}

	public void setContractDate(String date)
	{
		setValue("CD", date);
	}
	
	/**
	 * Indexes are assigned in sub-message order from 0, and every item gets the parent's exchange.
	 * For example, two sub-messages on exchange "X" give Externals(0, …, "X") and Externals(1, …,
	 * "X").
	 */
	public List<Externals> getExternals()
	{
		final List<SubMessage> group = getSubMessages();
		final List<Externals> result = new ArrayList<Externals>();
		
		final String exchange = getExchange();
		
		int index = 0;
		
		for (SubMessage sub : group)
		{
			result.add(new Externals(index++, sub.getMessage(), exchange));
		}
		
		return result;
	}
	
	/**
	 * Each external is added under group 1; an empty list adds nothing.
	 */
	public void setExtenals(List<Externals> externals)
	{
		for (Externals external : externals)
		{
			addSubObject(external, 1);
		}
	}

}
