package com.mibetro.stream;

/**
 * VideoSession's keep-alive: a second connection to the RTSP server that asks
 * OPTIONS at an interval while a TCP stream plays.
 */
public class HeartbeatSender extends TcpConnection {
	private final int intervalMs = 20000;
	private boolean running = true;

	public void start() {
		new Thread(this, "HeartbeatThread").start();
	}

	public void run() {
		int cseq = 1;
		byte[] answer = new byte[1024];
		try {
			while (running) {
				String options = "OPTIONS * RTSP/1.0\r\n" + "CSeq: " + (cseq++)
						+ "\r\n" + "User-Agent: Google Android 2.1\r\n\r\n";
				output.write(options.getBytes());
				output.flush();
				input.read(answer);
				Thread.sleep(intervalMs);
			}
		} catch (Exception e) {
			// closed, or the server went away: the stream's own reader notices
		}
	}

	@Override
	public synchronized void close() {
		running = false;
		super.close();
	}
}
