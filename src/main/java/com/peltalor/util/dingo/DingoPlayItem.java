package com.peltalor.util.dingo;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * One logged item in the dingo log player: the decoded object, the header of its log record and
 * the text of the original message.
 */
public interface DingoPlayItem {

    boolean isEnabled();

    /**
     * A disabled item is skipped when played.
     */
    void setEnabled(boolean enabled);

    /**
     * Replays the item.
     *
     * @return true if the item counts as played
     */
    boolean play();

    /**
     * @return true if the original message matches all of the pattern
     */
    boolean match(Pattern pattern);

    Date getTimeStamp();

    DingoLogHeader getHeader();

    /**
     * @return the decoded object the item carries
     */
    Object getObject();

    String getOriginalMessage();

    /**
     * Rebuilds the original message from the (edited) object.
     */
    void reCreateMessage();

    DingoPlayer getLogPlayer();

    /**
     * Checks the item against the filter; see DingoFilter for how null values and message ids are
     * treated.
     */
    boolean isFilteredOut(DingoFilter filter);

    /**
     * @return a copy of the item, or null if it cannot be copied
     */
    DingoPlayItem copy();

    /**
     * The reason last set with setFailureReason.
     */
    String getFailureReason();

    void setFailureReason(String reason);
}
