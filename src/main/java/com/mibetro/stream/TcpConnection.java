package com.mibetro.stream;

import com.mibetro.listener.StopListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class TcpConnection implements Runnable {
	/**
	 * The callback.
	 */
	protected StopListener callback = null;
	/**
	 * The socket.
	 */
	protected Socket socket = null;
	/**
	 * The input stream.
	 */
	protected InputStream input = null;
	/**
	 * The output stream.
	 */
	protected OutputStream output = null;
	/**
	 * The error.
	 */
	protected int errorCode = 0;

	/**
	 * Creates the socket for TCP connection
	 * 
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port to connect to
	 * @return true, if successful
	 */
	public boolean connect(String host, int port, int timeout) {
		try {
			socket = new Socket(host, port);
			socket.setSoTimeout(timeout);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException e) {
			errorCode = 50001;
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Close the TCP connection.
	 */
	public synchronized void close() {
		try {
			if (null != input) {
				input.close();
				input = null;
			}

			if (null != output) {
				output.close();
				output = null;
			}

			if (null != socket) {
				socket.close();
				socket = null;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
