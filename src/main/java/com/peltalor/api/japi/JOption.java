/*
 * Represents one listed call or put option, built either from a single contract-date record or
 * from one strike of an option-group message. Construction records the raw strike, the call/put
 * subtype, the option type, the exercise type and the version, and then registers the option with
 * its commodity and delivery month. Linking later finds the underlying future by scanning delivery
 * months from the option's own month forward. The nested updater expands each option-group strike
 * range into a call and a put per strike, creating new options or repopulating ones already known.
 * The strike price is parsed lazily from the raw string and cached as a number.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.Commodity;
import com.peltalor.api.DeliveryMonth;
import com.peltalor.api.DeliveryWeek;
import com.peltalor.api.Exchange;
import com.peltalor.api.Option;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.Underlying;
import com.peltalor.api.common.prices.AbstractPriceFormat;
import com.peltalor.api.common.prices.DecimalPriceFormat;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.STASOptionGroup;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.SubMessage;
import com.peltalor.util.SystemPropertyReader;
import com.peltalor.util.Validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class JOption extends JTradable implements Option {
    private static final Logger LOGGER = Logger.getLogger(JOption.class);
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.peltalor.api.common.api_common_resources");

    /**
     * 0 means call and 1 means put; getCallOption, getPutOption, getTypeDescription and the
     * display name all depend on exactly these two values.
     */
    private final byte subType;

    private Underlying underlying;
    private Option partner;

    /**
     * Kept exactly as received, possibly containing a '.', so it can be shown unchanged and
     * reparsed with the exchange divisor whenever a Price is requested.
     */
    private final String rawStrikeString;

    /**
     * A negative value means the strike has not been parsed yet; getStrike uses this as its
     * trigger to parse.
     */
    private double strikePrice = -1D;
    /**
     * Only the contract-date constructor changes this value, so options built from group messages
     * stay STANDARD_OPTION.
     */
    private Option.OptionType optionType = Option.OptionType.STANDARD_OPTION;

    /**
     * The exercise type is compared with these codes to choose an American or European suffix in
     * the display name; any other value adds no suffix.
     */
    private static final Character EXTERNALS_AMERICAN_CODE = 'A';
    private static final Character EXTERNALS_EUROPEAN_CODE = 'E';
    private final Character exerciseType;
    /**
     * Stays null when a group message carries an empty version string, and a null version is
     * omitted from the display name.
     */
    private Character versionNum;

    private JOption(JExchange exchange, JCommodity commodity, STASContractDate contract) {
        super(exchange, commodity, contract);
        // The strike is checked first, before any field is read and before the option is
        // registered.
        validateArguments(contract);
        rawStrikeString = contract.getExternals().getStrike();
        final String contractType = contract.getExternals().getContractType();

        // Any contract type that does not start with "C", puts included, gives subtype 1.
        if (contractType.startsWith("C")){
        	subType = 0;
        }else{
        	subType = 1;
        }
        
        // Only these exact codes change the option type; for example "Po" gives subtype 1 and
        // OVERNIGHT_OPTION, while "P" keeps STANDARD_OPTION.
        switch(contractType){
        case "Cd":
        case "Pd": optionType = Option.OptionType.DAILY_OPTION; break;
        case "Co":
        case "Po": optionType = Option.OptionType.OVERNIGHT_OPTION; break;
        }

        exerciseType = contract.getExternals().getOptionExerciseType();
        versionNum = contract.getExternals().getOptionVersionNumber();

        // Registration comes last, so the commodity and month only ever receive a fully populated
        // option.
        register();
    }

    private JOption(JExchange exchange, JCommodity commodity, STASOptionGroup optionGroup, OptionGroupMessage groupMessage) {
        super(exchange, commodity, optionGroup, groupMessage);
        rawStrikeString = groupMessage.strike;
        subType = (byte) groupMessage.subType.getOptionValue();
        // Only the first character of the version is kept; for example "B2" becomes 'B'.
        if(groupMessage.version.length() > 0) {
            versionNum = groupMessage.version.charAt(0);
        }
        exerciseType = groupMessage.exerciseType;
        register();
    }

    private void validateArguments(STASContractDate contract) {
        Externals externals = contract.getExternals();
        Validator.checkNotNull(externals.getStrike(), "Strike missing");
    }

    /**
     * Looks the option up by name. If no option is found, it creates one, adds it to the reference
     * data and the external-contract map, and attaches the expiry listener; otherwise it
     * repopulates the existing option. Any exception is logged and counted as a discarded
     * tradable, and the method returns whatever was assigned before the failure, which may be
     * null.
     */
    private static Tradable createContract(STASOptionGroup object, JSession session, OptionGroupMessage groupMessage) {
        JTradable tradable = null;
        try {
            JExchange ex = (JExchange) session.getRefDataManager().getExchange(object.getExchange());
            JCommodity comm = ex.getCommodity(object.getCommodityName());
            tradable = (JTradable) session.getRefDataManager().getTradableFromCode(groupMessage.getOptionName(object.getDestination()));
            if(tradable == null) {
                tradable = JOption.create(ex, comm, object, groupMessage);
                // Linking looks up underlying futures, so it is done here only once the session
                // reports that the download is complete.
                if(session.isDownloadComplete()) {
                    tradable.link();
                }
                session.getRefDataManager().addTradable(tradable);
                getExtContractMap().put(groupMessage.getKey(object.getGroupDestination()), tradable);
                tradable.addPropertyChangeListener("ExpiryStatus", JTradable.getExpListener(session));
            } else {
                tradable.populate(object, groupMessage);
            }
        } catch (Exception e) {
            LOGGER.warn("Error creating " + object.getDestination() +" : " + e.getLocalizedMessage());
            session.notifyTradableDiscarded();
        }
        return tradable;
    }

    @Override
    protected void register() {
        super.register();
        // Adds the option to the option lists of its commodity and delivery month; deregister
        // removes it from the same two lists.
        saraCommodity.addOption(this);
        month.addOption(this);

    }

    @Override
    protected void deregister() {
        super.deregister();
        saraCommodity.removeOption(this);
        month.removeOption(this);
    }

    public Character getExerciseType() {
        return this.exerciseType;
    }
    
    public Character getVersionNumber() {
        return this.versionNum;
    }

    public Type getType() {
        return Type.OPTION;
    }

    @Override
    public int getSubtype() {
        return subType;
    }

    /**
     * Subtype 0 gives the "Call" label and every other value gives "Put".
     */
    public String getTypeDescription() {
        if(getSubtype() == 0) {
            return BUNDLE.getString("Call");
        } else {
            return BUNDLE.getString("Put");
        }
    }

    public boolean isCompound() {
        return false;
    }

    public int getSubObjectCount() {
        return 0;
    }

    @Override
    public ArrayList<Tradable> getSubObjects() {
        return null;
    }

    @Override
    public Underlying getUnderlying() {
        return underlying;
    }

    /**
     * FUTURE is reported when no underlying has been linked.
     */
    public Type getUnderlyingType() {
        if(underlying != null) {
            return underlying.getType();
        }
        return Type.FUTURE;
    }

    public Option getPartner() throws IOException {
        return partner;
    }

    /**
     * Returns the partner for a put, and that partner is null until setPartner has been called.
     */
    public Option getCallOption() throws IOException {
        if (getSubtype() == 0)
            return this;
        else
            return partner;
    }

    public Option getPutOption() throws IOException {
        if (getSubtype() == 1)
            return this;
        else
            return partner;
    }

    /**
     * A premium is computed only for buys with a nonzero price and a nonzero exchange rate;
     * otherwise the result is 0. For example, 2 lots × one point 10 × price 5 / rate 1 = 100.
     */
    public double getOptionPremium(double price, int lots, BuySell buySell) {
        double optionPremium = 0.0;
        double currencyExchangerate = getCommodity().getExchangeRate();

        if (currencyExchangerate != 0 && buySell == BuySell.BUY && price != 0.0) {
            optionPremium = (lots * getOnePoint() * price) / currencyExchangerate;
        }
        return optionPremium;
    }

    public Price getStrikePrice() {
        return constructStrikePrice(false);
    }
                 
    public Price getDecimalStrikePrice() {
        return constructStrikePrice(true);
    }
     
    /**
     * The first call parses the strike as a side effect. After a parse failure the cached value
     * comes from the price of "0", so later calls do not parse again.
     */
    public double getStrike() {
        if(strikePrice<0){
            constructStrikePrice(false);
        }
        return strikePrice;
    }

    public String getStrikeAsString() {
        return getRawStrikeString();
    }

    String getRawStrikeString() {
        return rawStrikeString;
    }

    /**
     * Always throws, and so does getWingVolatility.
     */
    public double getBaseVolatility(){
        throw new IllegalArgumentException("Options functionality not yet implemented");
    }

    public double getWingVolatility() {
        throw new IllegalArgumentException("Options functionality not yet implemented");
    }

    public OptionType getOptionType() {
        return optionType;
    }

    /**
     * Sets the link in both directions, so each option's getPartner returns the other.
     */
    void setPartner(JOption partner) {
        this.partner = partner;
        partner.partner = this;
    }

    void changeDeliveryMonth(JDeliveryMonth dm) {
        this.month = dm;
    }

    @Override
    protected void link() {
        // Re-linking is skipped. finishLinking sits in a finally block so the linking state is
        // closed even if the lookup throws.
        if(isLinked()) {
            return;
        }
        startLinking();
        try {
            findUnderlying();
        } finally {
            finishLinking();
        }
    }

    private void findUnderlying() {

        final int year = month.getDeliveryYear();
        final int monthIndex = month.getDeliveryMonth();
        List<Commodity> commodities = getCommodity().getUnderlyingCommodities();

        // Without an underlying-commodity list, the underlying keeps its previous value and
        // nothing is logged.
        if(commodities != null) {
            this.underlying = findNextAvailableUnderlying(commodities, year, monthIndex);
            if(this.underlying == null) {
                LOGGER.info("Could not find underlying for " + getFullDisplayName());
            }
        }
    }

    /**
     * Tries every underlying commodity for one month index before moving to the next, from the
     * option's month up to index 11 of the same year, and the first future found wins. For
     * example, an option in month 3 with futures only in month 5 gets the month-5 future. Later
     * years are not searched, so the result can be null.
     */
    private Underlying findNextAvailableUnderlying(List<Commodity> commodities, int year, int monthIndex) {
        for(int j = monthIndex; j < 12; j++) {
            for (Commodity commodity : commodities) {
                DeliveryMonth dm = JDeliveryMonth.get((JCommodity)commodity, year, j);
                if (dm != null) {
                    Underlying future = dm.getFuture();
                    if (future != null) {
                        return future;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void dispose() {
        super.dispose();
        underlying = null;
    }

    /**
     * Also stores the parsed value in strikePrice.
     */
    private Price constructStrikePrice(boolean asDecimal) {
        if (rawStrikeString == null){
            return null;
        }
        String strikeString;
        int index = rawStrikeString.indexOf('.');
        // The divisor places the decimal point in the integer part, and any digits after the '.'
        // are appended unchanged; for example "125.5" becomes placeDecimalPoint("125") followed by
        // "5".
        if(index >= 0) {
            strikeString = OptionsDivisorMgr.instance().placeDecimalPoint(rawStrikeString.substring(0, index), exchange.getName(), exchange.getISOCode(), saraCommodity.getCommodityCode())
                + rawStrikeString.substring(index+1);

        } else {
            strikeString = OptionsDivisorMgr.instance().placeDecimalPoint(rawStrikeString, exchange.getName(), exchange.getISOCode(), saraCommodity.getCommodityCode());
        }
        AbstractPriceFormat priceFormat = (AbstractPriceFormat) getPriceFormat();
        // A decimal price is requested from a non-decimal format, so a decimal format with 10^n
        // ticks per point is built; for example 2 decimals gives 100.
        if(asDecimal && !(priceFormat instanceof DecimalPriceFormat)) {
            int numDec = AbstractPriceFormat.getNumberOfDecimals(priceFormat.getTicksPerPoint());
            int tpp = (int)Math.pow(10, numDec);
            priceFormat = (AbstractPriceFormat) DecimalPriceFormat.getInstance(tpp,priceFormat.getTickSize());
        }
        Price price;
        try {
            price = priceFormat.getAPIPrice(strikeString);
            strikePrice = price.getPrice();
        } catch (NumberFormatException e) {
            LOGGER.error("Error reading strike price " + strikeString +" for tradable " + getFullDisplayName());
            // A bad strike is logged and replaced by a price of "0", so callers still get a
            // non-null Price.
            price = priceFormat.getAPIPrice("0");
            strikePrice = price.getPrice();
        }
        return price;
    }


    static JOption create(JExchange exchange, JCommodity commodity, STASContractDate date) {
        return new JOption(exchange, commodity, date);
    }

    static JOption create(JExchange exchange, JCommodity commodity, STASOptionGroup optionGroup, OptionGroupMessage groupMessage) {
        return new JOption(exchange, commodity, optionGroup, groupMessage);
    }

    public static void registerUpdaters(JSession session) {
        session.registerUpdater(new OptionGroupUpdater(session));
    }

    private static class OptionGroupUpdater implements StasObjectListener<STASOptionGroup>, JAPIUpdater {
        private final JSession session;

        private OptionGroupUpdater(JSession session) {
            this.session = session;
        }

        @Override
        public void newObject(STASOptionGroup optionGroup, StasConnection connection) {
            // Groups from any other connection are ignored unless the JNLP property
            // ACCEPT_CONTRACTS_FROM_ANY_CONNECTION is set.
            if (   connection != getConnection()
               && SystemPropertyReader.getJNLPProperty("ACCEPT_CONTRACTS_FROM_ANY_CONNECTION") == null){
                return;
            }
            Externals externals = optionGroup.getExternals();
            Character exerciseType = externals.getOptionGroupExerciseType();
            List<SubMessage> subMessages = optionGroup.getStasMessage().getSubMessages();
            // Retrieve the exchange and commodity code once
            Exchange exchange = session.getRefDataManager().getExchange(optionGroup.getExchange());
            String commodityCode = optionGroup.getCommodityCode();

            // Sub-message 0 is skipped. Each later sub-message has its own try block, so one bad
            // range is logged and the remaining ranges are still processed.
            for(int i = 1; i < subMessages.size(); i++) {
                try {
                    SubMessage subMessage = subMessages.get(i);
                    StasMessage stasMessage = subMessage.getMessage();
                    BigDecimal lowestStrikeValue = new BigDecimal(stasMessage.getValue("LOW"));
                    BigDecimal highestStrikeValue = new BigDecimal(stasMessage.getValue("HIGH"));
                    BigDecimal incValue = new BigDecimal(stasMessage.getValue("INC"));
                    // A zero increment is replaced by 1, so the loop advances; for example LOW
                    // 100, HIGH 102, INC 0 gives strikes 100, 101 and 102.
                    if(incValue.compareTo(new BigDecimal(0)) == 0) {
                        incValue = new BigDecimal(1);
                    }
                    String version = stasMessage.getValue("X5");
                    BigDecimal strike = lowestStrikeValue;
                    // HIGH is inclusive; for example LOW 100, HIGH 110, INC 5 gives 100, 105 and
                    // 110, each as both a call and a put.
                    for(; strike.compareTo(highestStrikeValue) <=0; strike = strike.add(incValue)) {
                        // Need to prepend the strike with zeros to match the divisor for the exchange/commodity.
                        String strStrike = getStrike(exchange, commodityCode, strike);
                        JOption.createContract(optionGroup, session, new OptionGroupMessage(OptionSubType.CALL, strStrike, version, exerciseType));
                        JOption.createContract(optionGroup, session, new OptionGroupMessage(OptionSubType.PUT,  strStrike, version, exerciseType));
                    }

                } catch(Exception e) {
                    LOGGER.error("Error Processing Option Group Message ", e);
                }
            }
        }

        /**
         * The divisor is incremented in a finally block even when getDivisor throws, although the
         * exception still propagates. The strike is then left-padded with zeros to divisor+1
         * characters; for example, divisor 2 and strike "5" give "005", while "1250" is returned
         * unchanged.
         */
        protected String getStrike(Exchange exchange, String commodityCode, BigDecimal strike) {
            int divisor = 0;
            try {
                divisor = OptionsDivisorMgr.instance().getDivisor(exchange.getName(), exchange.getISOCode(), commodityCode);
            } finally {
                // The Divisor is the number of digit decimals to shift, so it doesn't count as a character, but we need it to when zero prepending
                divisor++;
            }
            String strStrike = strike.toString();
            if(strStrike.length() < divisor) {
                StringBuilder sb = new StringBuilder();
                for(int len = strStrike.length(); len < divisor; len++) {
                    sb.append("0");
                }
                strStrike = sb.toString() + strStrike;
            }
            return strStrike;

        }

        public StasConnection getConnection() {
            return session.getConnection();
        }

        public void start() {
            // Adds this updater to the shared STASOptionGroup handler; stop does not remove it.
            STASOptionGroup.MESSAGE_HANDLER.addListener(this);
        }

        public void stop() {}
    }
    @Override
    protected String getContractTypeSpecificName() {
        StringBuilder sb = new StringBuilder();
        // Builds month, raw strike, the put/call code, then a daily, overnight or weekly code, the
        // exercise suffix and the version. The weekly code appears only when the option is neither
        // daily nor overnight. Without a delivery month, the contract date is used instead.
        if(getDeliveryMonth() != null) {
            sb.append(getDeliveryMonth().getShortDisplayName());
            sb.append(" ");
            sb.append(getRawStrikeString());
            sb.append(" ");
            sb.append(BUNDLE.getString(getSubtype() ==1 ? "PUT_SHORT_CODE":"CALL_SHORT_CODE"));
            if (getOptionType() == OptionType.DAILY_OPTION){
                sb.append(BUNDLE.getString("DAILY_OPTION_CODE"));
            }else if (getOptionType() == OptionType.OVERNIGHT_OPTION){
                sb.append(BUNDLE.getString("OVERNIGHT_OPTION_CODE"));
            }else if (month instanceof DeliveryWeek){
                sb.append(BUNDLE.getString("WEEKLY_OPTION_CODE"));
                sb.append(" ");
                sb.append(((DeliveryWeek)month).getDeliveryWeek());
            }
            if (EXTERNALS_AMERICAN_CODE.equals(exerciseType)){
            	sb.append(' ');
                sb.append(BUNDLE.getString("AMERICAN_OPTION_CODE"));
            }else if (EXTERNALS_EUROPEAN_CODE.equals(exerciseType)){
            	sb.append(' ');
                sb.append(BUNDLE.getString("EUROPEAN_OPTION_CODE"));
            }
            if(versionNum != null) {
                sb.append(' ');
                sb.append(versionNum);
            }

            return sb.toString();
        }else{
            return getDate();
        }
    }

    @Override
    public void removeExpired() {
        super.removeExpired();
        // Deregistration is posted to the Swing event thread, so the option leaves its commodity
        // and month lists after the current call returns.
        SwingUtilities.invokeLater(new Runnable() { public void run() { deregister(); } });
    }
}
