package com.peltalor.util.dingo;

/**
 * Makes new items of one kind in the dingo log player; toString gives the name shown for the
 * kind.
 */
public interface LogPlayerItemCreator {

    /**
     * Creates an empty item logged as received, to be played at the given sequence number.
     *
     * @return the new item, or null if it cannot be made
     */
    DingoPlayItem createReceived(long sequence);
}
