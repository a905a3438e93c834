package com.peltalor.api;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * What a Prism strategy is to be: its group and name, how it is priced and worked, and its
 * principal and shadow legs.
 */
public class PrismSpecification {

    private String group;
    private String name;
    private String user;
    private PricingValue pricingValue;
    private int hotZoneSize;
    private Color colour;
    private int depthLevel;
    private boolean settlementUsed;
    private boolean shadowOnFill;
    private boolean illiquidManagement;
    /**
     * Only isPublic starts true; every other setting starts false, 0 or null.
     */
    private boolean isPublic = true;
    /**
     * The getters return these lists themselves, so anything added through them changes the
     * specification too.
     */
    private final List<PrismStrategyLeg> principalLegs = new ArrayList<PrismStrategyLeg>();
    private final List<PrismStrategyLeg> shadowLegs = new ArrayList<PrismStrategyLeg>();

    /**
     * @return the name of the Prism group (commodity) the strategy belongs to
     */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the user creating the strategy, or null
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public PricingValue getPricingValue() {
        return pricingValue;
    }

    public void setPricingValue(PricingValue pricingValue) {
        this.pricingValue = pricingValue;
    }

    public int getHotZoneSize() {
        return hotZoneSize;
    }

    public void setHotZoneSize(int hotZoneSize) {
        this.hotZoneSize = hotZoneSize;
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    /**
     * @return how many price levels of the legs are used
     */
    public int getDepthLevel() {
        return depthLevel;
    }

    public void setDepthLevel(int depthLevel) {
        this.depthLevel = depthLevel;
    }

    /**
     * @return true if settlement prices of the legs are used
     */
    public boolean isSettlementUsed() {
        return settlementUsed;
    }

    public void setIsSettlementUsed(boolean settlementUsed) {
        this.settlementUsed = settlementUsed;
    }

    /**
     * @return true if the shadow legs are placed when the principal legs fill
     */
    public boolean getShadowOnFill() {
        return shadowOnFill;
    }

    public void setShadowOnFill(boolean shadowOnFill) {
        this.shadowOnFill = shadowOnFill;
    }

    /**
     * @return true if the legs' markets are watched for illiquidity
     */
    public boolean getIlliquidManagement() {
        return illiquidManagement;
    }

    public void setIlliquidManagement(boolean illiquidManagement) {
        this.illiquidManagement = illiquidManagement;
    }

    /**
     * @return true (the default) if every user may see the strategy
     */
    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public List<PrismStrategyLeg> getPrincipalLegs() {
        return principalLegs;
    }

    public void addPrincipalLeg(PrismStrategyLeg leg) {
        principalLegs.add(leg);
    }

    public List<PrismStrategyLeg> getShadowLegs() {
        return shadowLegs;
    }

    public void addShadowLeg(PrismStrategyLeg leg) {
        shadowLegs.add(leg);
    }

    /**
     * @return the number of principal and shadow legs
     */
    public int getNumberOfLegs() {
        // This is the size of both lists; leg numbers are not checked against it.
        return principalLegs.size() + shadowLegs.size();
    }

    /**
     * @return the specification as an XML element, as written to the Prism audit log
     */
    public String getXMLString() {
        // The attribute order is fixed. Legs follow the attributes, principal legs first, and each
        // leg also carries its own principal flag.
        StringBuilder sb = new StringBuilder("<PrismSpecification");
        attribute(sb, "group", group);
        attribute(sb, "name", name);
        attribute(sb, "user", user);
        // A null pricing value, or one holding no number, leaves the attribute out.
        attribute(sb, "pricingValue", PricingValue.formatPricingValue(pricingValue));
        // Primitive settings box to non-null values, so they are always written, even when 0 or
        // false.
        attribute(sb, "hotZoneSize", hotZoneSize);
        // Only the RGB bits are kept, and the hex has no leading zeros: opaque blue (0xFF0000FF)
        // is written as "ff".
        attribute(sb, "colour", colour == null ? null : Integer.toHexString(colour.getRGB() & 0xFFFFFF));
        attribute(sb, "depthLevel", depthLevel);
        attribute(sb, "settlementUsed", settlementUsed);
        attribute(sb, "shadowOnFill", shadowOnFill);
        attribute(sb, "illiquidManagement", illiquidManagement);
        attribute(sb, "public", isPublic);
        sb.append(">");
        // Legs are written in list order, not sorted by leg number.
        for (PrismStrategyLeg leg : principalLegs) {
            appendLeg(sb, leg);
        }
        for (PrismStrategyLeg leg : shadowLegs) {
            appendLeg(sb, leg);
        }
        return sb.append("</PrismSpecification>").toString();
    }

    private static void appendLeg(StringBuilder sb, PrismStrategyLeg leg) {
        sb.append("<Leg");
        attribute(sb, "number", leg.getLegNumber());
        attribute(sb, "principal", leg.isPrincipal());
        attribute(sb, "tradable", leg.getTradableCode());
        attribute(sb, "side", leg.getBuySell());
        attribute(sb, "volumeRatio", leg.getVolumeRatio());
        attribute(sb, "priceRatio", leg.getPriceRatio());
        attribute(sb, "orderType", leg.getOrderType());
        attribute(sb, "volumeProtection", leg.getVolumeProtection());
        attribute(sb, "usesImplied", leg.getUsesImplied());
        attribute(sb, "offsetTicks", leg.getOffsetTicks());
        attribute(sb, "hotZoneRecalc", leg.getHotZoneRecalc());
        attribute(sb, "coldZoneRecalc", leg.getColdZoneRecalc());
        // The rounding is written as the constant's name, which setRoundingPreference accepts
        // back.
        attribute(sb, "rounding", leg.getRoundingPreference());
        // The account is written by name only; a leg without an account has no traderAccount
        // attribute.
        attribute(sb, "traderAccount", leg.getTraderAccount() == null ? null : leg.getTraderAccount().getName());
        sb.append("/>");
    }

    /**
     * Appends name="value" with the value escaped; a null value is left out.
     */
    private static void attribute(StringBuilder sb, String name, Object value) {
        // A missing attribute means null; an empty string is still written, as name="".
        if (value == null) {
            return;
        }
        sb.append(' ').append(name).append("=\"");
        String text = value.toString();
        // Only these four characters are escaped. The value always sits in double quotes, so
        // apostrophes pass through unchanged.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            // The ampersand is escaped too, so text such as "&lt;" is written as "&amp;lt;" and
            // reads back unchanged.
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
