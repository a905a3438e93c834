/*
 * Listens on one port and passes each accepted socket, wrapped in a MessageSocket, to the subclass
 * through handleNewConnection. All of this runs on the thread that calls run. The loop stops when
 * kill is called or when accept fails, and the server socket is then closed.
 */
package com.peltalor.msghandler;

import com.peltalor.util.dingo.MessageLogger;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class AcceptThread implements Runnable
{

    private int portForAccept;
    /**
     * Passed to every MessageSocket this thread creates, as is msgLogger.
     */
    private boolean isClientHS;
    private boolean bTerminate = false;
    private ServerSocket servSock = null;
    Logger logger = Logger.getLogger(AcceptThread.class);
    private MessageLogger msgLogger;

    public AcceptThread(int port, boolean clientHs, MessageLogger msgLogger)
    {
        portForAccept = port;
        isClientHS = clientHs;
        this.msgLogger = msgLogger;
    }

    public void run()
    {
        logger.info("AcceptThread started for port " + portForAccept);
        try
        {
            servSock = new ServerSocket(portForAccept);
        }
        catch (Exception sockErr)
        {
            logger.error("Failure creating ServerSocket in AcceptThread " + portForAccept, sockErr);
            // Setting the flag here makes the loop test stop before it reaches the null server
            // socket.
            bTerminate = true;
        }

        while (!bTerminate && !servSock.isClosed())
        {
            try
            {
                // Blocks until a client connects; kill closes the server socket, which makes this
                // call throw and ends the loop.
                Socket sock = servSock.accept();
                logger.info("AcceptThread " + portForAccept + " accepted new socket connection from " + sock.toString());
                // A failure while handling one connection is only logged, so the thread keeps
                // accepting new ones.
                try
                {
                    if (sock.isConnected())
                    {
                        handleNewConnection(new MessageSocket(sock, isClientHS, msgLogger));
                    }
                }
                catch (Exception handleErr)
                {
                    logger.error("Failure handling connection in AcceptThread " + portForAccept, handleErr);
                }
            }
            catch (Exception err)
            {
                logger.error("Failure during accept stage in AcceptThread " + portForAccept, err);
                bTerminate = true;
            }
        }
        if (servSock != null)
        {
            try
            {
                servSock.close();
            }
            catch (Exception closeErr)
            {
                logger.error("Exception while closing server socket " + portForAccept, closeErr);
            }
        }
        servSock = null;
    }

    public void kill()
    {
        logger.info("Kill has been called on AcceptThread " + portForAccept);
        // Closing the socket below wakes a blocked accept, and the flag then keeps the loop from
        // continuing.
        bTerminate = true;
        if (servSock != null)
        {
            try
            {
                servSock.close();
            }
            catch (Exception err)
            {
                logger.error("Exception while closing server socket " + portForAccept, err);
            }
        }
    }

    public abstract void handleNewConnection(MessageSocket mSock);

}
