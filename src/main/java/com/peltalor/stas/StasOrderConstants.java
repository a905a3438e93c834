/*
 * Defines integer codes, 1 to 20 with no gaps and no repeats, that name the states of an order.
 */
package com.peltalor.stas;

public class StasOrderConstants
{
	/**
	 * No code uses 0, so a 0 matches none of these states. Callers compare these codes by value,
	 * so a new state needs an unused number.
	 */
	public static final int QUEUED = 1;
	public static final int SENT = 2;
	public static final int WORKING = 3;
	public static final int REJECTED = 4;
	public static final int CANCELLED = 5;
	public static final int BALANCE_CANCELLED = 6;
	public static final int PART_FILLED = 7;
	public static final int UNABLED = 8;
	public static final int BALANCE_UNABLED = 9;
	public static final int FILLED = 10;
	public static final int CANCEL_PENDING = 11;
	public static final int AMEND_PENDING = 12;
	public static final int ORPI_FILLED = 13;
	public static final int ORPI_PART_FILLED = 14;
	public static final int HELD = 15;	
	public static final int CANCELLED_HELD = 16;
	public static final int PART_REJECTED = 17;
	public static final int PARKED = 18;	
	public static final int CANCELLED_PARKED = 19;
	public static final int TRANSFERRED = 20;
}
