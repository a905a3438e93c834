package com.peltalor.api;

/**
 * Manages a session's market exposure limits; a session may have none.
 */
public interface MelManager {
}
