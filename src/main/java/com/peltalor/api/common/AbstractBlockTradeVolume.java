package com.peltalor.api.common;

import com.peltalor.api.BlockTradeVolume;

import java.util.Date;

/**
 * A block trade volume as received from the price feed; the feed supplies the tradable. The
 * volume and the time passed in are not kept: nothing reads them.
 */
public abstract class AbstractBlockTradeVolume implements BlockTradeVolume {

    private final BlockTradeVolume.Type type;
    /**
     * Both are final, so a volume's type and kind stay as received.
     */
    private final boolean cumulative;

    /**
     * @param type the kind of block trade
     * @param volume the volume of one trade, or the day's total when cumulative
     * @param cumulative whether the volume is the day's total
     * @param time when the volume was received
     */
    public AbstractBlockTradeVolume(BlockTradeVolume.Type type, int volume, boolean cumulative, Date time) {
        this.type = type;
        this.cumulative = cumulative;
    }

    public BlockTradeVolume.Type getType() {
        return type;
    }

    public boolean isCumulative() {
        return cumulative;
    }
}
