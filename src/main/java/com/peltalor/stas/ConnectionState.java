/*
 * Connection lifecycle states, including a separate ERROR state.
 */
package com.peltalor.stas;

public enum ConnectionState {
	CLOSED, CONNECTING, CONNECTED, ERROR;
}
