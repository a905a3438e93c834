package com.peltalor.api.common;

/**
 * A piece of work a session runs off the caller's thread. Tasks added to a session run one at a
 * time, in the order they were added, on the session's background thread.
 *
 * @see AbstractSession#addBackgroundTask(BackgroundTask)
 */
public interface BackgroundTask {

    /**
     * Tasks run one at a time, so the next waits until this returns.
     */
    void runInBackground();
}
