package com.peltalor.api.common;

import com.peltalor.api.BlockTradeVolume;

import java.util.Date;

/**
 * A block trade volume as received from the price feed; the feed supplies the tradable.
 */
public abstract class AbstractBlockTradeVolume implements BlockTradeVolume {

    private final BlockTradeVolume.Type type;
    private final int volume;
    private final boolean cumulative;
    private final Date time;

    /**
     * @param type the kind of block trade
     * @param volume the volume of one trade, or the day's total when cumulative
     * @param cumulative whether the volume is the day's total
     * @param time when the volume was received
     */
    public AbstractBlockTradeVolume(BlockTradeVolume.Type type, int volume, boolean cumulative, Date time) {
        this.type = type;
        this.volume = volume;
        this.cumulative = cumulative;
        this.time = time;
    }

    public BlockTradeVolume.Type getType() {
        return type;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isCumulative() {
        return cumulative;
    }

    public Date getTime() {
        return time;
    }
}
