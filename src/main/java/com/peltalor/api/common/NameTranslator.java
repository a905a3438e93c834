package com.peltalor.api.common;

import com.peltalor.api.CommodityDisplay;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * The user's naming choices for reference data: custom short and full display names by code (of a
 * commodity or a contract), whether full names start with the exchange, how commodities are named
 * and whether months are shown in their short form. The choices can be saved to and loaded from
 * preferences.
 */
public class NameTranslator {

    private static final Logger logger = Logger.getLogger(NameTranslator.class);

    private static final String NODE = "nameTranslator";
    private static final String SHORT_NODE = "shortNames";
    private static final String FULL_NODE = "fullNames";
    private static final String SHOW_EXCHANGE_NAMES = "showExchangeNames";
    private static final String COMMODITY_DISPLAY = "commodityDisplay";
    private static final String SHORT_MONTHS = "shortMonths";

    /**
     * Concurrent maps and volatile fields let display code read the choices while another thread
     * changes or loads them.
     */
    private final Map<String, String> shortNames = new ConcurrentHashMap<String, String>();
    private final Map<String, String> fullNames = new ConcurrentHashMap<String, String>();
    private volatile boolean showExchangeNames = true;
    private volatile CommodityDisplay commodityDisplay = CommodityDisplay.NAME;
    private volatile boolean shortMonths = false;

    /**
     * Sets the custom short name for the code; a null or empty name removes it.
     */
    public void addShortTranslation(String code, String name) {
        put(shortNames, code, name);
    }

    /**
     * Sets the custom full name for the code; a null or empty name removes it.
     */
    public void addFullTranslation(String code, String name) {
        put(fullNames, code, name);
    }

    /**
     * @return the custom short name for the code, or null if there is none
     */
    public String getShortName(String code) {
        // ConcurrentHashMap rejects a null key, so a null code is answered here.
        return code == null ? null : shortNames.get(code);
    }

    /**
     * @return the custom full name for the code, or null if there is none
     */
    public String getFullName(String code) {
        return code == null ? null : fullNames.get(code);
    }

    public void showExchangeNames(boolean show) {
        showExchangeNames = show;
    }

    /**
     * @return true if full display names start with the exchange name (the default)
     */
    public boolean exchangeNamesShown() {
        return showExchangeNames;
    }

    public CommodityDisplay getCommodityDisplay() {
        return commodityDisplay;
    }

    /**
     * A null display is taken as {@link CommodityDisplay#NAME}.
     */
    public void setCommodityDisplay(CommodityDisplay commodityDisplay) {
        // Together with loadState this keeps the display non-null.
        this.commodityDisplay = commodityDisplay == null ? CommodityDisplay.NAME : commodityDisplay;
    }

    public boolean getShortMonths() {
        return shortMonths;
    }

    public void setShortMonths(boolean shortMonths) {
        this.shortMonths = shortMonths;
    }

    /**
     * Replaces the choices with those saved under the node by {@link #saveState(Preferences)}.
     * Settings not saved there keep their defaults.
     */
    public void loadState(Preferences node) {
        Preferences p = node.node(NODE);
        // Defaults match the field initialisers, so a node saved without a setting restores its
        // default.
        showExchangeNames = p.getBoolean(SHOW_EXCHANGE_NAMES, true);
        try {
            // A saved value that names no constant falls back to NAME instead of failing the load.
            commodityDisplay = CommodityDisplay.valueOf(p.get(COMMODITY_DISPLAY, CommodityDisplay.NAME.name()));
        } catch (IllegalArgumentException e) {
            commodityDisplay = CommodityDisplay.NAME;
        }
        shortMonths = p.getBoolean(SHORT_MONTHS, false);
        try {
            // If reading the short names fails, the full names are not read and keep their current
            // entries.
            load(p.node(SHORT_NODE), shortNames);
            load(p.node(FULL_NODE), fullNames);
        } catch (BackingStoreException e) {
            logger.error("Could not load the display names", e);
        }
    }

    /**
     * Saves the choices under the node, replacing any saved before.
     */
    public void saveState(Preferences node) {
        Preferences p = node.node(NODE);
        p.putBoolean(SHOW_EXCHANGE_NAMES, showExchangeNames);
        // Never null here: the initialiser, the setter and loadState all give NAME in place of
        // null.
        p.put(COMMODITY_DISPLAY, commodityDisplay.name());
        p.putBoolean(SHORT_MONTHS, shortMonths);
        try {
            save(p.node(SHORT_NODE), shortNames);
            save(p.node(FULL_NODE), fullNames);
            // Flushed once, after all three nodes are written; a failure in the short names skips
            // the full names and the flush.
            p.flush();
        } catch (BackingStoreException e) {
            logger.error("Could not save the display names", e);
        }
    }

    private static void put(Map<String, String> map, String code, String name) {
        // ConcurrentHashMap rejects a null key, so a null code is ignored.
        if (code == null) {
            return;
        }
        if (name == null || name.isEmpty()) {
            map.remove(code);
        } else {
            map.put(code, name);
        }
    }

    private static void load(Preferences p, Map<String, String> map) throws BackingStoreException {
        // Cleared first, so codes deleted from the store disappear; if the keys cannot be read,
        // the map stays empty.
        map.clear();
        for (String code : p.keys()) {
            String name = p.get(code, null);
            // A key removed between listing and reading gives null and is skipped.
            if (name != null) {
                map.put(code, name);
            }
        }
    }

    private static void save(Preferences p, Map<String, String> map) throws BackingStoreException {
        // Cleared first, so names removed since the last save do not linger in the store.
        p.clear();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Preferences refuse longer keys and values, so such names are not saved.
            if (e.getKey().length() <= Preferences.MAX_KEY_LENGTH
                    && e.getValue().length() <= Preferences.MAX_VALUE_LENGTH) {
                p.put(e.getKey(), e.getValue());
            }
        }
    }
}
