/*
 * Represents a trader account as keyed message fields: name, display label, back-office ID,
 * rating, tradable flag, loss limit, routes, order size and GUID. Three handlers share one nested
 * class and differ only by message ID. Each handler keys incoming messages by the account's "TA"
 * value.
 */
package com.peltalor.stas;

import com.peltalor.util.GUID;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class StasTraderAccount extends AbstractStasObject
{
	/**
	 * Holds "MOO", the same key that the maximum-order-size accessors read and write.
	 */
	public static String KEY_MARKET_ON_OPEN = "MOO";

	/**
	 * "Mar" and "Acs" are the keys used by the rating and tradable accessors below.
	 */
	public static String KEY_MAR = "Mar";
	public static String KEY_ACS = "Acs";

	/**
	 * All three handlers build StasTraderAccount objects and differ only in ID ("3679", "3680",
	 * "3681"); the no-argument constructor always uses "3679".
	 */
	public static MessageHandler<StasTraderAccount> MESSAGE_HANDLER = new TraderAccountMessageHandler("3679");
	public static MessageHandler<StasTraderAccount> MESSAGE_HANDLER_UPD = new TraderAccountMessageHandler("3680");
	public static MessageHandler<StasTraderAccount> MESSAGE_HANDLER_DEL = new TraderAccountMessageHandler("3681");

	public StasTraderAccount()
	{
		super("3679");
	}

	public void setLossLimit(int lossLimit)
	{
		setIntValue("LL", lossLimit);
	}
	public int getLossLimit()
	{
		return getIntValue("LL", 0);
	}
	
	public String getBrokerOrderRoutes()
	{
		return getValue("Rts");
	}
	public void setBrokerOrderRoutes(String accountOrderRoutes)
	{
		setValue("Rts", accountOrderRoutes);
	}
	
	/**
	 * Always returns a list whose element 0 is an empty string, followed by the comma-separated
	 * routes in order. For example "A,B" gives ["", "A", "B"], and a null or blank value gives
	 * [""].
	 */
	public List<String> getBrokerOrderRoutesList()
	{
		String brokerOrderRoutes = getBrokerOrderRoutes();
		
		List<String> brokerOrderRoutesList = new LinkedList<String>();
		if (brokerOrderRoutes != null && brokerOrderRoutes.trim().length() > 0)
		{
			// split does not trim, so "A, B" yields " B" with its leading space. Arrays.asList is
			// fixed-size, so its items are copied into the LinkedList to allow the insert at index
			// 0.
			List<String> tmpBrokerOrderRoutesList = Arrays.asList(brokerOrderRoutes.split(","));
			
			brokerOrderRoutesList.addAll(tmpBrokerOrderRoutesList);
		}
		
		brokerOrderRoutesList.add(0, "");
		
		return brokerOrderRoutesList;
	}

	public String getName()
	{
		return getValue("TA");
	}

	public void setName(String name)
	{
		setValue("TA", name);
	}

	public String getDisplayName()
	{
		return getValue("ALbl");
	}

	public void setDisplayName(String displayName)
	{
		setValue("ALbl", displayName);
	}

	public String getBackOfficeId()
	{
		return getValue("BOF");
	}

	public void setBackOfficeId(String backOfficeID)
	{
		setValue("BOF", backOfficeID);
	}

	public String getRating()
	{
		return getValue("Mar");
	}

	public void setRating(String margin)
	{
		setValue("Mar", margin);
	}

	/**
	 * True only when "Acs" is exactly 1; any other number, or the 0 fallback, means not tradable.
	 */
	public boolean isTradable()
	{
		return getIntValue("Acs", 0) == 1;
	}

	public void setTradable(boolean tradable)
	{
		setIntValue("Acs", tradable ? 1 : 0);
	}

	public boolean isFlattenAtEndOfDay()
	{
		return getYesNoValue("Fla");
	}

	public void setFlattenAtEndOfDay(boolean flatten)
	{
		setYesNoValue("Fla", flatten);
	}

	public int getMaximumOrderSize()
	{
		return getIntValue("MOO", 0);
	}

	public void setMaximumOrderSize(int max)
	{
		setIntValue("MOO", max);
	}
	
	public GUID getGuid() 
	{
		return getGuid("GUID");
	}
	
	public void setGuid( final GUID guid ) {
		setGuid( "GUID", guid );
	}

	/**
	 * Only the account name and back-office ID are printed; the other fields are left out.
	 */
	public String toString()
	{
	    return new ToStringBuilder( this ).append( "account",getName() ).append( "back_office_id",getBackOfficeId() ).toString();
	}
	
	/**
	 * Parameterised by message ID so one class serves the insert, update and delete handlers
	 * above.
	 */
	private static class TraderAccountMessageHandler extends AbstractMessageHandler<StasTraderAccount>
	{
		private String messageID;

		public TraderAccountMessageHandler(String messageID)
		{
			this.messageID = messageID;
		}

		protected Class<StasTraderAccount> getDestinationClass()
		{
			return StasTraderAccount.class;
		}

		public String getMessageId()
		{
			return messageID;
		}

		/**
		 * Keys each incoming account message by its "TA" field, the same value getName returns.
		 */
		@Override
		public String getDestinationId(StasMessage message)
		{
			return message.getValue("TA");
		}


	}
}
