/*
 * Loads a table of decimal-place counts, keyed by exchange and commodity, once from the classpath
 * resource divisor.cfg and uses it to insert a decimal point into strike strings that arrive
 * without one. The singleton constructor parses the file line by line through getEntries.
 * getDivisor looks a key up by ISO code first, then by exchange name, and placeDecimalPoint
 * applies the result.
 */
package com.peltalor.api.japi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class OptionsDivisorMgr {

	private static final Logger LOGGER = Logger.getLogger(OptionsDivisorMgr.class);
	private static final String CONFIG_OPTION_FILE = "divisor.cfg";

	/**
	 * Maps "exchange/commodity" to the number of digits after the decimal point; the commodity
	 * part is lower-cased on insert, while the exchange part is stored as written in the file.
	 */
	final HashMap<String, Integer> hOptionDecimal = new HashMap<String, Integer>();
	
	private static OptionsDivisorMgr instance;
    
    public static OptionsDivisorMgr instance()
    {
        // If construction throws IOException the error is logged and null is returned, and the
        // next call tries to load the file again.
        if (instance == null)
        {
        	try {
        		instance = new OptionsDivisorMgr();
        	} catch (IOException ex) {
        		LOGGER.error("Error reading divisor file: ", ex);
        	}
        }
        return instance;
    }
    
	/**
	 * Splits the string into elements using 'separator'
	 * 
	 * @param str
	 *            string to split
	 * @param separator
	 *            to use
	 * @param trim
	 *            if true, trim leading and trailing spaces from each element
	 * @return array of the elements
	 */
	 private static String[] getEntries(String str, char separator, boolean trim) {
		 // Starts at one because n separators yield n + 1 elements: "CME ES 2" has two spaces and
		 // gives three entries, an empty string gives one empty entry, and adjacent separators
		 // give empty elements between them.
		 int separatorCount = 1;
		 int len = str.length();
		 for (int i = len - 1; i >= 0; i--) {
			 if (str.charAt(i) == separator) {
				 separatorCount++;
			 }
		 }
		 String[] entries = new String[separatorCount];
		 separatorCount = 0;
		 for (int i = 0, startPos = 0; i <= len; i++) {
			 // The i == len case flushes the last element, which has no separator after it.
			 if (i == len || str.charAt(i) == separator) {
				 entries[separatorCount++] = trim ? str.substring(startPos, i).trim() : str.substring(startPos, i);
				 startPos = i + 1;
			 }
		 }
		 return entries;
	 }

     private OptionsDivisorMgr() throws IOException {
        try {
     	   //read divisor file
     	   final ClassLoader cl = this.getClass().getClassLoader();
     	   final InputStream in = cl.getResourceAsStream(CONFIG_OPTION_FILE);

     	   final LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
     	   int lineCount = 0;
     	   try {
     		   String line;
     		   while ((line = reader.readLine()) != null) {
     			   line = line.trim();
     			   // Blank lines and lines starting with # are skipped and do not count toward
     			   // lineCount.
     			   if (line.length() <= 0 || line.charAt(0) == '#') {
     				   continue;
     			   }
     			   // Each remaining line needs at least three space-separated fields (exchange,
     			   // commodity and an integer count); fewer fields or a non-integer third field
     			   // throws a runtime exception out of the constructor.
     			   final String[] fields = getEntries(line, ' ', true);
     			   
     			   String exchange = fields[0];
     			   String commodity= fields[1];
     			   Integer decimal = Integer.valueOf(fields[2]);
     			   hOptionDecimal.put(exchange + "/" + commodity.toLowerCase(), decimal);
     			   lineCount++;
     		   }
     	   } finally {
     		   // Closed in finally so the resource stream is released even when a line fails to
     		   // parse.
     		   reader.close();
     	   }
     	   if(lineCount == 0) {
     		   LOGGER.error("empty divisor file");
     	   } else {
     		   lineCount = 0;
     	   }
        } catch (MalformedURLException ex) {
     	   //something went very wrong!
     	   LOGGER.error("error", ex);
        }
     }
     
     String placeDecimalPoint(String strikeWithoutPoint, String exchangeName, String exchangeISOCode, String commodityCode) {
     	int len = strikeWithoutPoint.length();
     	Integer divisor = getDivisor(exchangeName, exchangeISOCode, commodityCode);

		// Example: "12345" with divisor 2 gives "123" + "." + "45" = "123.45"; when the string has
		// no more digits than the divisor, or the divisor is 0, it comes back unchanged.
		if (len > divisor && divisor >= 0) {
			return strikeWithoutPoint.substring(0, len - divisor) + "."
					+ strikeWithoutPoint.substring(len - divisor, len);
		} else {
			return strikeWithoutPoint;
		}
     }
     
     public Integer getDivisor(String exchangeName, String exchangeISOCode, String commodityCode) {
    	Integer divisor = null;
		// The ISO key is tried first with the code upper-cased; a null or empty ISO code skips
		// straight to the name-based key, whose exchange part is lower-cased.
		if (exchangeISOCode != null && exchangeISOCode.length() > 0) {
			divisor = hOptionDecimal.get(exchangeISOCode.toUpperCase() + "/" + commodityCode.toLowerCase());
		}

    	if (divisor == null) {
    		divisor = hOptionDecimal.get(exchangeName.toLowerCase() + "/" + commodityCode.toLowerCase());
    	}
    	// Unknown pairs fall back to 0, which makes placeDecimalPoint return the strike unchanged.
    	if(divisor == null) {
    		divisor = 0;
    	}
		return divisor;
     }
}
