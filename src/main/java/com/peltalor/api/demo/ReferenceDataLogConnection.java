/*
 * Builds the fixed list of message handlers that StasLogConnection is constructed with, filled
 * once when the class loads. The list covers exchanges, trader accounts, contract dates, order
 * types, currencies and rating exceptions, each with add, update and delete handlers. It also
 * covers ratings, download completion, login success, SOD position messages and the EOS sequence.
 */
package com.peltalor.api.demo;

import com.peltalor.stas.DownloadComplete;
import com.peltalor.stas.LoginSucceeded;
import com.peltalor.stas.MessageHandler;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasCurrency;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasLogConnection;
import com.peltalor.stas.StasOrderType;
import com.peltalor.stas.StasPosition;
import com.peltalor.stas.StasRating;
import com.peltalor.stas.StasRatingException;
import com.peltalor.stas.StasTraderAccount;
import com.peltalor.stas.eos.EndOfEOS;
import com.peltalor.stas.eos.EndOfEOSDataSync;
import com.peltalor.stas.eos.SODNLVAdjustment;
import com.peltalor.stas.eos.StartOfEOS;
import com.peltalor.stas.eos.StartOfEOSDataSync;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ReferenceDataLogConnection extends StasLogConnection {

    /**
     * Shared by every instance and filled by the static block before any constructor can run.
     * Because the list is public and mutable, anything added to it before construction is also
     * passed to super.
     */
    public static final List<MessageHandler> HANDLERS = new ArrayList<MessageHandler>();
    static {
        HANDLERS.add(StasExchange.MESSAGE_HANDLER);
        HANDLERS.add(StasExchange.MESSAGE_HANDLER_UPD);
        HANDLERS.add(StasExchange.MESSAGE_HANDLER_DEL);
        HANDLERS.add(StasTraderAccount.MESSAGE_HANDLER);
        HANDLERS.add(StasTraderAccount.MESSAGE_HANDLER_UPD);
        HANDLERS.add(StasTraderAccount.MESSAGE_HANDLER_DEL);
        HANDLERS.add(STASContractDate.MESSAGE_HANDLER);
        HANDLERS.add(STASContractDate.MESSAGE_HANDLER_UPD);
        HANDLERS.add(STASContractDate.MESSAGE_HANDLER_DEL);
		HANDLERS.add(StasOrderType.MESSAGE_HANDLER);
		HANDLERS.add(StasOrderType.MESSAGE_HANDLER_UPD);
		HANDLERS.add(StasOrderType.MESSAGE_HANDLER_DEL);
        HANDLERS.add(StasCurrency.MESSAGE_HANDLER);
		HANDLERS.add(StasCurrency.MESSAGE_HANDLER_UPD);
		HANDLERS.add(StasCurrency.MESSAGE_HANDLER_DEL);
		
        // StasRating registers only its base handler, unlike the other reference types, which also
        // get update and delete handlers.
        HANDLERS.add(StasRating.MESSAGE_HANDLER);
        HANDLERS.add(StasRatingException.MESSAGE_HANDLER);
        HANDLERS.add(StasRatingException.MESSAGE_HANDLER_UPD);
        HANDLERS.add(StasRatingException.MESSAGE_HANDLER_DEL);
        
        HANDLERS.add(DownloadComplete.MESSAGE_HANDLER);
        HANDLERS.add(LoginSucceeded.MESSAGE_HANDLER);
        HANDLERS.add(StasPosition.MESSAGE_HANDLER_SOD);
        HANDLERS.add(StasPosition.MESSAGE_HANDLER_SOD_UPD);
        HANDLERS.add(StasPosition.MESSAGE_HANDLER_SOD_DEL);

        // Handlers for the EOS messages from StartOfEOS through EndOfEOS, including the data sync
        // markers and SODNLVAdjustment.
        HANDLERS.add(StartOfEOS.MESSAGE_HANDLER);
        HANDLERS.add(StartOfEOSDataSync.MESSAGE_HANDLER);
        HANDLERS.add(SODNLVAdjustment.MESSAGE_HANDLER);
        HANDLERS.add(EndOfEOSDataSync.MESSAGE_HANDLER);
        HANDLERS.add(EndOfEOS.MESSAGE_HANDLER);
    }

    /**
     * The FileNotFoundException comes from the StasLogConnection constructor, which receives the
     * shared list.
     */
    public ReferenceDataLogConnection() throws FileNotFoundException {
        super(HANDLERS);
    }

}
