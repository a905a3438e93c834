/*
 * A delivery month narrowed to one week: it stores the week number that equals compares and
 * appends " W" plus that number to the short name.
 */
package com.peltalor.api.japi;

import com.peltalor.api.DeliveryWeek;

class JDeliveryWeek extends JDeliveryMonth implements DeliveryWeek {

	JDeliveryWeek(JCommodity commodity, int year, int month, int week) {
		super(commodity, year, month);
		shortDisplayName = null;
		deliveryWeek = week;
	}

	public int getDeliveryWeek() {
		return deliveryWeek;
	}
	
	public String getShortDisplayName() {
		return super.getShortDisplayName() + " W" + deliveryWeek;
	}

}
