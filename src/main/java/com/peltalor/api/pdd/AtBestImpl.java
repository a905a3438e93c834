package com.peltalor.api.pdd;

import com.peltalor.api.AtBest;
import com.peltalor.msghandler.pricemsgs.AtBestPriceMessage;

/**
 * One firm's volume at the best bid or offer.
 */
public class AtBestImpl implements AtBest {

    private final String firm;
    private final int volume;

    /**
     * @param firm the firm's short code
     * @param volume the volume the firm shows at the best price
     */
    public AtBestImpl(String firm, int volume) {
        // Both fields are final, so an at-best entry never changes once made.
        this.firm = firm;
        this.volume = volume;
    }

    /**
     * Takes the firm and volume of a record of a PDD at-best price message.
     */
    public AtBestImpl(AtBestPriceMessage.AtBest record) {
        // Copies the record's values; the record itself is not kept.
        this(record.getFirm(), record.getVolume());
    }

    public String getFirm() {
        return firm;
    }

    public int getVolume() {
        return volume;
    }
}
