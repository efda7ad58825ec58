/*
 * Base of the reader connectors: connect, disconnect, write and read hand off to the subclass's
 * Impl methods, and this class updates the shared state around them. connect marks the state
 * Connected only after connectImpl returns, so a connect that throws leaves the state as it was.
 * Logging is optional and goes through the logger that the owning system sets.
 */
package com.solvilio.dataman.sdk;

/**
 * A connection to a reader. Subclasses implement the four ...Impl methods; this class keeps the
 * connection state and the logger.
 */
abstract class AbstractSystemConnector
{
    /**
     * Volatile because connect and disconnect change it on one thread while other threads check
     * it, such as a caller sending a command while the reader thread runs.
     */
    protected volatile SystemConnectorState connectionState = SystemConnectorState.Closed;
    private Logger mLogger;

    protected abstract int connectImpl(int timeout) throws Exception;

    protected abstract void disconnectImpl() throws Exception;

    protected abstract void writeImpl(byte[] buffer, int offset, int count) throws Exception;

    /**
     * @return the number of bytes read, 0 on timeout, -1 once the connection is closed or lost.
     */
    protected abstract int readImpl(byte[] buffer, int offset, int count, int timeout);

    /**
     * @return the time the connection took, in milliseconds.
     */
    int connect(int timeout) throws Exception
    {
        int connectionTime = connectImpl(timeout);
        connectionState = SystemConnectorState.Connected;
        return connectionTime;
    }

    /**
     * Marks the connector Closed before closing it, so a blocked reader ends with -1.
     */
    void disconnect() throws Exception
    {
        connectionState = SystemConnectorState.Closed;
        disconnectImpl();
    }

    void write(byte[] buffer, int offset, int count) throws Exception
    {
        writeImpl(buffer, offset, count);
    }

    int read(byte[] buffer, int offset, int count, int timeout)
    {
        return readImpl(buffer, offset, count, timeout);
    }

    SystemConnectorState getConnectionState()
    {
        return connectionState;
    }

    void setLogger(Logger logger)
    {
        mLogger = logger;
    }

    protected void log(String component, String message)
    {
        // Nothing is logged while no logger is set or while its tag is not enabled.
        if (mLogger != null && mLogger.isEnabled())
        {
            mLogger.log(component, message);
        }
    }
}
