package com.peltalor.strategy;

/**
 * One leg of a strategy template: the contract, the side and either a volume ratio or, for a
 * future leg of a volatility strategy, a delta and a price.
 */
public class StrategyLegSpec {

    private LegContract contract;
    /**
     * A new leg buys one unit unless it is set otherwise: side BUY and ratio 1.
     */
    private BuySellSide side = BuySellSide.BUY;
    private int volumeRatio = 1;
    /** A negative delta means none; it is then not sent. */
    private int delta = -1;
    /**
     * Kept as text. Both null and empty mean that no price is set.
     */
    private String price;

    public LegContract getContract() {
        return contract;
    }

    public void setContract(LegContract contract) {
        this.contract = contract;
    }

    public BuySellSide getSide() {
        return side;
    }

    public void setSide(BuySellSide side) {
        this.side = side;
    }

    public int getVolumeRatio() {
        return volumeRatio;
    }

    public void setVolumeRatio(int volumeRatio) {
        this.volumeRatio = volumeRatio;
    }

    /**
     * @return the delta of a volatility future leg in percent (e.g. 45), or -1 when none is set
     */
    public int getDelta() {
        return delta;
    }

    /**
     * Any negative value means that there is no delta, not only the default -1.
     */
    public void setDelta(int delta) {
        this.delta = delta;
    }

    /**
     * @return the price of a volatility future leg, null or empty when none is set
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
