package com.peltalor.api;

import com.peltalor.api.exchange.translator.IMaturityTranslator;

import javax.swing.ListModel;

/**
 * An exchange: its commodities, tradables and order types. Exchanges sort by name.
 */
@SuppressWarnings("rawtypes")
public interface Exchange extends Comparable {

    /**
     * The exchange specific behaviours that the API knows about. Some are known by the ISO market
     * identifier code of their exchange.
     */
    enum ExchangeBehaviour {
        /**
         * Constants without an ISO code can never be returned by getExchangeBehaviour(String).
         */
        NORMAL, BTEC, CME("XCME"), CTP, EUREX("XEUR"), FX, IFX, LME("XLME"), MATBA("XMAB"), OSE("XOSE"),
        PRISM, TDEXPLUS, TGE, TSE("XTKS");

        private final String isoCode;

        private ExchangeBehaviour() {
            this(null);
        }

        private ExchangeBehaviour(String isoCode) {
            this.isoCode = isoCode;
        }

        /**
         * @param isoCode an exchange's ISO market identifier code, in any case
         * @return the behaviour of the exchange with that code, or null when it has no special
         *         behaviour
         */
        public static ExchangeBehaviour getExchangeBehaviour(String isoCode) {
            // A null or unmatched code gives null, never NORMAL, so callers must supply their own
            // default.
            for (ExchangeBehaviour behaviour : values()) {
                // The null check skips constants that have no code, and equalsIgnoreCase returns
                // false for a null argument.
                if (behaviour.isoCode != null && behaviour.isoCode.equalsIgnoreCase(isoCode)) {
                    return behaviour;
                }
            }
            return null;
        }
    }

    String getName();

    String getShortDisplayName();

    String getFullDisplayName();

    String getISOCode();

    ExchangeBehaviour getExchangeBehaviour();

    /**
     * @return false when the exchange's tradables are not grouped into commodities
     */
    boolean usesCommodities();

    ListModel getCommodities();

    Commodity getCommodity(String name);

    ListModel getTradables();

    ListModel getOrderTypes();

    OrderType getOrderType(int orderTypeId);

    OrderType getOrderType(String orderTypeName);

    IMaturityTranslator getMaturityTranslator();
}
