/*
 * Turns a contract-definition message into a tradable instrument. buildTradable first calls
 * initializeBuilder, which checks the message and uses the session's reference data to resolve the
 * exchange and commodity the message names. It keeps both, with the message, in instance fields.
 * createTradable then reads those fields and picks a factory by contract type. Each call
 * overwrites the fields, so the two steps must run in that order on the same builder.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Exchange;
import com.peltalor.stas.STASContractDate;
import com.peltalor.util.Validator;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builder whose instance fields are overwritten on every buildTradable call.
 */
public class JTradableBuilder
{
	private static final Logger LOGGER = Logger.getLogger(JTradableBuilder.class);

	private JSession session;
	/**
	 * Passed only to the STRATEGY factory.
	 */
	private final Map<String, JTradable> extContractMap;
	
	private STASContractDate stasMessage;
	private JExchange exchange;
	private JCommodity commodity;
	
	public JTradableBuilder(JSession session,
			Map<String, JTradable> extContractMap)
	{
		this.session = session;
		this.extContractMap = extContractMap;
	}

	public JTradable buildTradable(STASContractDate stasMessage)
			throws IllegalArgumentException
	{
		// Must come first: createTradable reads the message, exchange and commodity that this step
		// stores.
		initializeBuilder(stasMessage);
		return createTradable();
	}
	
	protected void initializeBuilder(STASContractDate stasMessage)
	{
		Validator.checkNotNull(stasMessage, "Requires a STASContractData");
		Validator.checkNotNull(stasMessage.getExternals(), "Contract is missing externals");
		
		this.stasMessage = stasMessage;
		// The cast requires the reference data manager to hand back a JExchange for this name.
		this.exchange = (JExchange) session.getRefDataManager().getExchange(stasMessage.getExchange());
		Validator.checkNotNull(exchange, "Could not find exchange");
		
		commodity =	exchange.getCommodity(stasMessage.getCommodityName());
		Validator.checkNotNull(commodity, "Could not find commodity");
	}

	private JTradable createTradable()
	{
		STASContractDate.ContractType type = stasMessage.getContractType();
		Validator.checkNotNull(type, "Contract type (X1) missing");
		
		JTradable result;
		// A FUTURE on an FX-behaviour exchange becomes a spot FX tradable. SETTLEMENT and
		// MINUTE_MARKET share one factory. Any other type leaves result null and ends in the
		// exception below.
		switch (type)
		{
			case FUTURE:
				if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.FX)
				{
					result = JFxSpot.create(exchange, commodity, stasMessage);
				}
				else
				{
					result = JFuture.create(exchange, commodity, stasMessage);
				}
				break;
			case OPTION:
				result = JOption.create(exchange, commodity, stasMessage);
				break;
			case STRATEGY:
				result = JStrategy.create(exchange, commodity, stasMessage, extContractMap);
				break;
			case CASH:
				result = JCash.create(exchange, commodity, stasMessage);
				break;
			case SETTLEMENT:
				//fall through
			case MINUTE_MARKET:
				result = JSettlementMarket.create(exchange, commodity, stasMessage);
				break;
			case PROMPT:
				result = JPrompt.create(exchange, commodity, stasMessage);
				break;
			case CFD:
				result = JCFD.create(exchange, commodity, stasMessage);
				break;
			default:
				result = null;
		}
		
		if (result != null)
		{
			// Copies the message's NG handler onto the new tradable before it is returned.
			result.setNGHandler(stasMessage.getNGHandler());
			return result;
		}
		else
		{
			throw new IllegalArgumentException("Unsupported contract type " + type);
		}
	}
	
	public void setSession(JSession session)
	{
		// Affects only later builds, since initializeBuilder reads the session on each call.
		this.session = session;
	}
}
