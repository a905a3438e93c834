package com.peltalor.util.dingo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A source of logged items for the dingo log player: it loads a message log from a directory,
 * hands out its items in sequence order, and saves (possibly edited) items to a new log.
 */
public interface DingoPlayer {

    /**
     * @return the name of this player's log, e.g. "stas"
     */
    String getDingoPlayerName();

    /**
     * Returns the next item if its sequence number is at most the given one, otherwise null; the
     * item is then kept until its turn.
     */
    DingoPlayItem getLogItem(int sequenceNumber) throws Exception;

    /**
     * @return true while items remain to be handed out
     */
    boolean hasMoreToLoad();

    /**
     * @return the creators of the kinds of item that can be added in the player
     */
    List<LogPlayerItemCreator> getCreators();

    /**
     * Writes the item to the log of the save directory.
     */
    void save(DingoPlayItem item) throws IOException;

    /**
     * Opens this player's log in the directory.
     *
     * @return false if the log cannot be opened
     */
    boolean setLoadDirectory(File directory);

    /**
     * Creates this player's log in the directory for {@link #save(DingoPlayItem)}.
     */
    void setSaveDirectory(File directory) throws FileNotFoundException;

    /**
     * @return the keys the filter set by {@link #setFilter(Map)} may hold
     */
    String[] getFilterKeys();

    /**
     * Sets the patterns loaded messages must match, by filter key; null loads every message.
     */
    void setFilter(Map<String, Pattern> filter);
}
