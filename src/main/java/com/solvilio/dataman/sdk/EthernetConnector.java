package com.solvilio.dataman.sdk;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Realization of the abstract system connector as connector to a specific TCP
 * address and port on a device.
 */
class EthernetConnector
        extends AbstractSystemConnector
{
    private InetAddress mAddress;
    private int mPort;
    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Construct instance and set remote host address.
     * 
     * @param address Remote host address
     */
    EthernetConnector(InetAddress address)
    {
        // Port 23 is used when none is given.
        this(address, 23);
    }

    /**
     * Construct instance and set remote host address and port.
     * 
     * @param address Remote host address
     * @param port TCP port.
     */
    EthernetConnector(InetAddress address, int port)
    {
        mAddress = address;
        mPort = port;
    }

    /**
     * Opens the TCP connection. This implementation is blocking.
     *
     * @return the time the connection took, in milliseconds.
     */
    @Override
    protected int connectImpl(int timeout)
            throws Exception
    {
        // The measured time covers the connect and stream setup, not the log call.
        long tStart = System.currentTimeMillis();

        mSocket = new Socket();
        // The timeout is in milliseconds, and 0 waits without limit.
        mSocket.connect(new InetSocketAddress(mAddress, mPort), timeout);
        mInputStream = mSocket.getInputStream();
        mOutputStream = mSocket.getOutputStream();
        long tEnd = System.currentTimeMillis();

        int connectionTime = (int) (tEnd - tStart);

        log("EthernetConnector.connectImpl", String.format(
                "TCP connection opened to %s:%d",
                mAddress.toString(),
                mPort));

        return connectionTime;
    }

    /**
     * Closes the streams and the socket.
     */
    @Override
    protected void disconnectImpl()
            throws Exception
    {
        // Each field is nulled after closing, so a second call skips what is already closed.
        if (mInputStream != null)
        {
            mInputStream.close();
            mInputStream = null;
        }
        if (mOutputStream != null)
        {
            mOutputStream.close();
            mOutputStream = null;
        }
        if (mSocket != null)
        {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * Writes to the socket. This implementation is blocking.
     */
    @Override
    protected void writeImpl(byte[] buffer, int offset, int count)
            throws Exception
    {
        mOutputStream.write(buffer, offset, count);
    }

    /**
     * Reads from the socket with the given timeout. Returns 0 on timeout and
     * -1 on failure.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout)
    {
        log("EthernetConnector.readImpl", "Reading with timeout" + timeout + "...");
        try
        {
            // A timeout of 0 means block without limit, per Socket.setSoTimeout.
            mSocket.setSoTimeout(timeout);

            // May return fewer than count bytes, and -1 at end of stream.
            return mInputStream.read(buffer, offset, count);
        }
        catch (InterruptedIOException e)
        {
            // SocketTimeoutException is an InterruptedIOException. Once the connector is Closed, a
            // timeout is returned as -1 instead of 0.
            if (connectionState != SystemConnectorState.Closed)
            {
                // No data was available, the timeout has expired.
                log("EthernetConnector.readImpl", "Operation timed out.");
                return 0;
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e)
        {
            // Also covers a read before connectImpl, where the null socket throws. -1 is returned
            // either way; logging happens only while not Closed.
            if (connectionState != SystemConnectorState.Closed)
            {
                // Something else happened.
                log("EthernetConnector.readImpl",
                        "Exception occured: " + e.getMessage());
            }
            return -1;
        }
        finally
        {
            // Reset the timeout, regardless how this method exits. If
            // disconnecting happened, the operation may fail.
            try
            {
                mSocket.setSoTimeout(0);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Return the target address.
     * 
     * @return Address
     */
    InetAddress getAddress()
    {
        return mAddress;
    }

    /**
     * Return the target port.
     * 
     * @return Port
     */
    int getPort()
    {
        return mPort;
    }
}
