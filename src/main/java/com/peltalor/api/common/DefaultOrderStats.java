package com.peltalor.api.common;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderStats;
import com.peltalor.api.TraderAccount;
import com.peltalor.util.types.Pair;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the order action counters of a session in memory, one set per exchange and trader
 * account.
 */
public class DefaultOrderStats implements OrderStats {

    /**
     * Guarded by this object's lock; the outer HashMap and each inner EnumMap are plain,
     * unsynchronized maps.
     */
    private final Map<Pair<Exchange, TraderAccount>, Map<CounterType, Integer>> counters =
            new HashMap<Pair<Exchange, TraderAccount>, Map<CounterType, Integer>>();

    /**
     * Adds to a counter.
     *
     * @param key the (exchange, trader account) pair counted for
     * @param type the counter
     * @param count the amount to add
     */
    public synchronized void updateStats(Pair<Exchange, TraderAccount> key, CounterType type, int count) {
        Map<CounterType, Integer> keyCounters = counters.get(key);
        if (keyCounters == null) {
            // Made on a key's first count, so a key never counted has no entry at all.
            keyCounters = new EnumMap<CounterType, Integer>(CounterType.class);
            counters.put(key, keyCounters);
        }
        Integer current = keyCounters.get(type);
        // A missing counter counts as 0; a total past Integer.MAX_VALUE wraps to negative.
        keyCounters.put(type, Integer.valueOf((current == null ? 0 : current.intValue()) + count));
    }
}
