package com.peltalor.api;

/**
 * One entry of the at-best list of a tradable: a firm and the volume it has at the best price.
 */
public interface AtBest {

    String getFirm();

    /**
     * Covers only the firm's volume at the best price.
     */
    int getVolume();
}
