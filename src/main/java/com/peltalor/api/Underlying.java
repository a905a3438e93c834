package com.peltalor.api;

/**
 * A tradable that options are written on.
 */
public interface Underlying extends Tradable {
}
