/*
 * Packs several new orders and fills into one 3310 message as sub-objects, told apart by group id:
 * orders go under BATCHCOUNT (2) and fills under 0. getOrderObjects and getFillObjects rebuild
 * typed objects by filtering sub-messages on those same ids, so the add and get sides must agree.
 * The batch id is kept in a field and copied onto each order as it is added. send stamps CTX with
 * the current time in every sub-message before delegating.
 */
package com.peltalor.stas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApiNewWholeSaleOrder
			extends AbstractStasObject {

	public static MessageHandler<ApiNewWholeSaleOrder> MESSAGE_HANDLER = new DefaultMessageHandler<ApiNewWholeSaleOrder>(ApiNewWholeSaleOrder.class, null, "3310");

	private String batchId;
	/**
	 * Serves both as the group id for order sub-objects and as the batch count written into each
	 * order.
	 */
	private static final int BATCHCOUNT = 2;

	public ApiNewWholeSaleOrder() {
		super("3310");
	}

	public ApiNewWholeSaleOrder(String batchId) {
		super("3310");
		this.batchId = batchId;
	}

	/**
	 * Copies the batch id current at add time; orders added before setBatchId receive BtID through
	 * setValueToAllSubMessages instead.
	 */
	public void addNewOrder(ApiNewOrder order) {
		order.setBatchId(batchId);
		order.setBatchCount(BATCHCOUNT);
		addSubObject(order, BATCHCOUNT);
	}

    public void addFill(StasFill fill) {
        addSubObject(fill, 0);
    }

	public void setBatchId(String id) {
		batchId = id;
		setValueToAllSubMessages("BtID", id);
	}

	public String getBatchId() {
		List<ApiNewOrder> group = getOrderObjects();
		// Lazily recovers the id from the first order when none was set, for example after the
		// message was filled from received data.
		if (batchId == null && group != null && group.size() > 0) {
			ApiNewOrder m = group.get(0);
			batchId = m.getBatchId();
		}
		
		return batchId;
	}

	public List<ApiNewOrder> getOrderObjects() {
		List<SubMessage> subMessages = getSubMessages();
		// Returns null when there is no sub-message list, and an empty list when no sub-message
		// has group 2.
		if (subMessages == null)
			return null;
		
		List<ApiNewOrder> result = new ArrayList<ApiNewOrder>();
		for (SubMessage sub : subMessages) {
			int id = sub.getGroupId();
			
			if (id == BATCHCOUNT) {
				ApiNewOrder n = new ApiNewOrder();
				n.setValues(sub.getMessage(), ApiNewOrder.MESSAGE_HANDLER);
				result.add(n);
			}
		}
		
		return result;
	}

    public List<StasFill> getFillObjects() {
        List<SubMessage> subMessages = getSubMessages();
        if (subMessages == null)
            return null;

        List<StasFill> result = new ArrayList<StasFill>();
        for (SubMessage sub : subMessages) {
            int id = sub.getGroupId();

            if (id == 0) {
                StasFill fill = new StasFill();
                fill.setValues(sub.getMessage(), StasFill.MESSAGE_HANDLER);
                result.add(fill);
            }
        }

        return result;
    }

	@Override
	public void send(MessageChannel socket) throws IOException {
		// Sets the time just before sending, so every sub-message carries the send time and not
		// the build time.
		setDateValueInSubMessages("CTX", new Date());

		super.send(socket);
	}
}
