package com.peltalor.api;

/**
 * A daily prompt date contract.
 */
public interface DailyPrompts extends Contract {
}
