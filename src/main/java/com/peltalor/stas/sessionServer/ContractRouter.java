/*
 * Broadcasts each tradable newly added to any exchange's tradable list as a contract-date message
 * to every connected client. The constructor attaches one shared listener to each exchange present
 * in the session's exchange list at that moment, and dispose detaches it by walking the same list.
 * Download.createContractDateObject does the conversion, and tradables it turns into null are not
 * sent.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Exchange;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasServerSocketConnection;
import com.peltalor.util.Disposable;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * ContractRouter listens for contract downloads from the back-end session and routes them to the STAS client.
 */
public class ContractRouter implements Disposable {

    /**
     * A single instance is registered on every exchange's tradable model, so it takes the changed
     * model from the event source rather than holding one itself.
     */
    private ContractAddedListener contractAddedListener = new ContractAddedListener();

    private Session session;
    private ListModel exchanges;

    private Download download;

    public ContractRouter(StasSessionServer server,Download download) {
        this.download = download;
        session = server.getSession();
        exchanges = session.getRefDataManager().getExchanges();
        addListeners();
    }

    private void addListeners() {
        for (int i=0;i<exchanges.getSize();i++) {
            Exchange exchange = (Exchange) exchanges.getElementAt(i);
            exchange.getTradables().addListDataListener(contractAddedListener);
        }
    }

    private void removeListeners() {
        for (int i=0;i<exchanges.getSize();i++) {
            Exchange exchange = (Exchange) exchanges.getElementAt(i);
            exchange.getTradables().removeListDataListener(contractAddedListener);
        }
    }

    public void dispose() {
        removeListeners();
    }

    private class ContractAddedListener implements ListDataListener {
        public void contentsChanged(ListDataEvent e) {
        }

        public void intervalAdded(ListDataEvent e) {
            ListModel tradables = (ListModel) e.getSource();
            // Index1 is inclusive, so an event for one new tradable at position 4 has index0 =
            // index1 = 4 and runs once.
            for (int i=e.getIndex0();i<= e.getIndex1();i++) {
                Tradable t = (Tradable) tradables.getElementAt(i);
                STASContractDate contractDate = download.createContractDateObject(t);
                if (contractDate != null) {
                    StasServerSocketConnection.sendToAll(contractDate,null);
                }
            }
        }

        public void intervalRemoved(ListDataEvent e) {
        }
    }
}
