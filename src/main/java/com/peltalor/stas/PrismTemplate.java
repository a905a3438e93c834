package com.peltalor.stas;

import com.peltalor.util.GUID;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a prism template definition
 */
public class PrismTemplate extends AbstractPrismStasObject {
    /**
     * Three handlers share this class for ids 4658, 4659 and 4660 and route by Ex/C/CD instead of
     * a default.
     */
    public static final MessageHandler<PrismTemplate> MESSAGE_HANDLER =
        new PrismTemplateMessageHandler<>(PrismTemplate.class, "4658");
    public static final MessageHandler<PrismTemplate> MESSAGE_HANDLER_UPD =
        new PrismTemplateMessageHandler<>(PrismTemplate.class, "4659");
    public static final MessageHandler<PrismTemplate> MESSAGE_HANDLER_DEL =
        new PrismTemplateMessageHandler<>(PrismTemplate.class, "4660");

    /**
     * Creates a new {@link PrismTemplate} representing the default 4658 message id
     */
    public PrismTemplate() {
        super("4658");
    }

    /**
     * Lets subclasses (create, amend, delete) reuse all fields under their own message ids.
     */
    public PrismTemplate(String messageId) {
        super(messageId);
    }

    /**
     * @return Returns the GUID for the prism
     */
    public GUID getGuid() {
        return getGuid("GUID");
    }

    /**
     * Sets the GUID for the prism
     * @param id the new guid
     */
    public void setGuid(GUID id) {
        setGuid("GUID", id);
    }

    /**
     * @return Returns the number of legs in this prism.
     */
    public int getNumberOfLegs() {
        // Leg count is a separate field; nothing here keeps it in step with the legs actually
        // added.
        return getIntValue("NumLegs", 0);
    }

    /**
     * Sets the number of legs in this prism.
     * @param numLegs the new number of legs
     */
    public void setNumberOfLegs(int numLegs) {
        setIntValue("NumLegs", numLegs);
    }

    /**
     * @return Returns the pricing value for this prism.
     */
    public String getPricingValue() {
        return getValue("PricingValue");
    }

    /**
     * Sets the pricing value for this prism
     * @param pricingValue the pricing value
     */
    public void setPricingValue(String pricingValue) {
        setValue("PricingValue", pricingValue);
    }

    /**
     * @return Returns the hot zone size for the prism
     */
    public int getHotZoneSize() {
        return getIntValue("HotZoneSize", 0);
    }

    /**
     * Sets the hot zone size for the prism.
     * @param hotZoneSize the size of the hot zone
     */
    public void setHotZoneSize(int hotZoneSize) {
        setIntValue("HotZoneSize", hotZoneSize);
    }

    /**
     * @return Returns the colour for the prism.
     */
    public Color getColor() {
        // Stored under the British key "Colour" through the colour helper.
        return getColorValue("Colour");
    }

    /**
     * Sets the colour for the prism.
     * @param color the new colour
     */
    public void setColor(Color color) {
        setColorValue("Colour", color);
    }

    /**
     * @return Returns the depth level.
     */
    public int getDepthLevel() {
        return getIntValue("DepthLevel", 0);
    }

    /**
     * Sets the depth level.
     * @param depthLevel the new depth level
     */
    public void setDepthLevel(int depthLevel) {
        setIntValue("DepthLevel", depthLevel);
    }

    /**
     * @return Returns the settlement used state.
     */
    public boolean isSettlementUsed() {
        return getYesNoValue(
                "SettlementUsed");
    }

    /**
     * Sets the settlement used state.
     * @param settlementUsed the new settlement used state
     */
    public void setSettlementUsed(boolean settlementUsed) {
        setYesNoValue(
                "SettlementUsed",
                settlementUsed);
    }


    /**
     * @return Returns the shadow on fill state
     */
    public boolean isShadowOnFill() {
        return getYesNoValue(
                "ShadowOnFill");
    }

    /**
     * Sets the shadow on fill state.
     * @param onFill the new shadow on fill state
     */
    public void setShadowOnFill(boolean onFill) {
        setYesNoValue(
                "ShadowOnFill",
                onFill);
    }

    /**
     * @return Returns <code>true</code> if this prism is a volume tracker
     */
    public boolean isVolumeTracker() {
        return getYesNoValue(
                "VolumeTracker");
    }

    /**
     * Sets whether this prism is a volume tracker.
     * @param value the new volume tracker state
     */
    public void setVolumeTracker(boolean value) {
        setYesNoValue(
                "VolumeTracker",
                value);
    }


    /**
     * @return Returns <code>true</code> if the prism is public.
     */
    public boolean isPublic() {
        return getYesNoValue(
                "Public");
    }

    /**
     * Sets the public state for the prism.
     * @param value the new public state
     */
    public void setPublic(boolean value) {
        setYesNoValue(
                "Public",
                value);
    }


    /**
     * Gets all the prism legs associated with this prism.
     * @return all the prism legs associated with this prism.
     */
    public List<PrismLeg> getPrismLegs() {
        // Builds new PrismLeg objects from each sub-message on every call.
        List<SubMessage> group = getSubMessages();
        List<PrismLeg> result = new ArrayList<>();

        for (SubMessage sub : group) {
            result.add(new PrismLeg(sub.getMessage()));
        }

        return result;
    }

    /**
     * Sets all the prism legs.
     * @param prismLegs the new prism legs for this prism.
     */
    public void setPrismLegs(List<PrismLeg> prismLegs) {
        // Appends to existing legs rather than replacing them; calling twice adds duplicates.
        for (PrismLeg leg : prismLegs) {
            // 400 is the sub-object group id used for legs; addPrismLeg uses the same value.
            addSubObject(
                    leg,
                    400);
        }
    }

    /**
     * Adds a new {@link PrismLeg} to this new prism.
     * @param leg the new leg to add.
     */
    public void addPrismLeg(PrismLeg leg) {
        addSubObject(leg, 400);
    }

    /**
     * Returns the owner associated with this prism.
     */
    public String getOwner() {
        return getValue("Owner");
    }

    /**
     * Sets the owner for this prism.
     * @param owner the new owner
     */
    public void setOwner(String owner) {
        setValue("Owner", owner);
    }

    /**
     * Gets if this prism is enabled.
     */
    public boolean isEnabled() {
        return getYesNoValue("Enabled");
    }

    /**
     * Sets if this prism is enabled.
     */
    public void setEnabled(boolean enabled) {
        setYesNoValue("Enabled", enabled);
    }
}
