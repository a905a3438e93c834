package com.peltalor.api;

/**
 * How an iceberg order shows its volume: a fixed clip, a clip of random size between two bounds,
 * or (limit FAS) a main and a hidden volume.
 */
public interface IcebergAttributes {

    /**
     * @return true if every clip has the same size
     */
    boolean getIsFixedClipSize();

    /**
     * @return true if the attributes are the main and hidden volumes of a limit FAS order
     */
    boolean isLimitFAS();

    /**
     * Meaningful only when getIsFixedClipSize() is true; otherwise the random minimum and maximum
     * apply.
     */
    int getFixedClipSize();

    int getMinimumRandomClipSize();

    int getMaximumRandomClipSize();
}
