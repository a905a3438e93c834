/*
 * Represents a delivery month of one commodity, or one week of it through the subclass. It holds
 * the month's future, standard options, strategies and daily prompts in sorted list models, and
 * pairs puts and calls that share a strike. Instances are interned in a static map keyed by year,
 * month, week and commodity code: create returns the stored object when there is one, get only
 * looks up, and clearMonthMap empties the map. The Externals overload of create turns a maturity
 * string or expiry date into year, month and week before interning. Display names are built lazily
 * and cached.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Future;
import com.peltalor.api.Option;
import com.peltalor.api.TradableComparator;
import com.peltalor.stas.Externals;
import com.peltalor.util.Disposable;
import com.peltalor.util.OrderedListModel;
import com.peltalor.util.PropertyChangeSupportEx;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

public class JDeliveryMonth extends PropertyChangeSupportEx implements DeliveryMonth, Comparable<DeliveryMonth>,
		Disposable {
	/**
	 * Maps month letters to zero-based Calendar month numbers. It is read both ways: the
	 * constructor scans the values to name a month, and create reads a letter-style maturity.
	 */
	private static final Map<Character, Integer> codeToMonthMap = new HashMap<Character, Integer>();
	static {
		codeToMonthMap.put('F', 0);
		codeToMonthMap.put('G', 1);
		codeToMonthMap.put('H', 2);
		codeToMonthMap.put('J', 3);
		codeToMonthMap.put('K', 4);
		codeToMonthMap.put('M', 5);
		codeToMonthMap.put('N', 6);
		codeToMonthMap.put('Q', 7);
		codeToMonthMap.put('U', 8);
		codeToMonthMap.put('V', 9);
		codeToMonthMap.put('X', 10);
		codeToMonthMap.put('Z', 11);
	}
	/**
	 * Shared by all commodities; an entry stays until clearMonthMap, and dispose does not remove
	 * it.
	 */
	private static final Map<String, JDeliveryMonth> monthMap = new HashMap<String, JDeliveryMonth>();
	/**
	 * Fallback short-name pattern; for March 2023 in an English locale, formatting and
	 * upper-casing give "MAR23".
	 */
	private static final DateFormat MM_MYY_FORMAT = new SimpleDateFormat("MMMyy");

	// Class members
	private JCommodity commodity;
	protected int month;
	protected int year;
	/**
	 * -1 means the whole month, and JDeliveryWeek overwrites it with the week number. Because
	 * equals compares it, a month and one of its weeks are different objects.
	 */
	protected int deliveryWeek = -1;
	private JFuture future;
	private final OrderedListModel options;
	private final OrderedListModel strategies;
	private final OrderedListModel dailyPrompts;

	private String fullDisplayName;
	String shortDisplayName;
	private String abreviatedName;
	/**
	 * Keyed by strike; each entry holds at most one put and one call, which is what lets addOption
	 * link partners.
	 */
	private HashMap<Double, StrikePair> strikeMap = new HashMap<Double, StrikePair>();
	private DefaultListModel dailyOptions = new DefaultListModel();
	private DefaultListModel overnightOptions = new DefaultListModel();

	protected JDeliveryMonth(JCommodity commodity, int year, int month) {
		this.commodity = commodity;
		this.year = year;
		this.month = month;
		// Finds the letter for this month; the name is that letter plus the last year digit, e.g.
		// month 2 in 2023 gives "H3".
		for (Character c : codeToMonthMap.keySet()) {
			if (codeToMonthMap.get(c) == month) {
				abreviatedName = "" + c + (year % 10);
				break;
			}
		}
		TradableComparator tc = new TradableComparator();
		options = new OrderedListModel(tc);
		strategies = new OrderedListModel(tc);
		dailyPrompts = new OrderedListModel(tc);
		// Registration with the commodity comes last, so the commodity only ever receives a month
		// whose lists already exist.
		commodity.addDeliveryMonth(this);
	}

	public ExpiryStatus getExpiryStatus() {
		return ExpiryStatus.VALID;
	}

	public void addPrompt(JPrompt jPrompt) {
		dailyPrompts.addElement(jPrompt);
	}

	public void removePrompt(JPrompt jPrompt) {
		dailyPrompts.removeElement(jPrompt);

	}

	public int getDeliveryMonth( ) {
		return month;
	}

	public int getDeliveryYear( ) {
		return year;
	}

	public String getAbreviatedName() {
		return abreviatedName;
	}

	public String toString() {
		return getShortDisplayName( );
	}

	public ListModel getOptions() {
		return options;
	}
	
	/**
	 * Any option type not listed here gets null.
	 */
	public ListModel getOptions( Option.OptionType optionType ) {
		switch (optionType) {
		case DAILY_OPTION:
			return dailyOptions;
		case OVERNIGHT_OPTION:
			return overnightOptions;
		case STANDARD_OPTION:
			return options;
		default:
			return null;
		}
	}

	public void addOption(JOption option) {
		options.addElement(option);
		Double key = option.getStrike();
		StrikePair pair = strikeMap.get(key);
		if (pair == null) {
			pair = new StrikePair();
			strikeMap.put(key, pair);
		}
		// Subtype 1 is stored as the put and any other subtype as the call. Whichever arrives
		// second links itself to the one already stored: a call at strike 100 added after the put
		// at 100 gets that put as its partner. Only the newly added option's setPartner is called.
		if (option.getSubtype() == 1) {
			pair.put = option;
			if (pair.call != null) {
				option.setPartner(pair.call);
			}
		} else {
			pair.call = option;
			if (pair.put != null) {
				option.setPartner(pair.put);
			}
		}
	}

	public void removeOption(JOption option) {
		// Removes the list entry and clears the option's slot in the strike map.
		options.removeElement(option);
		StrikePair pair = strikeMap.get(option.getStrike());
		// The pair stays in strikeMap even when both slots are empty; getOption then returns null
		// for that strike.
		if (pair != null) {
			if (pair.put == option) {
				pair.put = null;
			}
			if (pair.call == option) {
				pair.call = null;
			}
		}
	}

	public ListModel getStrategies() {
		return strategies;
	}

	public void addStrategy(JStrategy strategy) {
		strategies.addElement(strategy);
	}

	public void removeStrategy(JStrategy strategy) {
		strategies.removeElement(strategy);
	}

	public Future getFuture() {
		return future;
	}

	public void setFuture(JFuture future) {
		// The first future wins. Later calls are ignored until removeFuture clears the field with
		// that same instance.
		if (this.future == null) {
			this.future = future;
		}
	}

	public void removeFuture(JFuture future) {
		if (this.future == future) {
			this.future = null;
		}
	}

	public Commodity getCommodity( ) {
		return commodity;
	}

	public void setShortDisplayName(String name) {}

	public void setFullDisplayName(String name) {}

	public String getShortDisplayName( ) {
		JExchange e = commodity.getExchange();
		// While the ref-data manager asks for short months, the letter code is returned and the
		// cached calendar name is bypassed. The flag is checked on every call, so switching it
		// takes effect at once.
		if (e != null && e.getSession().getRefDataManager().isShortMonths()) {
			return getAbreviatedName();
		}
		if (shortDisplayName == null) {
			Calendar cal = Calendar.getInstance();
			// clear() drops the current time fields, so the date built is exactly the first of the
			// month at midnight.
			cal.clear();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			Date putative = cal.getTime();
			ResourceBundle apiBundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
			// An invalid pattern makes the SimpleDateFormat constructor throw
			// IllegalArgumentException. That leaves the name null, so the MMMyy fallback below
			// applies.
			if( apiBundle.containsKey("DeliveryMonthDisplayFormat") ) {
				String dispFormat = apiBundle.getString("DeliveryMonthDisplayFormat");
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(dispFormat);
					shortDisplayName = sdf.format(putative).toUpperCase();
				} catch( IllegalArgumentException ex) {
					// invalid format: fall back to the default below
				}
			}			
			if( shortDisplayName == null) {
				shortDisplayName = MM_MYY_FORMAT.format(putative).toUpperCase();
			}
		}
		return shortDisplayName;
	}
	
	public String getFullDisplayName( ) {
		if (fullDisplayName == null) {
			// Built once; later changes to the short-months setting or to the commodity's name do
			// not reach the cached full name.
			fullDisplayName = commodity.getFullDisplayName() + "/" + getShortDisplayName();
		}
		return fullDisplayName;
	}
	
	JOption getOption(double strikePrice, int putCall) {
		// The lookup boxes the strike and matches it by exact double equality, so it must equal
		// the value the option had when addOption ran.
		StrikePair pair = strikeMap.get(strikePrice);
		if (pair == null) {
			return null;
		}
		if (putCall == 1) {
			return pair.put;
		}
		return pair.call;
	}

	/**
	 * Orders by year, then by month only; delivery week and commodity are not compared.
	 */
	public int compareTo(DeliveryMonth m) {
		int result = year - m.getDeliveryYear();
		if (result == 0) {
			result = month - m.getDeliveryMonth( );
		}
		return result;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof JDeliveryMonth) {
			JDeliveryMonth date = (JDeliveryMonth) obj;
			return deliveryWeek == date.deliveryWeek 
				&& year == date.year 
				&& month == date.month
				&& commodity.getExchange() == date.commodity.getExchange() 
				&& commodity.getCommodityCode().equals(date.commodity.getCommodityCode());
		}
		return false;
	}

	public int hashCode() {
		// Uses only fields that equals also compares, so equal months hash alike; March 2023 gives
		// 2023*12+2 = 24278.
		return year * 12 + month;
	}

	/**
	 * Builds the key exactly as create does, so lookups hit what create stored; the three-argument
	 * overload passes week -1 for a whole month.
	 */
	public static JDeliveryMonth get(JCommodity commodity, int year, int month, int week) {
		StringBuilder sb = new StringBuilder();
		sb.append(year);
		sb.append("/");
		sb.append(month);
		sb.append("/");
		sb.append(week);
		sb.append("/");
		sb.append(commodity.getCode());
		String key = sb.toString();
		return monthMap.get(key);
	}

	public static JDeliveryMonth get(JCommodity commodity, int year, int month) {
		return get(commodity, year, month, -1);
	}

	public static void clearMonthMap() {
		monthMap.clear();
	}

	public static JDeliveryMonth create(JCommodity commodity, int year, int month, int week) {
		StringBuilder sb = new StringBuilder();
		sb.append(year);
		sb.append("/");
		sb.append(month);
		sb.append("/");
		sb.append(week);
		sb.append("/");
		sb.append(commodity.getCode());
		String key = sb.toString();
		JDeliveryMonth result = monthMap.get(key);
		if (result == null) {
			// Only a positive week yields a JDeliveryWeek, so week 0 or -1 produces a plain month.
			if (week > 0) {
				result = new JDeliveryWeek(commodity, year, month, week);
			} else {
				result = new JDeliveryMonth(commodity, year, month);
			}
			monthMap.put(key, result);
		}
		return result;
	}

	public static JDeliveryMonth create(JCommodity commodity, Externals e, Date expiryDate) {
		String maturity = e.getMaturity();
		// without a maturity, derive one from the expiry date
		if( maturity == null ) {
			// The fallback is written as yyyyMM, so it goes down the six-character branch below.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			maturity = sdf.format(expiryDate);
		}
		int len = maturity.length( );
		int month = -1;
		int year = -1;
		int week = -1;

		Calendar now = Calendar.getInstance();
		Calendar firstOfNextMonth = Calendar.getInstance();
		int thisYear = now.get(Calendar.YEAR);
		// Rounds the current year down to its decade, for example 2024 to 2020, as the base for
		// one-digit years.
		int decade = thisYear / 10;
		decade *= 10;

		// Handles a letter followed by a digit. In 2024, "H3" gives month 2 and year 2023. The
		// first of the following month, 1 April 2023, is before now, so the year moves on to 2033.
		if (len > 1 && Character.isDigit(maturity.charAt(1)) && Character.isLetter(maturity.charAt(0))) {
			// A leading letter not in the map leaves month at -1, so the expiry date decides
			// later.
			Integer monthCode = codeToMonthMap.get(maturity.charAt(0));
			if (monthCode != null) {
				// month-code style maturity M1, M2, H3 etc
				month = monthCode;
				year = decade + maturity.charAt(1) - '0';
				firstOfNextMonth.set(Calendar.DAY_OF_MONTH, 1);
				firstOfNextMonth.set(Calendar.YEAR, year);
				firstOfNextMonth.set(Calendar.MONTH, month);
				firstOfNextMonth.add(Calendar.MONTH, 1);
				if (firstOfNextMonth.before(now)) {
					year += 10;
				}
			}
		} else if (len >= 6) {
			// assume standard YYYYMM
			try {
				// "202403" gives year 2024 and month 2 (zero-based); a parse failure resets the
				// month so the expiry fallback runs.
				year = Integer.parseInt(maturity.substring(0, 4));
				month = Integer.parseInt(maturity.substring(4, 6)) - 1;
			} catch (NumberFormatException ex) {
				month = -1;
			}

			// otherwise the month is not worked out yet
		}
		// The week is parsed from the maturity whichever branch matched above.
		week = getWeek(e,  maturity, e.getContractType());

		if (month == -1) {
			// last resort: get the month from the expiry
			Calendar exp = Calendar.getInstance();
			exp.setTime(expiryDate);
			year = exp.get(Calendar.YEAR);
			month = exp.get(Calendar.MONTH);
		}

		if (month == -1 || year == -1) {
			return null;
		}
		return create(commodity, year, month, week);
	}

	public ListModel getDailyPrompts() {
		return dailyPrompts;
	}

	/**
	 * Empties every list and the strike map, and drops the future, the commodity and all
	 * listeners. The instance itself stays in monthMap.
	 */
	public void dispose( ) {
		dailyOptions.clear();
		overnightOptions.clear();
		dailyPrompts.clear();
		future = null;
		options.clear();
		strategies.clear();
		strikeMap.clear();
		commodity = null;
		removeAllPropertyChangeListeners( );
	}

	public static int getWeek( Externals e, String maturity, String contractType ) {
		int len = maturity.length( );
		int week = -1;
		try {
			// Handles the suffix form: the second-last character is W in either case and the last
			// is a digit. "202403W2" gives week 2, and only that single last digit is read.
			if( len > 3 && Character.toUpperCase(maturity.charAt(len - 2)) == 'W' && Character.isDigit(maturity.charAt(len - 1))) {
				week = maturity.charAt(len - 1) - '0';
			}
			else if(contractType.length( ) > 1 && (contractType.equals("Cw") || contractType.equals("Pw")) && len >= 7) {
				week = Integer.parseInt(maturity.substring(6));
			}
		}
		catch( Exception ex ) {
			// unparsable week: keep -1
		}
		return week;
	}
	private static class StrikePair {
		JOption call;
		JOption put;
	}
	
	
}
