/*
 * Holds the demo order-generation settings for one tradable. The code parts, tick size and ticks
 * per point are copied from the Tradable at construction. It defines a price band of tickDistance
 * ticks either side of a base price. Two counters decide when limit and market orders are due, and
 * each should-generate call advances its counter by the tick passed in. Setters that take strings
 * fall back to safe defaults on bad input.
 */
package com.peltalor.api.demo;

import com.peltalor.api.Tradable;

public class DemoTradable {

	private String exchange;
	private String commodity;
	private String date;
	private double basePrice = 0;
	private double tickSize = 0;
	private int tpp;
	private int tickDistance = 0;
	private int bidOfferGap = 0;
	private int limitFrequency = 0;
	private int marketFrequency = 0;
	/**
	 * Time accumulated toward the next market order, in the units of the tick passed to
	 * shouldGenerateMarketOrder.
	 */
	private int marketOrderGenTime = 0;
	private int limitOrderGenTime = 0;
	private Tradable tradable;



	private boolean isMarketOpen = false;
	private boolean isActive = false;


	public DemoTradable(Tradable tradable) {
		exchange = tradable.getExchange().getName();
		commodity = tradable.getCommodity().getName();
		date = tradable.getDate();
		this.tradable = tradable;
		this.tickSize = tradable.getTickSize();
		this.tpp = tradable.getTicksPerPoint();
	}

	public Tradable getTradable() {
		return this.tradable;
	}

	public String getExchange() {
		return exchange;
	}
	
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	
	public String getCommodity() {
		return commodity;
	}
	
	public void setCommodity(String commodity) {
		this.commodity = commodity;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public String getTradableCode(){
		return exchange+"/"+commodity+"/"+date;
	}
	
	public double getBasePrice() {
		return basePrice;
	}
	
	public void setBasePrice(double basePrice) {
		try {
			this.basePrice = Double.valueOf(basePrice);
		} catch (Exception e) {
			this.basePrice = 0d;
		}
	}
	
	public double getMinPrice() {
		// Example: base 100, tick size 0.25 and tick distance 5 give a band from 98.75 to 101.25;
		// with the default distance of 0, both bounds equal the base price.
		return basePrice - (tickDistance * tickSize);
	}
	
	public double getMaxPrice() {
		return basePrice + (tickDistance * tickSize);
	}
	
	public int getTickDistance() {
		return tickDistance;
	}
	
	public void setTickDistance(String tickDistance) {
		// Filter out invalid values
		try {
			// A null or non-numeric string, or a negative value, leaves the distance at 0.
			this.tickDistance = Integer.valueOf(tickDistance);
			if (this.tickDistance < 0) {
				this.tickDistance = 0;
			}
		} catch (Exception e) {
			this.tickDistance= 0;
		}
	}
	
	public double getTickSize() {
		return tickSize;
	}
	
	public void setTickSize(double tickSize) {
		this.tickSize = tickSize;
	}

	public int getTicksPerPoint() {
		return tpp;
	}
	
	public void setTicksPerPoint(int tpp) {
		this.tpp = tpp;
	}
	
	public boolean isMarketOpen() {
		return isMarketOpen;
	}
	
	public void setMarketOpen(boolean isMarketOpen) {
		this.isMarketOpen = isMarketOpen;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	public int getLimitFrequency() {
		return limitFrequency;
	}
	
	public void setLimitFrequency(int frequency) {
		this.limitFrequency = frequency;
	}
	
	public int getMarketFrequency() {
		return marketFrequency;
	}
	
	public void setMarketFrequency(int frequency) {
		this.marketFrequency = frequency;
	}
	
	public int getBidOfferGap() {
		return bidOfferGap;
	}
	
	public void setBidOfferGap(String bidOfferGap) {
		// Filter out invalid values
		try {
			this.bidOfferGap = Integer.valueOf(bidOfferGap);
			// Zero, negative, null or non-numeric input gives a gap of 1, though the field starts
			// at 0 until this setter is called.
			if (this.bidOfferGap <= 0) {
				this.bidOfferGap = 1;
			}
		} catch (Exception e) {
			this.bidOfferGap = 1;
		}
	}
	
	/**
	 * Checks to see whether a limit order should be generated
	 * @param tick The demo time tick			
	 * @return True if it should
	 */
	public boolean shouldGenerateLimitOrder(int tick) {
		boolean shouldGenerateLimitOrder = false;
		if (isActive && limitFrequency > 0) {
			// Generation is due when the counter is 0 or has reached the frequency. Example with
			// frequency 3 and tick 1: calls return true, false, false, true and so on, and the
			// first call is always true. Inactive tradables, or a frequency of 0 or less, never
			// generate and never advance the counter.
			if (limitOrderGenTime >= limitFrequency) {
				limitOrderGenTime = 0;
				shouldGenerateLimitOrder = true;
			}
			
			if (limitOrderGenTime == 0) {
				shouldGenerateLimitOrder = true;
			}
			
			limitOrderGenTime += tick;
		}
		return shouldGenerateLimitOrder;
	}
	
	/**
	 * Checks to see whether a market order should be generated
	 * @param tick The demo time tick
	 * @return True if it should
	 */
	public boolean shouldGenerateMarketOrder(int tick) {
		boolean shouldGenerateMarketOrder = false;
		if (isActive && marketFrequency > 0) {
			// Same counting rule as shouldGenerateLimitOrder, applied to the market order counter
			// and frequency.
			if (marketOrderGenTime >= marketFrequency) {
				marketOrderGenTime = 0;
				shouldGenerateMarketOrder = true;
			}
			if (marketOrderGenTime == 0) {
				shouldGenerateMarketOrder = true;
			}
			
			marketOrderGenTime += tick;
		}
		return shouldGenerateMarketOrder;
	}
	
}
