package com.peltalor.api;

/**
 * An option contract. {@link Tradable#getSubtype()} of an option is 0 for a call and 1 for a put.
 */
public interface Option extends Contract {

    /**
     * The kinds of option.
     */
    enum OptionType {
        STANDARD_OPTION, DAILY_OPTION, OVERNIGHT_OPTION
    }

    /**
     * Call or put, with the subtype value each one has.
     */
    enum OptionSubType {
        /**
         * The value matches Tradable.getSubtype() for an option. The code is the letter used in
         * option names and keys.
         */
        CALL(0, "C"), PUT(1, "P");

        private final int optionValue;
        private final String code;

        private OptionSubType(int optionValue, String code) {
            this.optionValue = optionValue;
            this.code = code;
        }

        /**
         * @return the option subtype value, 0 for a call and 1 for a put
         */
        public int getOptionValue() {
            return optionValue;
        }

        /**
         * @return the contract type code, "C" or "P"
         */
        public String getCode() {
            return code;
        }
    }

    /**
     * Describes one option of an option group message: its side, strike, version and exercise
     * type. An option group message gives a range of strikes for one group; each strike makes a
     * call and a put, named after the group with {@link #getOptionName(String)}. The default
     * message describes no option and leaves names unchanged.
     */
    class OptionGroupMessage {
        public final OptionSubType subType;
        public final String strike;
        public final String version;
        public final Character exerciseType;

        /**
         * A message for a contract that is not part of an option group.
         */
        public OptionGroupMessage() {
            // A null side and strike make getOptionName and getKey return their argument
            // unchanged. The version is empty rather than null.
            this(null, null, "", null);
        }

        public OptionGroupMessage(OptionSubType subType, String strike, String version, Character exerciseType) {
            this.subType = subType;
            this.strike = strike;
            // A null version becomes empty, so a name never ends in "null".
            this.version = version == null ? "" : version;
            this.exerciseType = exerciseType;
        }

        /**
         * Gives the name of this option within the group name, for example "Mar24" with strike
         * "0100" and a call gives "Mar24 0100C". Without a strike the name is returned unchanged.
         */
        public String getOptionName(String groupName) {
            // Both a side and a strike are needed. If either is missing, the group name stands as
            // the option name.
            if (subType == null || strike == null) {
                return groupName;
            }
            // The version follows the side code: "Mar24" with strike "0100", a put and version "1"
            // gives "Mar24 0100P1".
            return groupName + " " + strike + subType.getCode() + version;
        }

        /**
         * Gives the externals key of this option from the group destination
         * "exchange/commoditycode/maturity", for example "liffe/FTSE/202403/C/0100".
         */
        public String getKey(String groupDestination) {
            if (subType == null || strike == null) {
                return groupDestination;
            }
            // The version is not part of the key, so two versions of one strike and side give the
            // same key.
            return groupDestination + "/" + subType.getCode() + "/" + strike;
        }
    }

    /**
     * @return the strike as a price of this option
     */
    Price getStrikePrice();

    /**
     * @return the strike as it was received
     */
    String getStrikeAsString();

    /**
     * @return the tradable this option is written on, or null when none was found
     */
    Underlying getUnderlying();

    /**
     * @param price the option price
     * @return the premium paid for the given lots; only a buy pays a premium
     */
    double getOptionPremium(double price, int lots, BuySell buySell);
}
