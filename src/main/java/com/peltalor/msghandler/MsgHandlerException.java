/*
 * Checked exception for message handling failures, built from a text or a wrapped cause.
 */
package com.peltalor.msghandler;

public class MsgHandlerException extends Exception{

	public MsgHandlerException(String err) {
		super(err);
	}

	public MsgHandlerException(Exception e) {
		super(e);
	}
}
