package com.peltalor.api.japi;

import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.stas.StasRatingException;
import com.peltalor.util.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Rating: a margin and adjustment factor, with exceptions per account,
 * contract, commodity or exchange.
 * 
 */
public class JRating implements Disposable {
    private double margin, adjustment;
    private Map<String, JRating> exceptionMap = new HashMap<String, JRating>();
    private String name;

    /**
     * JRating constructor.
     * 
     */
    JRating(StasRatingException data) {
	populateValues(data);
    }

    /**
     * The trader account is not kept and the exception map starts empty.
     */
    JRating(double margin, double adjustment, TraderAccount traderAccount) {
	this.margin = margin;
	this.adjustment = adjustment;
    }

    /**
     * Retrieves an exception for the Tradable for one of the exception keys
     * accountId/contractDate, accountId/commodityKey, accountId/exchangeName,
     * accountId/, contractDate, commodityKey, exchangeName
     * 
     * @param tradable
     *            the tradable to look up
     * @param accountId
     *            the account, null directs to check for a default exception
     * @return an exception if one is set for the Tradable
     */
    JRating getException(Tradable tradable, String accountId) {
	String exch = tradable.getExchange().getName();
	// commodityKey includes the exchange
	String comm = exch + "/" + tradable.getName();
	String cont = tradable.getCode();
	JRating exception = null;
	if (accountId != null) {
	    // Keys are tried from most to least specific: account plus contract, commodity, exchange,
	    // then the account-wide "accountId/" entry; the first hit wins.
	    exception = exceptionMap.get(accountId + "/" + cont);
	    if (exception == null)
		exception = exceptionMap.get(accountId + "/" + comm);
	    if (exception == null)
		exception = exceptionMap.get(accountId + "/" + exch);
	    if (exception == null)
		exception = exceptionMap.get(accountId + "/");
	}
	// Without an account match, or with a null accountId, the same contract, commodity, exchange
	// order is tried on keys with no account prefix.
	if (exception == null) {
	    exception = exceptionMap.get(cont);
	}
	if (exception == null) {
	    exception = exceptionMap.get(comm);
	}
	if (exception == null) {
	    exception = exceptionMap.get(exch);
	}
	return exception;
    }

    /**
     * Add an exception.
     * 
     */
    public void addException(StasRatingException data) {
	// A second exception with the same key replaces the first.
	exceptionMap.put(getExceptionKey(data), new JRating(data));
    }

    /**
     * Remove an exception.
     * 
     */
    public void removeException(StasRatingException data) {
	exceptionMap.remove(getExceptionKey(data));
    }

    /**
     * The key mirrors getException: an optional "account/" prefix, then the contract date key,
     * else commodity key, else exchange name. An account with no other key yields "account/"; no
     * fields at all yields an empty key.
     */
    private String getExceptionKey(StasRatingException data) {
	StringBuilder sb = new StringBuilder();
	if (data.getTraderAccount() != null) {
	    sb.append(data.getTraderAccount()).append("/");
	}
	String key = data.getContractDateKey();
	if (key == null)
	    key = data.getCommodityKey();
	if (key == null)
	    key = data.getExchangeName();
	if (key != null)
	    sb.append(key);
	return sb.toString();
    }

    /**
     * Getter for Margin variable.
     * 
     * @return double
     */
    public double getMargin() {
	return margin;
    }

    /**
     * Getter for Adjustment variable.
     * 
     * @return double
     */
    public double getAdjustment() {
	return adjustment;
    }

    /**
     * Get margin for a specific contract and trader account.
     * 
     * @param jTradable
     *            the contract to margin
     * @param lotsToMargin
     *            lots to margin
     * @param account
     *            TraderAccount to check margin for
     * @return The margin value
     */
    public double getMargin(Tradable jTradable, int lotsToMargin, TraderAccount account) {
	// The account exception supplies the base margin and the adjustment; the account-free
	// exception supplies the margin that the adjustment scales.
	JRating exception = getException(jTradable, account.getName());
	JRating ratingForContract = getException(jTradable, null);
	double exceptionMargin = margin;
	double ratingsMargin = margin;
	double maf = getAdjustment();
	if (exception != null) {
	    exceptionMargin = exception.getMargin();
	    maf = exception.getAdjustment();
	}
	if (ratingForContract != null) {
	    ratingsMargin = ratingForContract.getMargin();
	}
	// Example: exception margin 100, adjustment 50, contract rating margin 200, 3 lots gives 3 *
	// (100 + 0.5 * 200) = 600.
	return lotsToMargin * (exceptionMargin + ((maf / 100) * ratingsMargin));
    }

    /**
     * Populate the rating data.
     * 
     * @param data
     *            Stas rating exception data
     */
    public void populateValues(StasRatingException data) {
	name = data.getRatingName();
	// Names are held in upper case so case does not matter between sources; a null name stays
	// null.
	name = name != null ? name.toUpperCase() : name;
	margin = data.getMargin();
	adjustment = data.getAdjustmentFactor();
    }

    public String getName() {
	return name;
    }

    @Override
    public void dispose() {
	exceptionMap.clear();
    }
}
