package com.mibetro.stream;

import com.mibetro.listener.Callback;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * AvStreamSession's keep-alive: from the local RTCP port, an empty RTCP
 * receiver report to the server's RTCP port at an interval. When it can no
 * longer send, it closes the receiver it keeps open.
 */
public class UdpKeepAlive extends UdpConnection {
	private final int intervalMs = 5000;
	private String host = null;
	private int port = 0;
	private Callback receiver = null;
	private boolean running = true;

	public UdpKeepAlive(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setCallback(Callback receiver) {
		this.receiver = receiver;
	}

	public void start() {
		new Thread(this, "UdpKeepAliveThread").start();
	}

	public void run() {
		byte[] report = { (byte) 0x80, (byte) 0xC9, 0x00, 0x01, 0, 0, 0, 0 };
		try {
			DatagramPacket packet = new DatagramPacket(report, report.length,
					InetAddress.getByName(host), port);
			while (running) {
				socket.send(packet);
				Thread.sleep(intervalMs);
			}
		} catch (Exception e) {
			if (running && receiver != null) {
				receiver.close();
			}
		}
	}

	@Override
	public synchronized void close() {
		running = false;
		super.close();
	}
}
