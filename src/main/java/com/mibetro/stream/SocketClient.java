package com.mibetro.stream;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * RtspClient's transport: the RTSP connection to the server. A reader thread
 * reads one whole response for each request sent and hands it to
 * RtspClient.onResponse; it never reads a byte past a response, since after
 * PLAY the same input carries the interleaved RTP that TcpStreamReceiver reads.
 */
public class SocketClient extends TcpConnection {
	/**
	 * Milliseconds, passed to TcpConnection.connect.
	 */
	private final int timeoutMs = 30000;
	private RtspClient client = null;
	private boolean connected = true;
	private boolean singleShot = false;
	/**
	 * Requests written but not yet answered. The reader reads one response per count and waits
	 * while it is 0.
	 */
	private int pendingRequests = 0;
	/**
	 * Guards output writes, pendingRequests and connected. The reader thread waits on it.
	 */
	private Object requestLock = new Object();

	public static SocketClient connect(RtspClient client, String host, int port)
			throws IOException {
		SocketClient sc = new SocketClient();
		// Throws instead of returning a client, so no reader thread starts for a failed
		// connection.
		if (!sc.connect(host, port, sc.timeoutMs)) {
			throw new IOException("can not connect to " + host + ":" + port);
		}
		// Set before the thread starts, because the thread hands every response to this client.
		sc.client = client;
		new Thread(sc, "RtspSocketThread").start();
		return sc;
	}

	public void send(byte[] request) {
		synchronized (requestLock) {
			// Once output is null nothing is written or counted, so the reader never waits for an
			// answer to it.
			if (output == null) {
				Log.e("rtsp", "send on a closed connection");
				return;
			}
			try {
				output.write(request);
				output.flush();
				// Counted only after the write succeeded, so a failed send never leaves the reader
				// waiting for a response.
				pendingRequests++;
				requestLock.notifyAll();
			} catch (IOException e) {
				Log.e("rtsp", "send failed: " + e.getMessage());
			}
		}
	}

	/**
	 * @param single
	 *            true: the reader stops after the response to the last request sent
	 */
	public void setSingleShot(boolean single) {
		singleShot = single;
	}

	/**
	 * @param connected
	 *            false: the reader stops; the socket stays open
	 */
	public void setConnected(boolean connected) {
		synchronized (requestLock) {
			// The notify wakes a reader waiting for requests, so it sees false and returns without
			// reading a byte.
			this.connected = connected;
			requestLock.notifyAll();
		}
	}

	/**
	 * Reads the head byte by byte up to the blank line, then exactly Content-Length body bytes.
	 * Without a Content-Length the body is empty and nothing past the blank line is consumed.
	 */
	private String readResponse() throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int b = input.read();
			if (b < 0) {
				throw new IOException("connection closed");
			}
			head.write(b);
			// matched is how many bytes of CRLF CRLF were seen in a row, and a stray CR restarts
			// it at 1. For example CR LF CR CR LF CR LF gives 1, 2, 3, 1, 2, 3, 4.
			matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		String response = head.toString("UTF-8");
		int contentLength = 0;
		String[] lines = response.split("\r\n");
		for (int i = 0; i < lines.length; i++) {
			// The header name is compared in lower case. substring(15) drops the 15 characters of
			// "content-length:", and if the header repeats, the last one wins.
			if (lines[i].toLowerCase().startsWith("content-length:")) {
				contentLength = Integer.parseInt(lines[i].substring(15).trim());
			}
		}
		byte[] body = new byte[contentLength];
		int offset = 0;
		while (offset < contentLength) {
			// read may return fewer bytes than asked, so this loops until the body is complete.
			int len = input.read(body, offset, contentLength - offset);
			if (len < 0) {
				throw new IOException("connection closed");
			}
			offset += len;
		}
		return response + new String(body, "UTF-8");
	}

	public void run() {
		try {
			while (true) {
				synchronized (requestLock) {
					// The loop re-checks after every wakeup and only proceeds with a pending
					// request or a disconnect.
					while (connected && pendingRequests == 0) {
						requestLock.wait();
					}
					if (!connected) {
						return;
					}
					// Claimed before reading, so a request sent during this read is answered by
					// the next one.
					pendingRequests--;
				}
				// Read outside the lock, so send is not blocked while the server is slow to
				// answer.
				client.onResponse(readResponse());
				synchronized (requestLock) {
					// Single shot ends once every request sent is answered, leaving the input to
					// the next reader.
					if (singleShot && pendingRequests == 0) {
						return;
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("rtsp", "read failed: " + e.getMessage());
		}
	}
}
