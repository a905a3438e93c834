/*
 * Builds new OrderInfo snapshots from an existing one: a copy with an amendment applied (state
 * 10), a plain copy (state 9) and a cancel copy (state 16). copyStuff first copies every field and
 * bumps apiIndex, then the constructors set the state and any overrides.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderHistoryRecord;
import com.peltalor.api.OrderInfo;

public class PendingOrderInfo extends OrderInfo {
	
	public PendingOrderInfo(OrderInfo oi, OrderAmendment amendment) {
		copyStuff(oi);
		orderState = 10;
		// Amendment fields left at -1 (ints) or null (objects) keep the copied value; an amendment
		// that carries only a new price changes price and nothing else.
		if (amendment.getLots() != -1) {
			lots = amendment.getLots();
		}
		if (amendment.getTraderAccount() != null) {
			traderAccount = amendment.getTraderAccount();
		}
		if (amendment.getPrice() != null) {
			price = amendment.getPrice();
		}
		if (amendment.getPrice2() != null) {
			price2 = amendment.getPrice2();
		}
		if (amendment.getOpenClose() != -1) {
			openClose = amendment.getOpenClose();
		}
		if (amendment.getReference() != null) {
			reference = amendment.getReference();
		}
		if (amendment.getBigReference() != null) {
			bigReference = amendment.getBigReference();
		}
		if (amendment.getExtraOrderFields() != null) {
			extraOrderFields = amendment.getExtraOrderFields();
		}
		if (amendment.getOrderType() != null) {
			orderType = amendment.getOrderType();
		}
	}
	
	PendingOrderInfo(OrderInfo orderInfo) {
		copyStuff(orderInfo);
		this.orderState = 9;
	}

	/**
	 * The source must be an OrderHistoryRecord, or the casts at the end throw ClassCastException.
	 */
	private void copyStuff(OrderInfo oi) {
		timeSent = oi.getTimeSent();
		timeHostReceived = oi.getTimeHostReceived();
		timeExchangeReceived = oi.getTimeExchangeReceived();
		timeExchangeAck = oi.getTimeExchangeAck();
		index = oi.getIndex();
		filledLots = oi.getFilledLots();
		patsId = oi.getPATSId();
		// The average price is taken by calling getAveragePrice with false.
		averagePrice = oi.getAveragePrice(false);
		sequence = oi.getSequence();
		gtd = oi.getGTD();
		user = oi.getUser();
		ticksOffMarket = oi.getTicksOffMarket();
		startTime = oi.getStartTime();
		syomsTriggerTime = oi.getSyomsTriggerTime();
		exchangeOrderId = oi.getExchangeOrderId();
		substate = oi.getSyomsOrderSubState();
		syomsPriority = oi.getSyomsPriority();
		orderType = oi.getOrderType();
		triggered = oi.isTriggered();
		extraOrderFields = oi.getExtraOrderFields();
		icebergAttributes = oi.getIcebergAttributes();

		
		lots = oi.getLots();
		actualLots = oi.getActualLots();
		amountRequested = oi.getAmountRequested();
		traderAccount = oi.getTraderAccount();
		price = oi.getPrice();
		price2 = oi.getPrice2();
		openClose = oi.getOpenClose();
		reference = oi.getReference();
		bigReference = oi.getBigReference();
		orderHistoryPos = ((OrderHistoryRecord)oi).stasIndex();
		// Each derived copy gets an apiIndex one above its source (3 becomes 4), while stasIndex
		// is kept unchanged.
		apiIndex = ((OrderHistoryRecord)oi).apiIndex() + 1;
	}
	
	public OrderInfo cancel() {
		// Goes through the copy constructor, so the cancel copy also gets the next apiIndex; the
		// state 9 set there is overwritten here.
		PendingOrderInfo poi = new PendingOrderInfo(this); 
		poi.orderState = 16;
		return poi;
	}
}
