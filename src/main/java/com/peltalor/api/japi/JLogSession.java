/*
 * Runs a session against a StasLogConnection. It starts its updaters and download-complete
 * listener as soon as it is built, and writes its messages to japi.log in the logging directory.
 * initialise can start the connection later, and setPriceFeed connects a price feed to the live
 * environment.
 */
package com.peltalor.api.japi;

import com.peltalor.api.PriceFeed;
import com.peltalor.api.StartupParams;
import com.peltalor.stas.DownloadComplete;
import com.peltalor.stas.StasLogConnection;
import com.peltalor.util.EnvironmentType;
import com.peltalor.util.config.Config;
import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.logging.LoggingUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A JSession that is driven by a StasLogConnection.
 */
public class JLogSession extends JSession {

	private static Logger logger = Logger.getLogger(JLogSession.class);

	public JLogSession(StasLogConnection connection) {
		super(false);
		this.connection = connection;
		params = new StartupParams();
		params.type = Config.getApplication();
		// need to register all our update listeners to start
		startUpdaters();
		downloadCompleteListener = new DownloadCompleteEvent();
		DownloadComplete.MESSAGE_HANDLER.addListener(downloadCompleteListener);
		setSessionState(3, null, null, -1);
		// set up the dingo logger.
		try {
			LoggingUtils lu = LoggingUtils.getInstance();
			// If the file cannot be opened, the error is logged and construction still completes
			// without assigning the message logger.
			dingoLogger = new MessageLogger(new FileOutputStream(new File(new File(lu.getLogDir()), "japi.log")),
					"japi");
		} catch (FileNotFoundException e) {
			logger.error("Unable to create japi message logger", e);
		}
	}

	@Override
	public boolean initialise(StartupParams params, HashMap initValues) {
		this.params = params;
		startUpdaters();
		if (initValues.get("CONTROLLED") == null) {
			connection.start();
		}
		downloadCompleteListener = new DownloadCompleteEvent();
		DownloadComplete.MESSAGE_HANDLER.addListener(downloadCompleteListener);
		return true;
	}

	@Override
	public void setPriceFeed(PriceFeed pricefeed) {
		this.priceFeed = pricefeed;
		// An IOException from either call is logged, and the feed stays assigned to the session.
		try {
			pricefeed.setPriceSubscriptionManager(priceSubscriptionMgr);
			pricefeed.connect(EnvironmentType.LIVE);
		} catch (IOException e) {
			logger.error(e);
		}
	}
}
