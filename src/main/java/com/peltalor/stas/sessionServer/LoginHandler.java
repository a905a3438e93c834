/*
 * On each Login message, it records the user, tags a socket connection with that name, and runs
 * the full download on that connection.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.stas.Login;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasServerSocketConnection;

/**
 * LoginHandler listens for login requests and performs the download if it gets one.
 */
public class LoginHandler implements StasObjectListener<Login> {

    private Download download;

    /**
     * One handler serves all connections, so this holds only the user from the most recent login.
     */
    private String user;

    LoginHandler(Download download) {
        this.download = download;
        Login.MESSAGE_HANDLER.addListener(this);
    }

    public void newObject(Login object, StasConnection connection) {
        user = object.getUser();
        // Other connection types skip the tagging, but performDownLoad still casts them and fails.
        if (connection instanceof StasServerSocketConnection) {
            ((StasServerSocketConnection)connection).setUserName(user);
        }
        download.performDownLoad(connection,user);
    }

    public String getUser() {
        return user;
    }

}
