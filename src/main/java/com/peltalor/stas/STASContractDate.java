/*
 * Contract date message whose scalar fields (exchange, commodity, contract date, tick data, link
 * fields) are read and written as keyed values on the base object, while its legs are kept in an
 * Externals array. Legs arrive by three paths: setValues builds one per sub-message of an incoming
 * message, setRawLegs parses a delimited string, and setExternals takes a list and also rebuilds
 * the sub-objects. Derived values such as getContractType and getCommodityCode look only at the
 * first leg. getId turns exchange, commodity name and contract date into a value key.
 */
package com.peltalor.stas;

import com.peltalor.util.GUID;
import com.peltalor.util.dingo.dingo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * A contract date in the STAS Database. This object is used to transport the external data / contract
 * definitions around the system. It can contain several "legs" - external references which are summed
 * together to return one value.
 *
 */
public class STASContractDate extends AbstractStasObject {
    /**
     * Legs in message order; index 0 drives getContractType, getExternals and getCommodityCode.
     * Stays null until one of setValues, setLegs, setRawLegs or setExternals runs.
     */
    private Externals[] externals;
    static private Logger logger = Logger.getLogger(STASContractDate.class);
    /**
     * Handlers for codes 3658, 3659 and 3660 all build this same class; the no-argument
     * constructor uses 3658.
     */
    public static MessageHandler<STASContractDate> MESSAGE_HANDLER =
            new ContractDateMessageHandler<STASContractDate>("3658", STASContractDate.class);

    public static MessageHandler<STASContractDate> MESSAGE_HANDLER_UPD =
            new ContractDateMessageHandler<STASContractDate>("3659", STASContractDate.class);

    public static MessageHandler<STASContractDate> MESSAGE_HANDLER_DEL =
            new ContractDateMessageHandler<STASContractDate>("3660", STASContractDate.class);

    public STASContractDate() {
        super("3658");
    }

    /**
     * Lets the message code be chosen, for example one of the handler codes, instead of the
     * default 3658.
     */
    public STASContractDate(String message) {
        super(message);
    }

    public enum ContractType {FUTURE, OPTION, STRATEGY, CASH, SETTLEMENT, MINUTE_MARKET, PROMPT, CFD};

    /**
     * Contract type code that getContractType maps to FUTURE, just like "F".
     */
    public static String CASH_SETTLED_FUTURE = "Fa";

    public GUID getGuid() {
        return getGuid("GUID");
    }

    public void setGuid(GUID guid) {
        setGuid("GUID", guid);
    }

    /**
     * Returns the expiry date associated with this contract
     * @return
     */
    public Date getExpiryDate() {
        return getTimeOrDate("XD", false);
    }

    public void setExpiryDate(java.util.Date exp) {
        setDateValue("XD", exp);
    }

    /**
     * Returns the last trade date for this contract. For some the expiry date and last trade date may be
     * different - such as options
     * @return
     */
    public Date getLastTradeDate() {
        return getTimeOrDate("LT", false);
    }

    public void setLastTradeDate(java.util.Date date) {
        setDateValue("LT", date);
    }

    /**
     * Joins the Ex and C values with a slash, e.g. Ex "X" and C "Y" give "X/Y"; a missing value is
     * appended as the text "null" rather than causing a null result.
     */
    public String getCommodityId() {
        StringBuilder sb = new StringBuilder();
        sb.append(getValue("Ex")).append("/").append(getValue("C"));
        return sb.toString();
    }

    public String getExchange() {
        return getValue("Ex");
    }

    /**
     * Returns null when there are no legs; otherwise maps the first leg's type code. The exact
     * matches are tested first so that "CFD" and "CASH" are not caught by the later
     * startsWith("C") branch.
     */
    public ContractType getContractType() {
        if (externals != null && externals.length >= 1) {
            String contractType = externals[0].getContractType();
            ContractType type = null;
            if (contractType.equals("CFD")) {
                type = ContractType.CFD;
            } else if (contractType.equals("CASH")) {
                type = ContractType.CASH;
            } else if (contractType.equals("Fm")) {
                type = ContractType.MINUTE_MARKET;
            } else if (contractType.equals("Ft")) {
                type = ContractType.SETTLEMENT;
            } else if (contractType.equals("Fr")) {
                type = ContractType.PROMPT;
            } else if (contractType.equals("R")) {
                ///TODO: Is this correct?
                type = ContractType.PROMPT;
            } else if (contractType.equals("Fd")) {
                //Daily
                type = ContractType.PROMPT;
            } else if (contractType.equals("F") || contractType.equals(CASH_SETTLED_FUTURE)) {
                type = ContractType.FUTURE;
            } else if (contractType.startsWith("C") || contractType.startsWith("P")) {
                if (contractType.length() == 1) {
                    type = ContractType.OPTION;
                } else {
                    char secondChar = contractType.charAt(1);
                    switch (secondChar) {
                        case 'C' :
                        case 'F' :
                        case 'P' : type = ContractType.STRATEGY;
                            break;
                        default : type = ContractType.OPTION;
                    }
                }
            } else {
                type = ContractType.STRATEGY;
            }
            return type;
        } else {
            return null;
        }
    }

    /**
     * Kept as a no-op: the type is always derived from the first leg, so calling this changes
     * nothing.
     */
    @Deprecated
    /**
     * Setting the contract type is not current supported by STASContractDate. It is returned from Externals annotations
     */
    public void setContractType(ContractType type) {
        //not supported
    }

    @Override
    public void setValues(StasMessage message, MessageHandler handler) {
        // The base values must be loaded first so that getExchange can read Ex and hand it to
        // every leg built below.
        super.setValues(message, handler);
        String exchangeName = getExchange();
        // One Externals per sub-message, indexed from 0 in iteration order; this replaces any legs
        // held before.
        int legs = message.getSubMessages().size();
        externals = new Externals[legs];
        int i = 0;
        for (SubMessage sub : message.getSubMessages()) {
            externals[i] = new Externals(i, sub.getMessage(), exchangeName);
            i++;
        }
    }

    /**
     * Return the externals for this STASContractDate. In some cases there may be no externals on this object, this
     * will be logged as a warning and a null returned.
     *
     * @return the externals if this contract date has been created and sent through from the STAS Server. A null if
     * no externals exist.
     *
     */
    @dingo(suppress = true)
    public Externals getExternals() {
        // A missing array and an empty array are treated the same. Callers such as
        // getCommodityCode check the result, so a contract with no legs gives null
        // there.
        if (externals == null || externals.length == 0) {
            // The destination is added to the warning only when one is set, to identify the
            // contract in the log.
            String message = "Contract without externals ";
            if (getDestination() != null) {
                message += getDestination();
            }
            logger.warn(message);
            return null;
        }
        return externals[0];
    }

    @dingo(displayClass = ExternalsDisplayObject.class)
    public Externals[] getLegs() {
        return externals;
    }

    /**
     * Stores the array as given; unlike setExternals it does not rebuild the sub-objects.
     */
    public void setLegs(Externals[] externals) {
        this.externals = externals;
    }

    public String getCommodityCode() {
        Externals externals = getExternals();
        return externals == null ? null : externals.getCommodityCode();
    }

    @Deprecated
    /**
     * Setting the commodity code is not supported by STASContractDate
     */
    public void setCommodityCode(String code) {
        //not supported
    }

    /**
     * For each leg, writes raw slots 0 to 4, each followed by "::", with null written as empty,
     * and ends the leg with ";". One leg with slots "a" and "b" and the rest null gives
     * "a::b::::::::;".
     */
    public String getRawLegs() {
        StringBuilder sb = new StringBuilder();
        for (Externals e : externals) {
            for (int i = 0; i < 5; i++) {
                String value = e.getRawData(i);
                sb.append((value == null) ? "" : value).append("::");
            }
            sb.append(";");
        }
        return sb.toString();
    }

    public void setRawLegs(String externals) {
        // split drops trailing empty strings, so the final ";" written by getRawLegs does not add
        // an empty leg.
        String[] list = externals.split(";");
        this.externals = new Externals[list.length];
        int i = 0;
        for (String item : list) {
            // The limit of 6 keeps empty pieces, so a slot written as empty comes back as ""
            // rather than null; any sixth piece holds the leftover text and is not stored.
            String[] elements = item.split("::", 6);
            // Each leg takes the current exchange, so setExchange must run before this to give the
            // legs an exchange.
            this.externals[i] = new Externals(i, getExchange());
            for (int j = 0; j < elements.length && j < 5; j++) {
                this.externals[i].setRawData(j, elements[j]);
            }
            i++;
        }
    }

    public void setExchange(String name) {
        setValue("Ex", name);
    }

    /**
     * Writes the same C key as setCommodityName, so whichever runs last wins.
     */
    public void setCommodity(String name) {
        setValue("C", name);
    }

    public void setTicksPerPoint(int value) {
        setIntValue("TPP", value);
    }

    public int getTicksPerPoint() {
        // Gives 0 when TPP is absent, and getTickSize below gives 0.0 for a missing TSz.
        return getIntValue("TPP", 0);
    }

    public void setTickSize(double value) {
        setDoubleValue("TSz", value);
    }

    public double getTickSize() {
        return getDoubleValue("TSz", 0.0);
    }

    public String getContractDate() {
        return getValue("CD");
    }

    public void setContractDate(String name) {
        setValue("CD", name);
    }

    /**
     * Builds "lnEx/lnC/lnCD", e.g. "X/Y/Z", but returns null as soon as any of the three is
     * missing, unlike getCommodityId.
     */
    public String getLinkCode() {
        StringBuilder sb = new StringBuilder();
        String exch = getValue("lnEx");
        if (exch == null) return null;
        sb.append(exch).append("/");
        String comm = getValue("lnC");
        if (comm == null) return null;
        sb.append(comm).append("/");
        String contractDate = getValue("lnCD");
        if (contractDate == null) return null;
        sb.append(contractDate);
        return sb.toString();
    }

    public void setExternals(List<Externals> externals) {
        this.externals = new Externals[externals.size()];
        // The array is sized to the list, so toArray fills it and returns it. The sub-objects are
        // then rebuilt so they match the new legs.
        this.externals = externals.toArray(this.externals);
        updateGroupObjects();
    }

    protected void updateGroupObjects() {
        List<Externals> exts = new ArrayList<Externals>();
        // Clears all sub-objects before adding each leg once; with null legs the object ends up
        // with none.
        removeAllSubObjects();
        if (externals != null) {
            for (Externals external :
                    externals) {
                addSubObject(external, 1);
            }
        }
    }

    public String getLinkExchange() {
        return getValue("lnEx");
    }

    public String getLinkCommodity() {
        return getValue("lnC");
    }

    public String getLinkContractDate() {
        return getValue("lnCD");
    }

    public void setLinkExchange(String value) {
        setValue("lnEx", value);
    }

    public void setLinkCommodity(String value) {
        setValue("lnC", value);
    }

    public void setLinkContractDate(String value) {
        setValue("lnCD", value);
    }

    public String getCommodityName() {
        return getValue("C");
    }

    public void setCommodityName(String name) {
        setValue("C", name);
    }

    public String getMarketReference() {
        return getValue("MkR");
    }

    public double getMargin() {
        return getDoubleValue("Mar", 0.0);
    }

    public boolean getESATemplate() {
        return getYesNoValue("ETe");
    }

    @Override
    public String getDestination() {
        return super.getDestination();
    }

    /**
     * Writes the inherited destination field directly; getDestination above only delegates to the
     * base class.
     */
    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Returns a serializable instance of ContractDateId which uniquely identifies this contract date object
     * @return
     */
    public ContractDateId getId() {
        // Builds a new id on each call; two contract dates with the same exchange, commodity name
        // and contract date give equal ids.
        return new ContractDateId(getExchange(), getCommodityName(), getContractDate());
    }

    /**
     * Copies the three parts back through the setters; id must not be null.
     */
    public void setId(ContractDateId id) {
        setExchange(id.getExchange());
        setCommodityName(id.getCommodity());
        setContractDate(id.getDate());
    }
    /**
     * A unique identifier for the contract date
     */
    public static class ContractDateId implements Serializable {
        private String exchange;
        private String commodity;
        private String date;

        public ContractDateId() {
        }

        public ContractDateId(String ex, String comm, String contr) {
            exchange = ex;
            commodity = comm;
            date = contr;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getExchange() {
            return exchange;
        }

        public void setExchange(String exchange) {
            this.exchange = exchange;
        }

        public String getCommodity() {
            return commodity;
        }

        public void setCommodity(String commodity) {
            this.commodity = commodity;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ContractDateId that = (ContractDateId) o;

            if (commodity != null ? !commodity.equals(that.commodity) : that.commodity != null) return false;
            if (date != null ? !date.equals(that.date) : that.date != null) return false;
            if (exchange != null ? !exchange.equals(that.exchange) : that.exchange != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the three hashes with the multiplier 31, counting a null field as 0, which
            // stays consistent with equals.
            int result = exchange != null ? exchange.hashCode() : 0;
            result = 31 * result + (commodity != null ? commodity.hashCode() : 0);
            result = 31 * result + (date != null ? date.hashCode() : 0);
            return result;
        }
    }

    @Override
    public String toString() {
        // Prints only the three identifying fields, not the legs or tick data.
        ToStringBuilder sb = new ToStringBuilder(this);
        sb.append("exchange", this.getExchange());
        sb.append("contract", this.getCommodityName());
        sb.append("contractdate", this.getContractDate());
        return sb.toString();
    }

    public String getNGHandler() {
        return getValue("NGH");
    }
}
