/*
 * A connection thread repeatedly opens a channel from the subclass's createChannel, logs in, and
 * reads messages into the queue until running goes false. It then either sleeps and reconnects or
 * stops. running is shared by the read loop, close and the heartbeat task. close(false) ends the
 * current read loop and keeps reconnection, while close() also turns reconnection off. write and
 * close are synchronized on the instance, and listeners get the queue's message count after each
 * received message.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractStasSocketConnection extends AbstractStasConnection implements StasSocketConnection
{
    private static Logger logger = Logger.getLogger(AbstractStasSocketConnection.class);

    /**
     * Used as the Timer period, so it is in milliseconds: 5000 means a heartbeat every five
     * seconds.
     */
    protected int heartbeatInterval = 5 * 1000;
    protected int timeout = 15000;

    /**
     * Passed to sleep between connection attempts, so it is in milliseconds.
     */
    protected int reconnectionInterval = 1000;
    private MessageLogger msgLogger;
    protected boolean running = false;
    protected boolean loggedInHasBeenSent;
    protected MessageChannel stasConnection = null;
    protected MessageQueue queue = new MessageQueue();
    private Timer handshakeTimer;
    protected boolean logConnectionError = true;
    protected boolean reconnectingEnabled = false;

    protected abstract MessageChannel createChannel() throws IOException;

    protected AbstractStasSocketConnection(String threadName, MessageLogger messageLogger)
    {
        super(threadName);
        msgLogger = messageLogger;
        running = false;
        queue = new MessageQueue();
        state = ConnectionState.CLOSED;
    }

    protected void registerForClientUse()
    {
        queue.registerForClientUse();
    }

    protected void registerForServerUse()
    {
        queue.registerForServerUse();
    }

    protected void registerForControlServerUse()
    {
        queue.registerForControlServerUse();
    }

    @Override
    public void setAutomaticReconnectingEnabled(boolean reconnect)
    {
        reconnectingEnabled = reconnect;
    }

    @Override
    public boolean getAutomaticReconnectingEnabled()
    {
        return reconnectingEnabled;
    }

    @Override
    public int getHeartbeatInterval()
    {
        return heartbeatInterval;
    }

    @Override
    public int getTimeout()
    {
        return timeout;
    }

    @Override
    public long getReconnectionInterval()
    {
        return reconnectionInterval;
    }

    @Override
    public void setHeartbeatInterval(int interval)
    {
        heartbeatInterval = interval;
    }

    @Override
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public abstract boolean isHeartbeatRequired();

    @Override
    public void sendHeartbeat() throws IOException
    {
        // Subclasses that return true from isHeartbeatRequired need to override this, since the
        // timer task catches only IOException.
        throw new IllegalStateException("Default implementation of sendHeartbeat called");
    }

    public MessageQueue getMessageQueue()
    {
        return queue;
    }

    public void setMessageQueue(MessageQueue messageQueue)
    {
        queue = messageQueue;
    }

    public void addMessage(StasMessage m)
    {
        queue.addMessage(m, this);
        synchronized (listeners)
        {
            for (StasConnectionStateListener listener : listeners)
            {
                listener.messagesReceived(queue.getMessageCount());
            }
        }
    }

    /**
     * Returns false when no channel is open. An IOException calls close(false), which keeps
     * reconnection enabled, so run may open a new channel later.
     */
    @Override
    public synchronized boolean write(StasObject object)
    {
        try
        {
            if (stasConnection == null)
            {
                return false;
            }
            object.send(stasConnection);
            return true;
        }
        catch (IOException e)
        {
            logger.error("Exception writing object: " + object, e);
            close(false);
        }
        return false;
    }

    @Override
    public synchronized void close()
    {
        close(true);
    }

    /**
     * The reconnect flag is cleared first, so run sees it once the read loop ends. running is
     * cleared before the channel closes, so the read error that closing causes is not logged again
     * by processIncomingMessage. State and channel are reset even when closing throws.
     */
    protected synchronized void close(boolean isGiveUp)
    {
        if (isGiveUp)
        {
            setAutomaticReconnectingEnabled(false);
        }

        running = false;
        try
        {
            if (stasConnection != null)
            {
                stasConnection.close();
            }
        }
        catch (IOException e)
        {
            logger.log(Level.ERROR, "Exception closing socket", e);
        }
        setConnectionState(ConnectionState.CLOSED);
        stasConnection = null;
    }

    @Override
    public void run()
    {
        for (;;)
        {
            // If setup fails, running stays false, the read loop is skipped, and control goes
            // straight to the reconnect decision.
            setUpConnection();
            // After the first pass the timer already exists and is reused.
            createHeartbeatTimer();
            while (running)
            {
                try
                {
                    processIncomingMessage();
                }
                catch (Exception ex)
                {
                    logger.error("Exception caught processing message", ex);
                }
            }
            // Waits only while reconnection is on, and is checked again after the wait; with
            // reconnection off the heartbeat timer is cancelled and the thread ends.
            if (getAutomaticReconnectingEnabled())
            {
                try
                {
                    sleep(getReconnectionInterval());
                }
                catch (InterruptedException e)
                {
                    // An interrupt only shortens the wait; the loop then reconnects unless
                    // reconnection was turned off.
                    ;
                }
            }
            if (!getAutomaticReconnectingEnabled())
            {
                cancelHeartbeatTimer();
                logger.warn("STAS Connection stopped");
                return;
            }
        }
    }

    /**
     * A null or unconnected channel leaves the state at CONNECTING with running false, so run
     * falls through to the reconnect decision. A failed login or an IOException calls close(false)
     * instead.
     */
    private void setUpConnection()
    {
        logger.log(Level.INFO, "Connecting to Stas");
        setConnectionState(ConnectionState.CONNECTING);

        try
        {
            stasConnection = createChannel();
            if (stasConnection != null && stasConnection.isConnected())
            {
                setConnectionState(ConnectionState.CONNECTED);
                // If a subclass cleared this flag, the next successful connect restores it and
                // logs the reconnection once.
                if (!logConnectionError)
                {
                    logConnectionError = true;
                    logger.log(Level.INFO, "Reconnected to Stas");
                }
                if (login())
                {
                    running = true;
                    logger.log(Level.INFO, "Downloading");
                }
                else
                {
                    close(false);
                    logger.log(Level.ERROR, "Handshaking failed");
                }
            }
        }
        catch (IOException e)
        {
            close(false);
            logger.log(Level.ERROR, "Exception creating message socket.", e);
        }
    }

    protected void processIncomingMessage()
    {
        try
        {
            // A null read just returns; the run loop calls again while running is true.
            StasMessage m = stasConnection.read();
            if (m != null)
            {
                queue.addMessage(m, this);
                for (StasConnectionStateListener listener : listeners)
                {
                    listener.messagesReceived(queue.getMessageCount());
                }
            }
        }
        catch (IOException e)
        {
            // An error that arrives after close has cleared running is ignored. Otherwise
            // close(false) ends the read loop.
            if (running)
            {
                logger.log(Level.ERROR, "Error reading message from socket", e);
                close(false);
            }
        }
    }

    protected MessageLogger getMessageLogger()
    {
        return msgLogger;
    }

    private void createHeartbeatTimer()
    {
        // The timer is created once and kept across reconnects. The interval is read only here, so
        // a later setHeartbeatInterval takes effect only after the timer is cancelled and rebuilt.
        if (!isHeartbeatRequired()) return;
        if (handshakeTimer == null)
        {
            handshakeTimer = new Timer("STAS Heartbeat Timer");
            TimerTask tTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    if (running)
                    {
                        try
                        {
                            sendHeartbeat();
                        }
                        catch (IOException e)
                        {
                            logger.log(Level.ERROR, "Error sending heartbeat", e);
                        }
                    }
                }
            };
            // Delay 0 fires the first tick at once. Each tick sends only while running, and a
            // failed send is logged without closing the connection.
            handshakeTimer.schedule(tTask, 0, getHeartbeatInterval());
        }
    }

    private void cancelHeartbeatTimer()
    {
        if (handshakeTimer != null)
        {
            // Called only when run exits, so a reconnect keeps the same timer.
            handshakeTimer.cancel();
            handshakeTimer = null;
        }
    }
}
