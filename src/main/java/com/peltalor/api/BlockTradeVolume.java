package com.peltalor.api;

/**
 * A block trade volume reported for a tradable. A cumulative volume is the total for the day;
 * any other volume is a single trade.
 */
public interface BlockTradeVolume {

    /**
     * The kinds of block trade. Each has a bit, 1 shifted by its ordinal, in the block trade
     * bitmap of a {@link PriceEvent}.
     */
    enum Type {
        BLOCK_TRADE, EFP, EFS;

        /**
         * @return the bitmap with the bit of this type set
         */
        public int addToBitmap(int bitmap) {
            // Bits follow the ordinals, so reordering or inserting constants changes saved
            // bitmaps. For example, EFS is 1 << 2 = 4.
            return bitmap | (1 << ordinal());
        }
    }

    Type getType();

    boolean isCumulative();

    Tradable getTradable();
}
