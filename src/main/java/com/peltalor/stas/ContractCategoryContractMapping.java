/*
 * Message 4731 maps one contract category (CCat) to contracts, with each sub-message giving an
 * exchange and a contract that are stored joined as "Ex|C". A private handler binds id 4731 to
 * this class and gives no destination id. getUpdater returns a listener that, once started,
 * registers with the static MESSAGE_HANDLER and passes each mapping arriving on its session's
 * connection to Permissions. stop unregisters it. setValues rebuilds the contract list from
 * scratch on every call.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ContractCategoryContractMapping extends AbstractStasObject {
    private static final Logger LOGGER = Logger.getLogger(ContractCategoryContractMapping.class);

    private static final String DELIMITER = "|";
    /**
     * A single static handler, so every started updater from any session receives every mapping.
     */
    public static final MessageHandler<ContractCategoryContractMapping> MESSAGE_HANDLER = new ContractCategoryContractPairHandler("4731");

    private final List<String> contracts = new ArrayList<String>();

    public ContractCategoryContractMapping() {
        super("4731");
    }

    public static JAPIUpdater getUpdater(JSession session) {
        return new ContractCategoryContractPairUpdater(session);
    }

    public String getContractCategory() {
        return getValue("CCat");
    }

    /**
     * Returns the live list, not a copy; caller edits change this object and are lost on the next
     * setValues.
     */
    public List<String> getContracts() {
        return contracts;
    }

    @Override
    public void setValues(StasMessage message, MessageHandler messageHandler) {
        super.setValues(message, messageHandler);

        // Clearing first stops a repeated setValues from piling up duplicates; sub-messages with
        // Ex "A" and C "B" add "A|B".
        contracts.clear();
        for (SubMessage sm : message.getSubMessages()) {
            contracts.add(sm.getMessage().getValue("Ex") + DELIMITER + sm.getMessage().getValue("C"));
        }
    }

    private static class ContractCategoryContractPairHandler extends AbstractMessageHandler<ContractCategoryContractMapping> {
        private String messageID;

        public ContractCategoryContractPairHandler(String messageID) {
            this.messageID = messageID;
        }

        @Override
        protected Class<ContractCategoryContractMapping> getDestinationClass() {
            return ContractCategoryContractMapping.class;
        }

        @Override
        public String getMessageId() {
            return messageID;
        }

        @Override
        public String getDestinationId(StasMessage message) {
            // Mappings are not keyed by any destination id.
            return null;
        }
    }

    private static class ContractCategoryContractPairUpdater implements StasObjectListener<ContractCategoryContractMapping>, JAPIUpdater {
        private JSession session;

        public ContractCategoryContractPairUpdater(JSession session) {
            this.session = session;
        }

        @Override
        public void start() {
            // Until start is called, this updater receives no mappings.
            MESSAGE_HANDLER.addListener(this);
        }

        @Override
        public void stop() {
            MESSAGE_HANDLER.removeListener(this);
        }

        @Override
        public StasConnection getConnection() {
            return session.getConnection();
        }

        @Override
        public void newObject(ContractCategoryContractMapping object, StasConnection connection) {
            // Reference comparison; because the handler is shared, this drops mappings that belong
            // to other sessions' connections.
            if (connection != getConnection()) {
                return;
            }

            Permissions.getInstance().addContractCategoryContractMapping(object);
        }
    }
}
