/*
 * Builds a session from the "live" JNLP property. Only the value TRUE, in any letter case, gives a
 * live session; a missing property or any other value gives false.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;
import com.peltalor.util.SystemPropertyReader;

import org.apache.log4j.Logger;

/**
 * Factory class for sessions
 */
public class JSessionFactory extends SessionFactory {
	
	private static Logger logger = Logger.getLogger(JSessionFactory.class);
	
	/**
     * Gets a session.
     * @return session
     */
    @Override
    public Session getSession() {
        String configEnvironment = SystemPropertyReader.getJNLPProperty("live");
        final boolean isLive = configEnvironment != null && configEnvironment.equalsIgnoreCase("TRUE");
        return new JSession(isLive);
    }
}
