package com.peltalor.api.common.apiDingo;

import com.peltalor.api.japi.JSession;

/**
 * The player of a session's "japi" message log (japi.log, written by
 * {@link JSession#logForDingo(APIDingoPlayItem)}); the session hands it to the API calls it logs.
 */
public class APIDingoPlayer {

    /**
     * The session is not kept; the player holds no state.
     */
    public APIDingoPlayer(JSession session) {
    }
}
