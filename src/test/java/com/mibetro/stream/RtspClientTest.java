/*
 * Runs RtspClient against a scripted loopback server that answers each request, once its blank
 * line arrives, with the next canned response. The tests cover SDP parsing of codecs and payload
 * types, a full UDP session setup with server ports and session ID, a check that the transport
 * stops reading at the end of PLAY's response, and the error code each refusal yields.
 */
package com.mibetro.stream;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RtspClient's parsing and error codes, over SocketClient. */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
	static final String OK = "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n";
	/**
	 * H264 video on payload type 96 and mono AMR audio at 8000 Hz on 97, each with its own track
	 * control.
	 */
	static final String SDP = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n"
			+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 AMR/8000/1\r\na=control:trackID=2\r\n";

	/**
	 * Content-Length is the SDP's character count, which equals its byte count because the text is
	 * ASCII and is sent as ISO-8859-1.
	 */
	static String describe(String sdp) {
		return "RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Base: rtsp://127.0.0.1/service\r\nContent-Length: "
				+ sdp.length() + "\r\n\r\n" + sdp;
	}

	static String setup(String transport) {
		return "RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: 4711\r\nTransport: " + transport + "\r\n\r\n";
	}

	/** A server that answers each request with the next response, then keeps the connection a while. */
	static int serve(final String[] responses) throws Exception {
		// Port 0 picks a free port, which is returned for the client to connect to.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					for (int i = 0; i < responses.length; i++) {
						// Reads a request up to its blank line; matched counts how many of CR LF
						// CR LF have come in a row, and a stray CR restarts it at 1. A request
						// body would be left unread.
						for (int matched = 0; matched < 4;) {
							int b = in.read();
							matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
						}
						out.write(responses[i].getBytes("ISO-8859-1"));
						out.flush();
					}
					// Keeps the socket open for three seconds after the last response, so the
					// client's reads end on data rather than at end of stream.
					Thread.sleep(3000);
					s.close();
					server.close();
				} catch (Exception e) {
					// the test ended
				}
			}
		}.start();
		return server.getLocalPort();
	}

	static RtspClient client(int port, int mode) {
		return new RtspClient("rtsp://127.0.0.1:" + port + "/service?PUID-ChannelNo=1-1&A=x", mode,
				new Handler(Looper.getMainLooper()));
	}

	@Test
	public void sdpGivesCodecsPayloadTypesAndAudioFormat() {
		// No session is started; only the parse methods run on the text.
		RtspClient client = client(554, 1);
		assertEquals("H264", client.parseVideoCodec(SDP));
		assertEquals(96, client.getVideoPayloadType());
		assertEquals("AMR", client.parseAudioCodec(SDP));
		assertEquals(97, client.getAudioPayloadType());
		assertEquals(8000, client.getAudioSampleRate());
		assertEquals(1, client.getAudioChannels());
		// An SDP without an audio m-line gives an empty codec name.
		assertEquals("", client.parseAudioCodec("v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"));
	}

	@Test
	public void udpSessionParsesServerPortsAndReadsNoBytePastPlay() throws Exception {
		// Bytes that follow PLAY's reply: '$', channel 0, then a length of 0x000C (octal escape
		// \014, which is 12), then 12 payload bytes.
		String tcpData = "$\0\0\014RTP-PAYLOAD!";
		// Five responses in request order. The third and fourth give server ports 6970-6971 and
		// 6972-6973, and the third also puts Transport before Session. The fifth has interleaved
		// bytes right behind it.
		int port = serve(new String[] { OK, describe(SDP),
				"RTSP/1.0 200 OK\r\nCSeq: 3\r\nTransport: RTP/AVP;unicast;client_port=10000-10001;server_port=6970-6971;"
						+ "\r\nSession: 4711\r\n\r\n",
				setup("RTP/AVP;unicast;client_port=10002-10003;server_port=6972-6973;"),
				"RTSP/1.0 200 OK\r\nCSeq: 5\r\nSession: 4711\r\n\r\n" + tcpData });
		RtspClient client = client(port, 0);
		assertTrue(client.startSession());
		assertEquals("4711", client.getSessionId());
		assertEquals(6970, client.getServerVideoRtpPort());
		assertEquals(6971, client.getServerVideoRtcpPort());
		assertEquals(6972, client.getServerAudioRtpPort());
		assertEquals(6973, client.getServerAudioRtcpPort());
		assertEquals(client.getVideoRtpPort() + 2, client.getAudioRtpPort());
		// Waits long enough that a reader which went on past PLAY would already have consumed the
		// '$'.
		Thread.sleep(200);
		// The '$' is still the next byte, which shows SocketClient read only the headers of PLAY's
		// response (it has no Content-Length) and then stopped.
		assertEquals('$', client.transport.input.read());
		client.closeTransport();
	}

	@Test
	public void refusalsBecomeErrorCodes() throws Exception {
		String tcp = "RTP/AVP/TCP;unicast;interleaved=0-1";
		String[][] scripts = {
				{ "RTSP/1.0 401 Unauthorized\r\n\r\n" },
				{ OK, "RTSP/1.0 404 Not Found\r\n\r\n" },
				{ OK, describe(SDP.replace("H264", "MP4V-ES")) },
				{ OK, describe(SDP), "RTSP/1.0 461 Unsupported Transport\r\n\r\n" },
				{ OK, describe(SDP), "RTSP/1.0 200 OK\r\nTransport: " + tcp + "\r\n\r\n" },
				{ OK, describe(SDP), setup(tcp), setup(tcp), "RTSP/1.0 454 Session Not Found\r\n\r\n" } };
		// Expected codes by script: a 401 at the first step and a 404 at the second both give 773,
		// an MP4V-ES video codec gives 520, a 461 on SETUP gives 775, a SETUP reply without a
		// Session header gives 776, and a 454 at the fifth step gives 774.
		int[] codes = { 773, 773, 520, 775, 776, 774 };
		for (int i = 0; i < scripts.length; i++) {
			// Each script gets its own server on a fresh port and its own client.
			RtspClient client = client(serve(scripts[i]), 1);
			assertFalse(client.startSession());
			assertEquals("script " + i, codes[i], client.getErrorCode());
		}
	}
}
