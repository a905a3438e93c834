/*
 * Strategy creator for the demo session that supports no strategies. Each createStrategy overload
 * returns without creating anything or throwing. Indicative prices and strategy codes come back as
 * null.
 */
package com.peltalor.api.demo;

import com.peltalor.api.Price;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyException;
import com.peltalor.api.Tradable;
import com.peltalor.api.japi.JStrategyCreator;
import com.peltalor.strategy.StrategyTemplate;

import java.util.List;

/**
 * Demo implementation of the {@link JStrategyCreator} class.
 * 
 */
public class DemoStrategyCreator extends JStrategyCreator {

	public DemoStrategyCreator(DemoSession session) {
		super(session);
	}

	@Override
	protected Price createIndicativePrice(List<Tradable> legs, int priceType,
			double price, int vol) {
		// Callers always get null here, whatever legs, price type, price or volume they pass.
		return null;
	}

	@Override
	public void createStrategy(int strategyType, int execution,Tradable[] legs)
			throws StrategyException {
	}

	@Override
	public void createStrategy(int strategyType, int execution,Tradable[] legs, int[] deltas, int[] ratios, String[] prices)
			throws StrategyException {
	}

	@Override
	public void createStrategy(StrategyTemplate template)
			throws StrategyException {
	}

	@Override
	public String getStrategyCode(Strategy strategy) {
		return null;
	}

}
