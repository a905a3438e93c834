package com.peltalor.api;

/**
 * A user logged in through a session.
 */
public interface User {

    String getUserId();

    /**
     * @return the sender location id given by the user's API manager
     */
    String getSenderLocationId();

    /**
     * @return the user's API manager
     */
    Apim getApiM();

    /**
     * Whether the user is currently logged in.
     */
    boolean isLoggedIn();
}
