package com.peltalor.api.common;

import com.peltalor.util.GUID;

/**
 * An object identified by a GUID.
 */
public interface GUIDDelegate {

    /**
     * The identifier of this object, the only thing the interface requires.
     */
    GUID getGUID();
}
