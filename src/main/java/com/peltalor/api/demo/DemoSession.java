/*
 * Builds the demo session by installing the demo order manager and strategy creator, then
 * registers listeners so PriceChange and PriceUpdate messages reach this session.
 */
package com.peltalor.api.demo;

import com.peltalor.api.japi.JSession;
import com.peltalor.stas.PriceChange;
import com.peltalor.stas.PriceUpdate;

/**
 * The {@link JSession} subclass for the demo api.
 */
public class DemoSession extends JSession {
	
	public DemoSession() {
		this.orderManager = new DemoOrderManager(this);
		this.strategyCreator = new DemoStrategyCreator(this);
		// The strategy creator must be assigned before this call, because registerUpdaters is
		// called on the field.
		this.strategyCreator.registerUpdaters(this);
		PriceChange.MESSAGE_HANDLER.addListener(new PriceChangeListener(this));
		PriceUpdate.MESSAGE_HANDLER.addListener(new PriceUpdateListener(this));
	}
}
