package com.peltalor.stas;

/**
 * Listeners are parameterised by the StasObject subtype they accept, and each callback also
 * receives the connection the object arrived on.
 */
public interface StasObjectListener<TYPE extends StasObject> {

	/**
	 * Called when a new StasObject is received.
	 * @param obj the new object.
	 * @param conn the StasConnection that the object came from.
	 */
	void newObject(TYPE obj, StasConnection conn);
}
