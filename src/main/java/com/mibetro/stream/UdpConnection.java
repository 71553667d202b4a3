package com.mibetro.stream;

import com.mibetro.listener.StopListener;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Base for one UDP socket bound to a local port.
 */
public abstract class UdpConnection implements Runnable
{
    /** The callback. */
    protected StopListener callback = null;
    /** The socket. */
    protected DatagramSocket socket = null;
    /** The error. */
    protected int errorCode = 0;
    protected int maxPacketSize = 1500;

    /**
     * Sets the callback.
     *
     * @param callback the new callback
     * 
     * This is the callback of receive thread
     */
    public void setCallback(StopListener callback)
    {
        this.callback = callback;
    }

    /**
     * Creates the socket for UDP connection
     *
     * @param port the port to connect to
     * @return true, if successful
     */
    public boolean bind(int port, int timeout)
    {
        try
        {
            // Binds the local port. The timeout is SO_TIMEOUT in milliseconds, so a receive throws
            // once it passes, and 0 waits forever. Failure sets errorCode 50001 and returns false.
            socket = new DatagramSocket(port);
            socket.setSoTimeout(timeout);
        }
        catch (SocketException se)
        {
            errorCode = 50001;
            se.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Close the UDP connection
     */
    public synchronized void close()
    {
        // The socket is nulled after closing, so repeated calls do nothing.
        if (null != socket)
        {
            socket.close();
            socket = null;
        }
    }
}
