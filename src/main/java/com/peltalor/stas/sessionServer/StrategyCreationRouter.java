/*
 * Turns each StrategyCreation message into a STASContractDate with the same exchange, commodity,
 * contract date and externals, and gives it a fixed maturity. The result goes straight to the
 * STASContractDate handler together with the originating connection. The router registers in the
 * constructor and unregisters in dispose.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Session;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StrategyCreation;
import com.peltalor.util.Disposable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StrategyCreationRouter implements StasObjectListener<StrategyCreation>, Disposable {

    private static final String DATE_ONLY_FORMAT_STRING = "yyyyMMdd";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<DateFormat> DATE_ONLY_FORMAT = new ThreadLocal<DateFormat>() {
        protected synchronized DateFormat initialValue() {
            return new SimpleDateFormat(DATE_ONLY_FORMAT_STRING);
        }
    };

    private StasSessionServer server;
    private Session session;

    public StrategyCreationRouter(StasSessionServer server) {
        this.server = server;
        this.session = server.getSession();

        StrategyCreation.MESSAGE_HANDLER.addListener(this);
    }

    public void newObject(StrategyCreation object, StasConnection connection) {
        STASContractDate date = new STASContractDate();
        date.setExchange(object.getExchange());
        date.setCommodity(object.getCommodity());
        date.setContractDate(object.getContractDate());
        date.setExternals(object.getExternals());
        date.setDestination(STASContractDate.MESSAGE_HANDLER);
        
        //fixed maturity date for every created strategy
        try {
	        // The one parsed value serves as both expiry and last trade date; if parsing fails,
	        // both stay unset and the message is still passed on.
	        Date maturity = DATE_ONLY_FORMAT.get().parse("20180131");
	        date.setExpiryDate( maturity );
	        date.setLastTradeDate( maturity );
        } catch(ParseException e) {
        	
        }
        // Calls the handler directly instead of writing to the connection, so local
        // STASContractDate listeners process the object as though it had arrived on that
        // connection.
        STASContractDate.MESSAGE_HANDLER.newObject(date, connection);
    }

	public void dispose() {
        StrategyCreation.MESSAGE_HANDLER.removeListener(this);
	}
}
