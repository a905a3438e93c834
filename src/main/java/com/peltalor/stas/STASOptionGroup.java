package com.peltalor.stas;

import org.apache.log4j.Logger;

/**
 * Option group records use code 3689 and reuse all of the contract date accessors.
 */
public class STASOptionGroup extends STASContractDate {
    /**
     * This field hides the parent's legs and is never set here. getExternals still reads the
     * parent's array.
     */
    private Externals[] externals;

    static private Logger logger = Logger.getLogger(STASOptionGroup.class);
    public static MessageHandler<STASOptionGroup> MESSAGE_HANDLER =
            new OptionGroupMessageHandler<STASOptionGroup>("3689", STASOptionGroup.class);

    public STASOptionGroup() {
        super("3689");
    }

    public STASOptionGroup(String message) {
        super(message);
    }


    /**
     * The group destination is made up of exchange/commoditycode/maturity, with the exchange in lower case
     * and the maturity truncated to its first 6 characters.
     * @return
     */
    public String getGroupDestination() {
        // This throws if the group has no legs, because getExternals then returns null. A null
        // maturity is printed as "null". For example, a maturity of "20240315" becomes "202403".
        Externals e = getExternals();
        String maturity = e.getMaturity();
        if (maturity != null && (maturity.length() > 6)) {
            maturity = maturity.substring(0, 6);
        }
        return getExchange().toLowerCase() + "/" +
                e.getCommodityCode() + "/" +
                maturity;
    }

}
