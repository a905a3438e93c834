package com.peltalor.util.dingo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Filter applied to logged items in the dingo log player. Values are checked against one pattern
 * per key ("Exchange", "Commodity", "Contract", "Order"), and message ids can be hidden.
 */
public class DingoFilter {

    private final Map<String, Pattern> patterns;
    private final Set<String> hiddenMessageIds;

    /**
     * @param patterns the pattern each value must match in full, by key; keys without a pattern
     *            are not checked
     * @param hiddenMessageIds the message ids to filter out
     */
    public DingoFilter(Map<String, Pattern> patterns, Set<String> hiddenMessageIds) {
        // These are copies, so later changes to the caller's map or set do not change the filter.
        this.patterns = patterns == null ? Collections.<String, Pattern>emptyMap()
                : new HashMap<String, Pattern>(patterns);
        this.hiddenMessageIds = hiddenMessageIds == null ? Collections.<String>emptySet()
                : new HashSet<String>(hiddenMessageIds);
    }

    /**
     * A value is filtered out when the key has a pattern and the value does not match all of it.
     * A missing (null) value is not checked.
     */
    public boolean isFilteredOut(String key, String value) {
        Pattern p = patterns.get(key);
        // matches needs the whole value: "EU.*" keeps "EUREX", while "UR" filters it out.
        return p != null && value != null && !p.matcher(value).matches();
    }

    /**
     * @return true if messages with this id are hidden
     */
    public boolean isMessageFilteredOut(String messageId) {
        // A null id is never hidden.
        return messageId != null && hiddenMessageIds.contains(messageId);
    }
}
