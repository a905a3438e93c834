package com.peltalor.api;

import java.util.Date;

/**
 * What a new order is to be: side, tradable, account, order type, prices, lots and the rest. It
 * holds the same fields an amendment can change, plus those fixed when the order is placed.
 * <p>
 * An inactive order is held locally ({@link InactiveType#LOCAL_INACTIVE}) unless another inactive
 * type is set. An OCO pair is placed from the specification of its first order, which carries the
 * second one ({@link #getOcoOppOrderSpecification()}); a wholesale (batch) order from the
 * specification of one side, which carries the other ({@link #getOpposingOrderSpecification()}).
 */
public class OrderSpecification extends OrderAmendment {

    /**
     * Side and tradable are final and set only here: an amendment cannot change them, so they are
     * not in OrderAmendment.
     */
    private final BuySell buySell;
    private final Tradable tradable;
    private boolean inactive;
    /**
     * An inactive order with no type set is therefore held locally; a later setInactiveType call
     * replaces this default.
     */
    private InactiveType inactiveType = InactiveType.LOCAL_INACTIVE;
    private boolean held;
    /**
     * Null means the order takes the next free id.
     */
    private String enforcedOrderId;
    private String orderRoute;
    private boolean externallyPlaced;
    private AssetAllocationInfo assetAllocationInfo;
    /**
     * Set only together with splitVolume, through setOcoOppOrderSpecification; null means this is
     * not an OCO.
     */
    private OrderSpecification ocoOppOrderSpecification;
    private boolean splitVolume;
    /**
     * The other side of a wholesale batch; kept apart from the OCO fields, and null for other
     * orders.
     */
    private OrderSpecification opposingOrderSpecification;

    /**
     * @param buySell the side
     * @param tradable what to trade
     * @param traderAccount the account to trade for
     * @param orderType the order type
     * @param price the first price, or null when the order type needs none
     * @param price2 the second price, or null
     * @param lots the lots
     * @param inactive true to place the order inactive
     * @param openClose the open/close code: 0 open, 1 close, ...
     * @param gtd the good till date, or null
     * @param reference the reference, or null
     */
    public OrderSpecification(BuySell buySell, Tradable tradable, TraderAccount traderAccount,
                              OrderType orderType, Price price, Price price2, int lots,
                              boolean inactive, int openClose, Date gtd, String reference) {
        // The fields an amendment can change live in OrderAmendment, so the superclass takes them.
        super(traderAccount, price, price2, lots, openClose, gtd, reference);
        this.buySell = buySell;
        this.tradable = tradable;
        this.inactive = inactive;
        // The superclass constructor takes no order type, so it is set through the inherited
        // setter.
        setOrderType(orderType);
    }

    public BuySell getBuySell() {
        return buySell;
    }

    public Tradable getTradable() {
        return tradable;
    }

    /**
     * @return the good till date; the same as {@link #getGoodTillDate()}
     */
    public Date getGtd() {
        // No date field of its own: the good till date is kept by OrderAmendment.
        return getGoodTillDate();
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    /**
     * @return where an inactive order is held; {@link InactiveType#LOCAL_INACTIVE} unless set
     */
    public InactiveType getInactiveType() {
        return inactiveType;
    }

    /**
     * Null is accepted; nothing here puts the LOCAL_INACTIVE default back.
     */
    public void setInactiveType(InactiveType inactiveType) {
        this.inactiveType = inactiveType;
    }

    /**
     * @return true if the order is to be held on the host rather than sent to market
     */
    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    /**
     * @return the order id the order must be placed under, or null to take the next free one
     */
    public String getEnforcedOrderId() {
        return enforcedOrderId;
    }

    public void setEnforcedOrderId(String enforcedOrderId) {
        this.enforcedOrderId = enforcedOrderId;
    }

    /**
     * @return the broker order route, or null
     */
    public String getOrderRoute() {
        return orderRoute;
    }

    public void setOrderRoute(String orderRoute) {
        this.orderRoute = orderRoute;
    }

    /**
     * @return true if the order was placed outside this API and is only being recorded
     */
    public boolean isExternallyPlaced() {
        return externallyPlaced;
    }

    public void setExternallyPlaced(boolean externallyPlaced) {
        this.externallyPlaced = externallyPlaced;
    }

    public AssetAllocationInfo getAssetAllocationInfo() {
        return assetAllocationInfo;
    }

    public void setAssetAllocationInfo(AssetAllocationInfo assetAllocationInfo) {
        this.assetAllocationInfo = assetAllocationInfo;
    }

    /**
     * @return the second order of an OCO pair, or null when this is not an OCO
     */
    public OrderSpecification getOcoOppOrderSpecification() {
        return ocoOppOrderSpecification;
    }

    /**
     * Makes this the first order of an OCO pair.
     *
     * @param ocoOppOrderSpecification the second order
     * @param splitVolume true to send both orders at once, each for its own lots; false to hold
     *            the second order back until it triggers
     */
    public void setOcoOppOrderSpecification(OrderSpecification ocoOppOrderSpecification,
                                            boolean splitVolume) {
        this.ocoOppOrderSpecification = ocoOppOrderSpecification;
        // The flag is stored even when the second order is null.
        this.splitVolume = splitVolume;
    }

    /**
     * @return true if both orders of an OCO pair are sent at once
     */
    public boolean isSplitVolume() {
        return splitVolume;
    }

    /**
     * @return the other side of a wholesale order, or null
     */
    public OrderSpecification getOpposingOrderSpecification() {
        return opposingOrderSpecification;
    }

    public void setOpposingOrderSpecification(OrderSpecification opposingOrderSpecification) {
        this.opposingOrderSpecification = opposingOrderSpecification;
    }
}
