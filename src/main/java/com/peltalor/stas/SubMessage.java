/*
 * Wraps a StasMessage as one entry of a repeated group, forwarding field values to it until the
 * group-end key "EG>" arrives.
 */
package com.peltalor.stas;

import java.io.Serializable;

public class SubMessage implements Serializable {
	private StasMessage subMessage;
	private int groupId;
	private boolean isCompleted = false;

	public SubMessage(StasMessage message, int groupId) {
		this.subMessage = message;
		this.groupId = groupId;
	}

	/**
	 * "EG>" finishes this entry only when the wrapped message is not filling its own nested group;
	 * otherwise it is passed down so the inner group ends first. The completing "EG>" is not
	 * stored, and once set the flag never resets.
	 */
	public void setValue(String key, String value) {
		if (key.equals("EG>") && !subMessage.isCurrentlyPopulatingSubMessage()) {
			isCompleted = true;
		} else {
			subMessage.setValue(key, value);
		}
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public int getGroupId() {
		return groupId;
	}

	public StasMessage getMessage() {
		return subMessage;
	}
}
