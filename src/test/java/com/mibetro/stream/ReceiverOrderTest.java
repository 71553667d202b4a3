/*
 * Sends hand-built RTP packets to TcpStreamReceiver over a SocketClient whose reader has been
 * stopped, and to UdpStreamReceiver over loopback, then reads the queues back as
 * sequence/payload-length pairs. The expected order puts the highest sequence number at the head.
 * The UDP test also expects padding to be stripped and an 8-byte runt to be dropped.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.os.Looper;

import com.mibetro.listener.StopListener;
import com.mibetro.media.RtpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import static org.junit.Assert.assertEquals;

/** The receivers queue RTP packets by sequence number, the lowest taken last. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverOrderTest {
	/**
	 * A listener that ignores the stop notice.
	 */
	private static final StopListener NONE = new StopListener() {
		public void onStop() {
		}
	};

	/**
	 * Builds a 12-byte header with version 2, then 4 payload bytes and any padding; with padding
	 * the P bit is set (0xA0) and the last byte holds the pad count, so rtp(96, 9, 3) is 19 bytes
	 * whose payload is still 4 bytes once the padding is stripped.
	 */
	private static byte[] rtp(int payloadType, int seq, int padding) {
		byte[] packet = new byte[12 + 4 + padding];
		packet[0] = (byte) (padding > 0 ? 0xA0 : 0x80);
		packet[1] = (byte) payloadType;
		// The sequence number goes big-endian into bytes 2 and 3; each byte cast keeps only the
		// low 8 bits.
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
		if (padding > 0) {
			packet[packet.length - 1] = (byte) padding;
		}
		return packet;
	}

	/**
	 * Lists the queue from head to tail as seq/payloadLength, for example "5/4 4/4 3/4".
	 */
	private static String order(LinkedList queue) {
		StringBuffer seqs = new StringBuffer();
		for (int i = 0; i < queue.size(); i++) {
			RtpPacket packet = (RtpPacket) queue.get(i);
			seqs.append(packet.getSequenceNumber()).append('/').append(packet.getPayload().length).append(' ');
		}
		return seqs.toString().trim();
	}

	/**
	 * Polls up to 100 times at 20 ms, about two seconds; on timeout it returns quietly and the
	 * assertion that follows reports the mismatch.
	 */
	private static void waitFor(LinkedList queue, int size) throws InterruptedException {
		for (int i = 0; i < 100 && queue.size() < size; i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void tcpReceiverSortsVideoAndAudioApart() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		SocketClient connection = SocketClient.connect(null, "127.0.0.1", server.getLocalPort());
		// Stops the SocketClient reader before any data arrives, so the interleaved frames below
		// stay on the input for TcpStreamReceiver; its client is null, and since no request is
		// sent, onResponse is never reached.
		connection.setConnected(false);
		Socket camera = server.accept();
		LinkedList video = new LinkedList();
		LinkedList audio = new LinkedList();
		TcpStreamReceiver receiver = new TcpStreamReceiver(connection, video, audio, new byte[1],
				new Handler(Looper.getMainLooper()));
		receiver.setListener(NONE);
		receiver.start();
		OutputStream out = camera.getOutputStream();
		// Pairs of payload type and sequence number, sent out of order with video and audio mixed.
		int[][] sent = { { 96, 5 }, { 97, 2 }, { 96, 3 }, { 96, 4 }, { 97, 1 } };
		for (int i = 0; i < sent.length; i++) {
			byte[] packet = rtp(sent[i][0], sent[i][1], 0);
			// Interleaved frame header: '$', then channel 0 for type 96 or 2 for type 97, then a
			// two-byte length whose high byte is 0 because each packet is 16 bytes.
			out.write(new byte[] { '$', (byte) (sent[i][0] == 96 ? 0 : 2), 0, (byte) packet.length });
			out.write(packet);
		}
		out.flush();
		waitFor(video, 3);
		waitFor(audio, 2);
		// Video arrives as 5, 3, 4 and is expected queued as 5, 4, 3; audio arrives as 2, 1 and
		// stays in that order.
		assertEquals("5/4 4/4 3/4", order(video));
		assertEquals("2/4 1/4", order(audio));
		receiver.stop();
		camera.close();
		connection.close();
		server.close();
	}

	@Test
	public void udpReceiverSortsAndDropsPaddingAndRunts() throws Exception {
		LinkedList queue = new LinkedList();
		UdpStreamReceiver receiver = new UdpStreamReceiver(queue, new byte[1], "127.0.0.1", 9, null);
		// Binds a probe to find a free loopback port, then closes it so the receiver can bind that
		// port.
		DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		int port = probe.getLocalPort();
		probe.close();
		receiver.bind(port, 5000);
		receiver.setCallback(NONE);
		receiver.start();
		DatagramSocket camera = new DatagramSocket();
		// Sent in this order: 7, then 9 with 3 bytes of padding, then an 8-byte runt shorter than
		// an RTP header, then 8.
		byte[][] sent = { rtp(96, 7, 0), rtp(96, 9, 3), new byte[8], rtp(96, 8, 0) };
		for (int i = 0; i < sent.length; i++) {
			camera.send(new DatagramPacket(sent[i], sent[i].length, InetAddress.getByName("127.0.0.1"), port));
		}
		waitFor(queue, 3);
		// The extra wait gives the runt time to show up as a fourth entry if it had been queued.
		Thread.sleep(100);
		assertEquals("9/4 8/4 7/4", order(queue));
		receiver.close();
		camera.close();
	}
}
