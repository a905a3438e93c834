package com.peltalor.core.common.policies;

import com.peltalor.api.Session;
import com.peltalor.api.exchange.SyntheticExchangeManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The synthetic exchanges a session may have, by feature id, and the builders that make them.
 */
public final class SupportedExchanges {

    /** Feature id of the Prism synthetic exchange. */
    public static final int PRISM = 4;
    /** Feature id of the BestX synthetic exchange. */
    public static final int BESTX = 22;

    /**
     * The list cannot be modified, so every caller can share this one instance without copying it.
     * Prism comes before BestX.
     */
    private static final List<Integer> SYNTHETIC_EXCHANGES =
            Collections.unmodifiableList(Arrays.asList(PRISM, BESTX));

    private SupportedExchanges() {
    }

    /**
     * @return the feature ids of the synthetic exchanges, Prism first; whether the session may
     *         use each one is for the caller to check
     */
    public static List<Integer> getSyntheticExchangeList(Session session) {
        // The session is not consulted here, so every caller gets the same shared list.
        return SYNTHETIC_EXCHANGES;
    }

    /**
     * The builders of the synthetic exchanges, by feature id. None ship with this API: the Prism
     * exchange is the session's remote Prism manager, made by the reference data manager itself,
     * so the map is empty and features without a builder are left alone.
     */
    public static Map<Integer, SyntheticExchangeManager.Builder> getSyntheticExchangeCreators(
            Session session) {
        // The empty map is immutable, so a caller cannot add builders to it.
        return Collections.emptyMap();
    }
}
