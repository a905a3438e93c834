package com.peltalor.util;

/**
 * An object that holds listeners or other resources which must be released when it is no longer
 * used.
 */
public interface Disposable {

    /**
     * Releases the listeners and resources held by this object.
     */
    void dispose();
}
