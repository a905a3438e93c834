package com.peltalor.api;

/**
 * The kinds of object an {@link ObjectEvent} carries.
 */
public enum ObjectType {
    /**
     * Each kind, paired with a user, makes an ObjectKey that picks the listeners.
     */
    ORDER_INFO, FILL, POSITION_UPDATE, POSITION_DELETE, LOGON_SUCCESS, LOGON_FAIL, DOWNLOAD_COMPLETE
}
