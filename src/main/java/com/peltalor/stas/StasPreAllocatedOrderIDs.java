/*
 * Carries a batch of order IDs in one multi-valued field, created and received under a single
 * message id through one handler.
 */
package com.peltalor.stas;

import java.util.List;

public class StasPreAllocatedOrderIDs extends AbstractStasObject {

	public static MessageHandler<StasPreAllocatedOrderIDs> MESSAGE_HANDLER = new StasPreAllocatedMH();

	public StasPreAllocatedOrderIDs() {
		super("3622");
	}

	public List<String> getOrderIDs() {
		return getMultiValue("OID");
	}

    public void setOrderIds(List<String> orderIds) {
        setMultiValue("OID", orderIds);
    }


	private static class StasPreAllocatedMH extends AbstractMessageHandler<StasPreAllocatedOrderIDs> {

		protected Class<StasPreAllocatedOrderIDs> getDestinationClass() {
			return StasPreAllocatedOrderIDs.class;
		}

		/**
		 * Routes by the "Sts" field rather than by any of the order IDs.
		 */
		public String getDestinationId(StasMessage message) {
			return message.getValue("Sts");
		}

		public String getMessageId() {
			return "3622";
		}
	}
}
