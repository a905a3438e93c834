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

    private final Map<Pair<Exchange, TraderAccount>, Map<CounterType, Integer>> counters =
            new HashMap<Pair<Exchange, TraderAccount>, Map<CounterType, Integer>>();

    public synchronized void updateStats(Pair<Exchange, TraderAccount> key, CounterType type, int count) {
        Map<CounterType, Integer> keyCounters = counters.get(key);
        if (keyCounters == null) {
            keyCounters = new EnumMap<CounterType, Integer>(CounterType.class);
            counters.put(key, keyCounters);
        }
        Integer current = keyCounters.get(type);
        keyCounters.put(type, Integer.valueOf((current == null ? 0 : current.intValue()) + count));
    }

    /**
     * @return the counter's total for the exchange and trader account, 0 when never counted
     */
    public synchronized int getStats(Pair<Exchange, TraderAccount> key, CounterType type) {
        Map<CounterType, Integer> keyCounters = counters.get(key);
        Integer current = keyCounters == null ? null : keyCounters.get(type);
        return current == null ? 0 : current.intValue();
    }
}
