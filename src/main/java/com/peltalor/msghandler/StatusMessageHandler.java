/*
 * Keeps the latest status of each device per exchange and pushes changes to the listeners
 * registered for that exchange. handleStatusMessage creates or updates the device record, then
 * notifies only that exchange's listeners. A listener added later is sent the current status of
 * every known device in its exchange at once. Every entry point synchronizes on the handler, so
 * listener callbacks run while its lock is held.
 */
package com.peltalor.msghandler;

import com.peltalor.api.common.ConnectivityStatusMgr;
import com.peltalor.msghandler.pricemsgs.OperationalStatusMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles incoming status messages, and lets listeners subscribe
 * to connectivity status events per exchange.
 *
 */
public class StatusMessageHandler implements ConnectivityStatusMgr {

	private static Logger logger = Logger.getLogger(StatusMessageHandler.class);
	
	/**
	 * Maps exchange name to device name to that device's last known status; this code adds entries
	 * but never removes them.
	 */
	private Map<String, Map<String, Device>> exchanges = new HashMap<String, Map<String, Device>>();
	
	//Listeners by exchange name...
	private Map<String, List<ConnectivityStatusListener>> listeners = new HashMap<String, List<ConnectivityStatusListener>>();
	
	@Override
	public synchronized void addConnectivityListener(String exchange,
			ConnectivityStatusListener listener) {
		List<ConnectivityStatusListener> ll = listeners.get(exchange);
		if (ll == null) {
			ll = new ArrayList<ConnectivityStatusListener>();
			listeners.put(exchange, ll);
		}
		// Adding the same listener twice puts it in the list twice, so it is then notified twice
		// for each event.
		ll.add(listener);
		
		//Notify the new listener of the current state of all devices in the exchange...
		Map<String, Device> exchDevices = exchanges.get(exchange);
		if (exchDevices != null) {
			for (Device d : exchDevices.values()) {
				listener.newConnectivityStatus(d.getName(), d.getStatus());
			}
		}
	}

	@Override
	public synchronized void removeConnectivityListener(
			ConnectivityStatusListener listener) {
		// The list is looked up by the listener's own getExchangeName(), so removal only works if
		// that matches the exchange it was added under.
		List<ConnectivityStatusListener> ll = listeners.get(listener.getExchangeName());
		if (ll != null) {
			ll.remove(listener);
		}
	}
	
	synchronized void handleStatusMessage(OperationalStatusMsg m) {
		//If exchange is blank, it is not a valid message, so dont process...
		String exchange = m.getExchange();
		// A null or blank exchange drops the message with no state change and no event.
		if (exchange != null && exchange.trim().length() > 0) {		
			Map<String, Device> exchDevices = exchanges.get(m.getExchange());
			if (exchDevices == null) {
				exchDevices = new HashMap<String, StatusMessageHandler.Device>();
				exchanges.put(m.getExchange(), exchDevices);
			}
			
			Device device = exchDevices.get(m.getDeviceName());
			if (device == null) {
				device = new Device(m.getDeviceName(), m.getStatus());
			} else {
				// An existing device is updated in place, so the put below just stores the same
				// object again.
				device.status = m.getStatus();
			}
					
			exchDevices.put(m.getDeviceName(), device);
			
			fireConnectivityStatusEvent(m.getExchange(), device);
		}
	}
	
	private synchronized void fireConnectivityStatusEvent(String exchange, Device device) {
		List<ConnectivityStatusListener> ll = listeners.get(exchange);
		if (ll != null) {
			for (ConnectivityStatusListener listener : ll) {
				listener.newConnectivityStatus(device.getName(), device.getStatus());
			}
		}
	}	
	
	private class Device {
		private String name;
		private Integer status;
		
		public Device(String name, Integer status) {
			this.name = name;
			this.status = status;
		}

		public String getName() {
			return name;
		}

		public Integer getStatus() {
			return status;
		}		
	}
}
