/*
 * Holds the five raw external fields of one leg, stored under the keys X1 to X5 in the inherited
 * key/value store, and reads or writes typed pieces of them. Whole fields are read and written
 * directly. Fixed slots go through shared static ValueFinder instances, each bound to one field, a
 * start position and a width. X5 holds a number, a space and a side digit (for example "3 2"),
 * plus one-character flags at positions 0, 3 and 5. The setters that rewrite all of X5 and those
 * that patch one position therefore act on the same text.
 */
package com.peltalor.stas;

import org.apache.log4j.Logger;

public class Externals extends AbstractStasObject {
	private static Logger logger = Logger.getLogger(Externals.class);

	/**
	 * Maps a field index to its key and cuts a fixed-width slice out of that field's text. It
	 * holds no per-object state, so each static finder is shared by every Externals.
	 */
	private static class ValueFinder {
		String key;
		int startPos;
		int length;

		ValueFinder(int external, int startPos, int length) {
			switch (external) {
			case 0:
				key = "X1";
				break;
			case 1:
				key = "X2";
				break;
			case 2:
				key = "X3";
				break;
			case 3:
				key = "X4";
				break;
			case 4:
				key = "X5";
				break;
			default:
				key = "X1";
				break;
			}
			this.startPos = startPos;
			this.length = length;
		}

		/**
		 * Returns up to length characters from startPos, stopping at the end of the text. It
		 * returns an empty string when the field is null or no longer than startPos. Example:
		 * startPos 0 and length 9 on X1 "FUT AB" gives the whole "FUT AB".
		 */
		String getValue(Externals externals) {
			String value = externals.getValue(key);
			if (value != null && value.length() > startPos) {
				int endPos = Math.min(length + startPos, value.length());
				return value.substring(startPos, endPos);
			}
			return "";
		}

		void setValue(Externals externals, String value) {
			setValue(externals, value, startPos);
		}

		/**
		 * Splices value into the field so that only the slice from startPos to startPos + length
		 * changes. The text is first padded with spaces up to startPos and value is cut to length.
		 * Example: writing "W" at position 5, width 1, into X5 "12 1" pads it to "12 1 " and
		 * stores "12 1 W". value must not be null, since its length is read.
		 */
		void setValue(Externals externals, String value, int startPos) {
			int endPos = length + startPos;
			String originalValue = externals.getValue(key);
			if (originalValue == null)
				originalValue = "";
			while (startPos > originalValue.length())
				originalValue += ' ';
			String prefix = "";
			String suffix = "";
			if (startPos > 0)
				prefix = originalValue.substring(0, startPos);
			int copyLength = Math.min(value.length(), length);
			// The suffix is kept only when the field extends past endPos; it resumes at endPos, and
			// a value shorter than length is padded with spaces so the suffix keeps its position.
			if (endPos < originalValue.length())
				suffix = originalValue.substring(endPos);

			// substring it so it only replaces the original length
			if (value.length() > length)
				value = value.substring(0, length);
			while (!suffix.isEmpty() && value.length() < length)
				value += ' ';
			externals.setValue(key, prefix + value + suffix);
		}
	}

	private static class StrategyLegTypeFinder extends ValueFinder {
		StrategyLegTypeFinder() {
			super(0, 0, 8);
		}

		/**
		 * Reads eight characters of X1 from position 0, or from position 1 for leg index 0, and
		 * gives an empty string for a null or empty field. Example: X1 "xABCDEFGHIJ" gives
		 * "ABCDEFGH" for leg 0 and "xABCDEFG" for leg 1.
		 */
		String getValue(Externals externals) {
			String value = externals.getValue(key);
			if (value == null)
				return "";
			int start = this.startPos;
			if (externals.legIndex == 0) {
				start++;
			}
			int end = Math.min(this.length + start, value.length());
			if (value.isEmpty() || value.length() < end)
				return "";
			return value.substring(start, end);
		}

		void setValue(Externals externals, String value) {
			setValue(externals, value, startPos + 1);
		}
	}

	/**
	 * Returns the run of leading digits of X5, ending at the first non-digit; the width of 2 is
	 * not used here. Example: "125 1" gives "125", and a field starting with a non-digit gives "".
	 */
	private static class StrategyRatioFinder extends ValueFinder {
		StrategyRatioFinder() {
			super(4, 0, 2);
		}

		String getValue(Externals externals) {
			String value = externals.getValue(key);
			if (value != null && value.length() > startPos) {
				int endPos = startPos;
				for (char c : value.toCharArray()) {
					if (Character.isDigit(c)) {
						endPos++;
					} else {
						break;
					}
				}
				return value.substring(startPos, endPos);
			}
			return "";
		}
	}

	private static class StrategyBuySellFinder extends ValueFinder {
		StrategyBuySellFinder() {
			super(4, 2, 1);
		}

		/**
		 * Finds the side digit just after the first non-digit that follows the leading digits,
		 * instead of at fixed position 2. Example: "12 1" counts two digits, steps over the space
		 * to index 3 and returns "1".
		 */
		String getValue(Externals externals) {
			String value = externals.getValue(key);
			if (value != null && value.length() > startPos) {
				int bsStartPos = 0;
				for (char c : value.toCharArray()) {
					if (!Character.isDigit(c)) {
						bsStartPos++;
						break;
					}
					bsStartPos++;
				}
				// The post-increment makes the slice run from bsStartPos to bsStartPos + 1. A
				// digits-only field such as "123" ends the loop at its length and is logged.
				if (bsStartPos < value.length())
					return value.substring(bsStartPos++, bsStartPos);
				else {
					logger.info("Buy/Sell couldn't be read. X5 = " + value);
					return "";
				}
			}
			return "";
		}
	}

	private static class StrategyThirdWednesdayFinder extends ValueFinder {
		StrategyThirdWednesdayFinder() {
			super(4, 5, 1);
		}
	}

	/**
	 * One character of X5, with the start given by the caller: 3 for the option exercise type, 0
	 * for the option group.
	 */
	private static class OptionExcerciseTypeFinder extends ValueFinder {
		OptionExcerciseTypeFinder(int startPos) {
			super(4, startPos, 1);
		}
	}

	private static class OptionVersionNumberFinder extends ValueFinder {
		OptionVersionNumberFinder() {
			super(4, 0, 1);
		}
	}

	private static class FutureTypeFinder extends ValueFinder {
		FutureTypeFinder() {
			super(0, 0, 1);
		}
	}

	private static class FutureSessionIdentifierFinder extends ValueFinder {
		FutureSessionIdentifierFinder() {
			super(4, 0, 1);
		}
	}
	
	private static class CashSettledFinder extends ValueFinder {
		CashSettledFinder() {
			super(4, 3, 1);
		}
	}

	public String getMaturity() {
		return getValue("X3");
	}

	public void setMaturity(String maturity) {
		setValue("X3", maturity);
	}

	public String getCommodityCode() {
		return getValue("X2");
	}

	public void setCommodityCode(String code) {
		setValue("X2", code);
	}
	
	/**
	 * Parses the leading digit run of X5. An empty run gives 0, and a run too long for an int is
	 * logged and also gives 0.
	 */
	public int getLegRatio() {
		String ratio = STRATEGY_RATIO_FINDER.getValue(this);
		if (ratio != null && !ratio.isEmpty() && Character.isDigit(ratio.charAt(0)))
			try {
				return Integer.parseInt(ratio);
			} catch (NumberFormatException e) {
				logger.warn("Could not parse strategy ratio " + getValue("X5"));
			}
		return 0;
	}

	/**
	 * Replaces all of X5 with the absolute ratio, a space, and 1 for buy or 2 for sell; UNKNOWN
	 * leaves the side off. Example: -3 with SELL_SIDE stores "3 2". Flags at later X5 positions
	 * are not kept.
	 */
	public void setLegRatio(int ratio, LegSide legSide) {
		StringBuilder sb = new StringBuilder();
		sb.append(Math.abs(ratio)).append(" ");
		if (legSide == LegSide.BUY_SIDE)
			sb.append("1");
		else if (legSide == LegSide.SELL_SIDE)
			sb.append("2");
		setValue("X5", sb.toString());
	}

	/**
	 * Stored lower-cased. Both finder selectors take it but return the same finder for every name.
	 */
	private String exchangeName;
	private int legIndex;

	/**
	 * Fills X1 to X5 from message before taking the leg index. exchangeName must not be null,
	 * since it is lower-cased.
	 */
	public Externals(int legIndex, StasMessage message, String exchangeName) {
		super("Dummy");
		setValues(message, null);
		this.legIndex = legIndex;
		this.exchangeName = exchangeName.toLowerCase();
	}

	public Externals(int legIndex, String exchangeName) {
		super("Dummy");
		this.legIndex = legIndex;
		this.exchangeName = exchangeName.toLowerCase();
	}

	public String getContractType() {
		return getContractTypeFinder(exchangeName).getValue(this);
	}

	public void setContractType(String contractType) {
		ValueFinder finder = getContractTypeFinder(exchangeName);
		finder.setValue(this, contractType);
	}

	/**
	 * Drops a trailing y, q or p when the contract type, the first nine characters of the same X1,
	 * starts with M. Example: leg 0 with X1 "MABCy" reads "ABCy" and returns "ABC".
	 */
	public String getStrategyLegType() {
		String result = getStragetLegTypeFinder(exchangeName).getValue(this);
		if (result.endsWith("y") || result.endsWith("q") || result.endsWith("p")) {
			String contractType =  getContractType();
			if (contractType.startsWith("M"))
				result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public void setStrategyLegType(String contractType) {
		getStragetLegTypeFinder(exchangeName).setValue(this, contractType);
	}

	private static ValueFinder DEFAULT_CONTRACT_TYPE_FINDER = new ValueFinder(0, 0, 9);
	private static ValueFinder DEFAULT_STRATEGYLEG_TYPE_FINDER = new StrategyLegTypeFinder();
	private static ValueFinder STRATEGY_RATIO_FINDER = new StrategyRatioFinder();
	private static ValueFinder STRATEGY_BUY_SELL_FINDER = new StrategyBuySellFinder();
	private static ValueFinder LME_THIRD_WEDNESDAY_FINDER = new StrategyThirdWednesdayFinder();
	private static ValueFinder OPTION_EXERCISE_TYPE_FINDER = new OptionExcerciseTypeFinder(3);
	private static ValueFinder OPTION_GROUP_EXERCISE_TYPE_FINDER = new OptionExcerciseTypeFinder(0);
	private static ValueFinder OPTION_VERSION_NUMBER_FINDER = new OptionVersionNumberFinder();
	private static ValueFinder FUTURE_SESSION_IDENTIFIER_FINDER = new FutureSessionIdentifierFinder();
	private static ValueFinder CASH_SETTLED_FINDER = new CashSettledFinder();
	private static ValueFinder FUTURE_TYPE_FINDER = new FutureTypeFinder();

	private ValueFinder getStragetLegTypeFinder(String exchangeName) {
		return DEFAULT_STRATEGYLEG_TYPE_FINDER;
	}

	private static ValueFinder getContractTypeFinder(String exchangeName) {
		return DEFAULT_CONTRACT_TYPE_FINDER;
	}

	/**
	 * Trims X4 and keeps only its first space-separated token, or returns null when X4 is null.
	 * Example: " 105 C " gives "105".
	 */
	public String getStrike() {
		String strike = getValue("X4");
		if (strike == null)
			return null;
		strike = strike.trim();
		if (strike.contains(" "))
			strike = strike.split(" ")[0];
		return strike;
	}

	public void setStrike(String strike) {
		setValue("X4", strike);
	}

	/**
	 * Returns X4 untouched. setPrice and setStrike write the same key, so each replaces the other.
	 */
	public String getPrice() {
		return getValue("X4");
	}

	public void setPrice(String price) {
		setValue("X4", price);
	}

	/**
	 * Reads the number before the first space of X5, the same text setLegRatio writes. An empty
	 * field or a leading space gives 0, and any non-digit such as a minus sign gives 0 and is
	 * logged. Example: "4 1" gives 4.
	 */
	public int getDelta() {
		String delta = getValue("X5");
		if (delta == null || delta.isEmpty())
			return 0;
		delta = delta.split(" ")[0];
		if (delta.isEmpty())
			return 0;

		char[] deltaChars = delta.toCharArray();
		for (char ch : deltaChars) {
			if (!Character.isDigit(ch)) {
				logger.warn("Delta " + delta + " is invalid : " + this.toString());
				return 0;
			}
		}

		return Integer.parseInt(delta);
	}

	/**
	 * The sign picks the side: above zero writes 1, zero or below writes 2. Example: -5 stores "5
	 * 2", replacing all of X5.
	 */
	public void setDelta(int delta) {
		StringBuilder sb = new StringBuilder();
		sb.append(Math.abs(delta)).append(" ");
		if (delta > 0)
			sb.append("1");
		else
			sb.append("2");
		setValue("X5", sb.toString());
	}

	public void setDelta(int delta, LegSide legSide) {
		StringBuilder sb = new StringBuilder();
		sb.append(Math.abs(delta)).append(" ");
		if (legSide == LegSide.BUY_SIDE)
			sb.append("1");
		else
			sb.append("2");
		setValue("X5", sb.toString());
	}

	public boolean isThirdWednesday() {
		String val = LME_THIRD_WEDNESDAY_FINDER.getValue(this);
		return "W".equals(val);
	}

	/**
	 * @return True if the leg is a future external
	 */
	public boolean isFuturExternal() {
		String value = FUTURE_TYPE_FINDER.getValue(this);
		if (value == null || value.isEmpty())
			return false;
		return value.startsWith("F");
	}

	/**
	 * Sets the version number on an option CD
	 * 
	 * @param c
	 *            The version number
	 */
	public void setOptionVersionNumber(Character c) {
		// A null c becomes the text "null", which the one-character slot cuts to "n".
		OPTION_VERSION_NUMBER_FINDER.setValue(this, "" + c);
	}

	/**
	 * @return The version number on an option CD or null if not present
	 */
	public Character getOptionVersionNumber() {
		// A space or symbol at X5 position 0 gives null.
		String value = OPTION_VERSION_NUMBER_FINDER.getValue(this);
		if (value == null || value.isEmpty())
			return null;
		Character c = value.charAt(0);
		if (Character.isLetterOrDigit(c))
			return c;
		return null;
	}

	/**
	 * Sets the future session number in the externals field
	 * 
	 * @param c
	 *            The session number
	 */
	public void setFutureSessionNumber(Character c) {
		FUTURE_SESSION_IDENTIFIER_FINDER.setValue(this, "" + c);
	}

	/**
	 * Parses the externals code for the future session
	 * 
	 * @return null if not found
	 */
	public Character getFutureSessionNumber() {
		String value = FUTURE_SESSION_IDENTIFIER_FINDER.getValue(this);
		if (value == null || value.isEmpty())
			return null;
		Character c = value.charAt(0);
		if (Character.isLetterOrDigit(c))
			return c;
		return null;
	}

	/**
	 * Sets the option exercise type in the externals field
	 * 
	 * @param c
	 *            The exercise type
	 */
	public void setOptionExerciseType(Character c) {
		OPTION_EXERCISE_TYPE_FINDER.setValue(this, "" + c);
	}

	/**
	 * Parses the externals code for the option exercise type
	 * 
	 * @return null if not found
	 */
	public Character getOptionExerciseType() {
		// Unlike the version and session readers, this returns any character, a space included.
		String value = OPTION_EXERCISE_TYPE_FINDER.getValue(this);
		if (value == null || value.isEmpty())
			return null;
		return value.charAt(0);
	}

	/**
	 * Parses the externals code for the option group exercise type
	 * 
	 * @return null if not found
	 */
	public Character getOptionGroupExerciseType() {
		String value = OPTION_GROUP_EXERCISE_TYPE_FINDER.getValue(this);
		if (value == null || value.isEmpty())
			return null;
		return value.charAt(0);
	}

	/**
	 * false writes a space rather than shortening X5, so later positions keep their place.
	 */
	public void setThirdWednesday(boolean onOff) {
		LME_THIRD_WEDNESDAY_FINDER.setValue(this, onOff ? "W" : " ");
	}

	public static enum LegSide {
		BUY_SIDE, SELL_SIDE, UNKNOWN
	};

	public LegSide getBuySell() {
		String buySell = STRATEGY_BUY_SELL_FINDER.getValue(this);
		if (buySell != null && !buySell.isEmpty()) {
			if (buySell.equals("1"))
				return LegSide.BUY_SIDE;
			else if (buySell.equals("2"))
				return LegSide.SELL_SIDE;
			else
				return LegSide.UNKNOWN;
		}
		return LegSide.UNKNOWN;
	}
	
	public boolean isCashSettled() {
		String value = CASH_SETTLED_FINDER.getValue(this);
		if (value == null || value.isEmpty())
			return false;
		return value.charAt(0) == 'C';
	}

	@Override
	public String toString() {
		return "X1=" + getValue("X1") + " : X2=" + getValue("X2") + " : X3=" + getValue("X3") + " : X4=" + getValue("X4") + " : X5="
				+ getValue("X5");
	}

	public int getLegIndex() {
		return legIndex;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof Externals) {
			Externals secondObj = (Externals) obj;
			equal = this.legIndex == secondObj.legIndex &&
				compareStrings(exchangeName, secondObj.exchangeName) &&
				compareStrings(getValue("X1"), secondObj.getValue("X1")) &&
				compareStrings(getValue("X2"), secondObj.getValue("X2")) &&
				compareStrings(getValue("X3"), secondObj.getValue("X3")) &&
				compareStrings(getValue("X4"), secondObj.getValue("X4")) &&
				compareStrings(getValue("X5"), secondObj.getValue("X5"));
		}
		return equal;
	}

	private boolean compareStrings(String firstValue, String secondValue) {
		if (firstValue != null)
			return firstValue.equals(secondValue);
		else
			return firstValue == secondValue;
	}

	public String getExchangeName() {
		return exchangeName;
	}

	public String getRawData(int x) {
		switch (x) {
		case 0:
			return getValue("X1");
		case 1:
			return getValue("X2");
		case 2:
			return getValue("X3");
		case 3:
			return getValue("X4");
		case 4:
			return getValue("X5");
		default:
			return getValue("X1");
		}
	}

	/**
	 * An index outside 0 to 4 is logged and writes nothing.
	 */
	public void setRawData(int index, String external) {
		switch (index) {
		case 0:
			setValue("X1", external);
			break;
		case 1:
			setValue("X2", external);
			break;
		case 2:
			setValue("X3", external);
			break;
		case 3:
			setValue("X4", external);
			break;
		case 4:
			setValue("X5", external);
			break;
		default:
			logger.error("Incorrect external index: " + index + " = " + external);
		}
	}
}
