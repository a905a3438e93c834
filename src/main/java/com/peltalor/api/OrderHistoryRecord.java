package com.peltalor.api;

/**
 * A record in the history of an order, with its position in the host's history of the order and
 * in the order of updates seen by this API. A position below 0 means it is not known.
 */
public interface OrderHistoryRecord {

    /**
     * @return the position of the record in the host's order history, or -1 if not known
     */
    int stasIndex();

    /**
     * @return the number of the update, counted by this API, that made the record, or -1 if not
     *         known
     */
    int apiIndex();
}
