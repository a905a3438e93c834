/*
 * Message 4721 maps one contract category (CCat) to trader accounts, taking one TA value from each
 * sub-message. The private TradingAccountGroupUserPairHandler binds id 4721 to this class and
 * gives no destination id. getUpdater returns a listener that, once started, registers with the
 * static MESSAGE_HANDLER and passes each mapping arriving on its session's connection to
 * Permissions. stop unregisters it. setValues rebuilds the account list from scratch on every
 * call, replacing what was there.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JAPIUpdater;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.server.Permissions;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ContractCategoryTraderAccountMapping extends AbstractStasObject {
    private static final Logger LOGGER = Logger.getLogger(ContractCategoryTraderAccountMapping.class);

    private final List<String> traderAccounts = new ArrayList<String>();
    /**
     * Static and shared, so every started updater across sessions is offered every mapping and
     * must filter by connection.
     */
    public static final MessageHandler<ContractCategoryTraderAccountMapping> MESSAGE_HANDLER = new TradingAccountGroupUserPairHandler("4721");

    public ContractCategoryTraderAccountMapping() {
        super("4721");
    }

    public static JAPIUpdater getUpdater(JSession session) {
        return new TradingAccountContractCategoryPairUpdater(session);
    }

    public String getContractCategory() {
        return getValue("CCat");
    }

    /**
     * Returns the live list, not a copy; caller edits change this object and are lost on the next
     * setValues.
     */
    public List<String> getTraderAccounts() {
        return traderAccounts;
    }

    @Override
    public void setValues(StasMessage message, MessageHandler messageHandler) {
        super.setValues(message, messageHandler);

        // Clearing first stops a repeated setValues from piling up duplicates; a sub-message
        // without TA adds null, since the value is not checked.
        traderAccounts.clear();
        for (SubMessage sm : message.getSubMessages()) {
            traderAccounts.add(sm.getMessage().getValue("TA"));
        }
    }

    private static class TradingAccountGroupUserPairHandler extends AbstractMessageHandler<ContractCategoryTraderAccountMapping> {
        private String messageID;

        public TradingAccountGroupUserPairHandler(String messageID) {
            this.messageID = messageID;
        }

        @Override
        protected Class<ContractCategoryTraderAccountMapping> getDestinationClass() {
            return ContractCategoryTraderAccountMapping.class;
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

    private static class TradingAccountContractCategoryPairUpdater implements StasObjectListener<ContractCategoryTraderAccountMapping>, JAPIUpdater {
        private JSession session;

        public TradingAccountContractCategoryPairUpdater(JSession session) {
            this.session = session;
        }

        @Override
        public void start() {
            // Until start is called, no mapping reaches Permissions through this updater.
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
        public void newObject(ContractCategoryTraderAccountMapping object, StasConnection connection) {
            // Reference comparison; mappings from other sessions' connections are skipped here.
            if (connection != getConnection()) {
                return;
            }

            Permissions.getInstance().addContractCategoryTraderAccountMapping(object);
        }
    }
}
