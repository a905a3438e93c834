package com.peltalor.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the extra order field descriptions of the exchanges, found by exchange name or, failing
 * that, by ISO code.
 */
public final class ExtraOrderFieldManager {

    /**
     * Made eagerly, so getInstance needs no locking; the map is guarded by the instance's own
     * lock.
     */
    private static final ExtraOrderFieldManager INSTANCE = new ExtraOrderFieldManager();

    private final Map<String, ExtraOrderFieldsDescription> descriptions =
            new HashMap<String, ExtraOrderFieldsDescription>();

    private ExtraOrderFieldManager() {
    }

    public static ExtraOrderFieldManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the exchange's description, or null when it has none
     */
    public synchronized ExtraOrderFieldsDescription getExtraOrderFieldDescription(String exchangeName,
            String isoCode) {
        // A null exchange name goes straight to the ISO code. A description found by name wins
        // over one found by code.
        ExtraOrderFieldsDescription description = exchangeName != null ? descriptions.get(exchangeName) : null;
        if (description == null && isoCode != null) {
            description = descriptions.get(isoCode);
        }
        return description;
    }

    /**
     * @param copy true for a private copy that the caller may change (an empty one when the
     *            exchange has no description), false for the shared description or null
     */
    public synchronized ExtraOrderFieldsDescription getExtraOrderFieldDescription(String exchangeName,
            String isoCode, boolean copy) {
        // Both overloads lock this object; Java locks are reentrant, so this nested call cannot
        // block itself.
        ExtraOrderFieldsDescription description = getExtraOrderFieldDescription(exchangeName, isoCode);
        if (!copy) {
            return description;
        }
        // A copy never shares its field list with the stored description, so callers may change it
        // freely.
        return description != null
                ? new ExtraOrderFieldsDescription(description)
                : new ExtraOrderFieldsDescription();
    }
}
