package com.peltalor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Figures out the delivery month date based upon the maturity month and year.
 * There is a bit of inference.  Month numbers are 0 based, as in Calendar.
 *
 */
public class DeliveryMonthUtil {

    /**
     * Futures month letters mapped to 0-based Calendar month numbers.
     */
    public final static Map<Character, Integer> codeToMonthMap = new HashMap<Character, Integer>();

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
     * @param maturityMonthYear String value of the maturity month and year.
     * This may be in U9 format (optionally followed by a week such as U9W2)
     * or yyyyMM format.
     * @param tradeDate Date representing the last trade date of the position.
     * Its year and month are used when the maturity month and year is missing
     * or cannot be parsed.
     * @return Date representing the delivery date.
     */
    public static Date createDeliveryMonthDate(String maturityMonthYear, Date tradeDate) {

        // Holds at most the first six characters; unused slots stay '\0', which is neither a digit
        // nor a letter.
        char chars[] = new char[6];

        //Default to the trade date's year and month.
        if (maturityMonthYear == null || maturityMonthYear.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            maturityMonthYear = sdf.format(tradeDate);
        }

        int len = maturityMonthYear.length();
        maturityMonthYear.getChars(0, Math.min(6, len), chars, 0);

        int month = -1;
        int year = -1;
        int week = -1;

        Calendar c = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();

        int curFullYear = c.get(Calendar.YEAR);
        // Truncates the current year to its decade, e.g. 2027 becomes 2020, so a one-digit year
        // code is added to the start of the decade.
        int curYear = curFullYear / 10;
        curYear *= 10;

        // A letter followed by a digit selects the month-code form; anything else falls through to
        // yyyyMM parsing.
        if (Character.isDigit(chars[1]) && Character.isLetter(chars[0])) {

            //Check for week.
            if (len > 3 && Character.toUpperCase(chars[2]) == 'W' && Character.isDigit(chars[3])) {
                //The relevant week value is the next character.
                week = chars[3] - '0'; //because chars[3] is a digit, this arithmetic will work.
            }

            // Only upper-case codes are in the map, so a lower-case letter leaves month at -1 and
            // the trade date is used.
            Integer mappedMonth = codeToMonthMap.get(chars[0]);
            if (mappedMonth != null) {
                month = mappedMonth.intValue();
                // With a current decade of 2020, the code "Z5" gives month 11 and year 2025.
                year = curYear + chars[1] - '0'; //because chars[1] is a digit, this arithmetic will work.

                //Counting on Calendar object to roll over years properly.
                temp.set(Calendar.DAY_OF_MONTH, 1);
                temp.set(Calendar.YEAR, year);
                temp.set(Calendar.MONTH, month);
                // Moving one month past the maturity month keeps a contract maturing in the
                // current month in this decade; only months already finished roll forward.
                temp.add(Calendar.MONTH, 1);
                // Example: if it is now March 2027, "H5" (March 2025) lies in the past, so the
                // year becomes 2035.
                if (temp.before(c)) {
                    //Roll to the next decade.
                    year += 10;
                }
            }
        } else {
            //Other expects six characters that look like 201410.
            if (len >= 6) {
                try {
                    year = Integer.parseInt(maturityMonthYear.substring(0, 4));
                    // "201410" gives year 2014 and month 9, October in Calendar's 0-based
                    // numbering.
                    month = Integer.parseInt(maturityMonthYear.substring(4, 6)) - 1;
                } catch (NumberFormatException ex) {
                    // A partly parsed year is left set, but month -1 sends the result to the trade
                    // date below.
                    month = -1;
                }
            }
        }

        // The day and time fields keep the values from the moment of the call, with the day limited
        // to the month's length; only year, month and optionally week are overwritten.
        Calendar cExpiry = Calendar.getInstance();
        if (month == -1) {
            // A null trade date fails here when nothing could be parsed.
            cExpiry.setTime(tradeDate);
            year = cExpiry.get(Calendar.YEAR);
            month = cExpiry.get(Calendar.MONTH);
        } else {
            setYearAndMonth(cExpiry, year, month);
            if (week != -1) {
                cExpiry.set(Calendar.WEEK_OF_MONTH, week);
            }
        }

        if (month != -1 && year != -1) {
            return cExpiry.getTime();
        } else {
            return null;
        }
    }

    /**
     * Retrieves the date three months after the given date. Dates in the
     * last quarter of the year move to March of the following year.
     *
     * @param date Date representing the month/year whose next quarterly month
     * is retrieved.
     * @return Date representing the next quarterly month; the rest of the
     * date is kept from the date passed in, with the day limited to the
     * month's length.
     */
    public static Date getNextQuarterlyMonthDate(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        // Months 0-8 move ahead three months; for example, February becomes May.
        int quarter = (month / 3) + 1;
        if (quarter < 4) {
            month += 3;
        } else {
            // Any month from October to December maps to March of the next year.
            month = 2;
            ++year;
        }

        setYearAndMonth(cal, year, month);

        return cal.getTime();
    }

    /**
     * Sets the year and month and keeps the day, limited to the new month's length, so the date
     * does not run over into the next month.
     */
    private static void setYearAndMonth(Calendar cal, int year, int month) {
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Returns the letter code for a 0-based month, or null if the number is outside 0-11.
     */
    public static Character getShortMonthCode(int monthNumber) {

        Character returnCode = null;

        Set<Character> codeSet = codeToMonthMap.keySet();
        for (Character code : codeSet) {
            Integer month = codeToMonthMap.get(code);
            if (month.intValue() == monthNumber) {
                returnCode = code;
                break;
            }
        }

        return returnCode;
    }

}
