package com.peltalor.stas;

/**
 * Immutable price and volume pair; volume must be positive and price non-null.
 */
public class StasPriceAndVolume {

    private String price;
    private int volume;

    public StasPriceAndVolume(String price, int volume) {
        if (price == null || volume <= 0) {
            throw new IllegalArgumentException("Not valid price, volume");
        }
        this.price = price;
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    public String getPrice() {
        return price;
    }


    public String toString() {
        return "" + volume + "@" + price;
    }
}
