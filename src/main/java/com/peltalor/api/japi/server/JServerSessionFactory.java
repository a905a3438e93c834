/*
 * Creates one JServerSession on the first getSession call, passing Config.isLive(), and returns
 * that same session on every later call.
 */
package com.peltalor.api.japi.server;

import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;
import com.peltalor.api.japi.JServerSession;
import com.peltalor.util.config.Config;

public class JServerSessionFactory extends SessionFactory {

    private Session session;

    @Override
    public Session getSession() {
        if (session == null) {
            session = new JServerSession(Config.isLive(), false);
        }
        return session;
    }
}
