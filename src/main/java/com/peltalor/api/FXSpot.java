package com.peltalor.api;

/**
 * A spot foreign exchange contract.
 */
public interface FXSpot extends Contract {
}
