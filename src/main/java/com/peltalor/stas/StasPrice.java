/*
 * Represents a price update for one contract, and the object and its default handler share one
 * message id. Bid and offer prices and volumes are indexed by depth level, stored under keys
 * formed by appending the level number to a prefix. Last-traded and implied bid and offer values
 * sit beside them. Prices are strings, and volumes are ints that pass 0 when read.
 */
package com.peltalor.stas;

public class StasPrice extends AbstractStasObject {

    public static MessageHandler<StasPrice> MESSAGE_HANDLER = new DefaultMessageHandler<>(StasPrice.class, null, "PUPD");

    public StasPrice() {
        super("PUPD");
    }

    public String getExchange() {
        return getValue("Ex");
    }

    public void setExchange(String name) {
        setValue("Ex", name);
    }

    public void setCommodity(String name) {
        setValue("C", name);
    }

    public String getCommodity() {
        return getValue("C");
    }

    public void setContractDate(String date) {
        setValue("CD", date);
    }

    public String getContractDate() {
        return getValue("CD");
    }

    public String getBid(int level) {
        // The level is appended to the key, so level 1 reads "Bid1". There is no range check, so
        // any int forms a key.
        return getValue("Bid" + level);
    }

    public void setBid(int level, String price) {
        setValue("Bid" + level, price);
    }

    public int getBidVol(int level) {
        return getIntValue("BVOL" + level, 0);
    }

    public void setBidVol(int level, int vol) {
        setIntValue("BVOL" + level, vol);
    }

    public String getOffer(int level) {
        return getValue("Ofr" + level);
    }

    public void setOffer(int level, String price) {
        setValue("Ofr" + level, price);
    }

    public int getOfferVol(int level) {
        return getIntValue("OVOL" + level, 0);
    }

    public void setOfferVol(int level, int vol) {
        setIntValue("OVOL" + level, vol);
    }

    public String getLastTradedPrice() {
        return getValue("LTP");
    }

    public void setLastTradedPrice(String price) {
        setValue("LTP", price);
    }

    public int getLastTradedVol() {
        return getIntValue("LTV", 0);
    }

    public void setLastTradedVol(int vol) {
        setIntValue("LTV", vol);
    }

    public String getImpliedBidPrice() {
        return getValue("iBid");
    }
    
    public void setImpliedBidPrice(String price) {
        setValue("iBid", price);
    }

    public String getImpliedOfferPrice() {
        return getValue("iOfr");
    }

    public void setImpliedOfferPrice(String price) {
        setValue("iOfr", price);
    }
    
    public int getImpliedBidVolume() {
        return getIntValue("iBVol", 0);
    }

    public void setImpliedBidVolume(int volume) {
        setIntValue("iBVol", volume);
    }

    public int getImpliedOfferVolume() {
        return getIntValue("iOVol", 0);
    }

    public void setImpliedOfferVolume(int volume) {
        setIntValue("iOVol", volume);
    }

    public void setNoBid() {
        // Clears the bid side by writing the plain keys with no level suffix: volume 0 and price
        // "0".
        setIntValue("BVOL", 0);
        setValue("Bid", "0");
    }

    public void setNoOffer() {
        // The offer-side counterpart of setNoBid, using the unsuffixed "OVOL" and "Ofr" keys.
        setIntValue("OVOL", 0);
        setValue("Ofr", "0");
    }
    
}
