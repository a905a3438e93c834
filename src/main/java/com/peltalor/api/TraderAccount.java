package com.peltalor.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A trader account that orders are placed for and positions are kept in. Accounts are known by
 * their name; the display name is what the user sees.
 */
public abstract class TraderAccount {

    private String name;
    private String displayName;
    private String backOfficeID;
    private boolean tradable;
    private List<String> brokerOrderRoutes;

    /**
     * @param brokerOrderRoutes the broker order routes the account may use; the first entry is
     *                          "", for no route
     */
    protected TraderAccount(String name, String displayName, String backOfficeID, boolean tradable,
            List<String> brokerOrderRoutes) {
        setAttributes(name, displayName, backOfficeID, tradable);
        // Copied, so later changes to the caller's list do not reach the account; null gives an
        // empty list.
        this.brokerOrderRoutes = brokerOrderRoutes == null
                ? new ArrayList<String>()
                : new ArrayList<String>(brokerOrderRoutes);
    }

    /**
     * Replaces the account's attributes, as when an update for the account arrives.
     */
    protected void setAttributes(String name, String displayName, String backOfficeID, boolean tradable) {
        this.name = name;
        this.displayName = displayName;
        this.backOfficeID = backOfficeID;
        this.tradable = tradable;
    }

    public String getName() {
        return name;
    }

    public String getBackOfficeID() {
        return backOfficeID;
    }

    /**
     * @return whether orders may be placed for the account
     */
    public boolean isTradable() {
        return tradable;
    }

    /**
     * @return true when the account has at least one broker order route
     */
    public boolean hasBorkerOrderRoutes() {
        for (String route : brokerOrderRoutes) {
            // Blank entries, such as the leading "" for no route, do not count as routes.
            if (route != null && route.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the broker order routes.
     *
     * @param routes the routes separated by commas, for example "A,B" which gives "", "A" and "B";
     *               null or blank leaves only ""
     */
    protected void setBrokerOrderRoutes(String routes) {
        List<String> result = new ArrayList<String>();
        // The empty route always comes first, standing for no route.
        result.add("");
        if (routes != null && routes.trim().length() > 0) {
            // Entries are not trimmed: "A, B" gives "A" and " B".
            result.addAll(Arrays.asList(routes.split(",")));
        }
        // A new list replaces the old one; the old list is not changed in place.
        this.brokerOrderRoutes = result;
    }

    /**
     * @return the account's position in the given tradable
     */
    public TraderPosition getTraderPosition(Tradable tradable) {
        // Delegates to the tradable; a null tradable throws NullPointerException.
        return tradable.getTraderPosition(this);
    }

    /**
     * @return the loss limit of the account, 0 when it has none
     */
    public abstract int getLossLimit();

    /**
     * Sets the account's loss limit; as getLossLimit reads it, 0 means no limit.
     */
    public abstract void updateLossLimit(int lossLimit);

    /**
     * The display name, as account lists show it.
     */
    @Override
    public String toString() {
        // Falls back to the account name when no display name was given.
        return displayName != null ? displayName : name;
    }
}
