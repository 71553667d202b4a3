/*
 * An RTSP server on a TCP port that serves each client on its own thread: OPTIONS, DESCRIBE, SETUP
 * per track, PLAY with the SETUP session, and TEARDOWN, logging each request to the events list
 * that tests count. PLAY starts a thread that loops the H.264 access units and AMR frames read
 * from the clips as RTP, one audio frame each 20 ms and one access unit each 100 ms, interleaved
 * on the TCP connection or sent over UDP as the SETUP transport asked. UDP packets from the client
 * and PTZ packets on port 5074 are only logged.
 */
package camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the surveillance camera platform, which can't be had here: an
 * RTSP server (OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN) for the path
 * /service that loops an H.264 clip and an AMR clip in real time as RTP,
 * TCP-interleaved or over UDP, and a PTZ listener on UDP 5074 that prints the
 * OpId, PUID and channel of each packet.
 *
 * Run: java camera.StandInCamera ADDRESS PORT CLIPS_DIR
 */
public class StandInCamera {
	static final int PTZ_PORT = 5074;
	static final int MAX_PAYLOAD = 1400;
	static final int[] AMR_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

	final String address;
	final int port;
	public final List accessUnits = new ArrayList();
	final List amrFrames = new ArrayList();
	/** What the camera saw: "PTZ OpId=.. PUID=.. channel=..", "punch", "keepalive". */
	public final List events = new ArrayList();
	private ServerSocket server;
	private DatagramSocket ptzSocket;

	public StandInCamera(String address, int port, File clips) throws IOException {
		this.address = address;
		this.port = port;
		splitAccessUnits(Files.readAllBytes(new File(clips, "clip.264").toPath()));
		byte[] amr = Files.readAllBytes(new File(clips, "clip.amr").toPath());
		for (int pos = 6; pos < amr.length;) {
			int size = AMR_SIZES[(amr[pos] >> 3) & 0x0F] + 1;
			byte[] frame = new byte[size];
			System.arraycopy(amr, pos, frame, 0, Math.min(size, amr.length - pos));
			amrFrames.add(frame);
			pos += size;
		}
	}

	public static void main(String[] args) throws Exception {
		StandInCamera camera = new StandInCamera(args[0], Integer.parseInt(args[1]), new File(args[2]));
		camera.start();
		System.out.println("camera: rtsp://" + args[0] + ":" + args[1]
				+ "/service?PUID-ChannelNo=180101111000006-1&PlayMethod=0&StreamingType=1&A=zxvnms");
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		ptzSocket = new DatagramSocket(null);
		ptzSocket.setReuseAddress(true);
		ptzSocket.bind(new InetSocketAddress(address, PTZ_PORT));
		new Thread("camera-rtsp") {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						new Thread("camera-client") {
							public void run() {
								new Connection(s).serve();
							}
						}.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
		new Thread("camera-ptz") {
			public void run() {
				byte[] buffer = new byte[2048];
				Pattern p = Pattern.compile("PUID=\"([^\"]*)\" channel=\"(\\d+)\".*OpId=\"(\\d+)\"", Pattern.DOTALL);
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						ptzSocket.receive(packet);
						Matcher m = p.matcher(new String(buffer, 0, packet.getLength(), "UTF-8"));
						if (m.find()) {
							log("PTZ OpId=" + m.group(3) + " PUID=" + m.group(1) + " channel=" + m.group(2));
						}
					}
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
	}

	void log(String event) {
		synchronized (events) {
			events.add(event);
		}
		System.out.println("camera: " + event);
	}

	/** Splits an Annex-B stream into access units, each a list of NAL units. */
	private void splitAccessUnits(byte[] stream) {
		List starts = new ArrayList();
		for (int i = 0; i + 3 < stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
				starts.add(Integer.valueOf(i + 3));
			}
		}
		List unit = new ArrayList();
		boolean hasSlice = false;
		for (int n = 0; n < starts.size(); n++) {
			int from = ((Integer) starts.get(n)).intValue();
			int to = n + 1 < starts.size() ? ((Integer) starts.get(n + 1)).intValue() - 3 : stream.length;
			while (to > from && stream[to - 1] == 0) {
				to--;
			}
			byte[] nal = new byte[to - from];
			System.arraycopy(stream, from, nal, 0, nal.length);
			int type = nal[0] & 0x1F;
			boolean slice = type == 1 || type == 5;
			boolean first = slice ? (nal[1] & 0x80) != 0 : (type == 6 || type == 7 || type == 9);
			if (hasSlice && first) {
				accessUnits.add(unit);
				unit = new ArrayList();
				hasSlice = false;
			}
			unit.add(nal);
			hasSlice |= slice;
		}
		if (!unit.isEmpty()) {
			accessUnits.add(unit);
		}
	}

	/** One RTSP connection and the stream it plays. */
	class Connection {
		final Socket socket;
		OutputStream out;
		boolean tcp = false;
		String clientHost;
		int[] clientPorts = new int[4];
		DatagramSocket[] serverSockets = new DatagramSocket[4];
		volatile boolean playing = false;
		final String session = Long.toString(10000000 + (System.nanoTime() % 89999999));

		Connection(Socket socket) {
			this.socket = socket;
			clientHost = socket.getInetAddress().getHostAddress();
		}

		void serve() {
			try {
				InputStream in = socket.getInputStream();
				out = socket.getOutputStream();
				String request;
				while ((request = readRequest(in)) != null) {
					answer(request);
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				playing = false;
				for (int i = 0; i < 4; i++) {
					if (serverSockets[i] != null) {
						serverSockets[i].close();
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
					// closed
				}
			}
		}

		String readRequest(InputStream in) throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				head.write(b);
				String s = head.toString("UTF-8");
				if (s.endsWith("\r\n\r\n")) {
					Matcher m = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(s);
					for (int skip = m.find() ? Integer.parseInt(m.group(1)) : 0; skip > 0; skip--) {
						in.read();
					}
					return s;
				}
			}
			return null;
		}

		String header(String request, String name) {
			Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(request);
			return m.find() ? m.group(1) : null;
		}

		void answer(String request) throws IOException {
			String[] line = request.substring(0, request.indexOf("\r\n")).split(" ");
			String method = line[0];
			String url = line.length > 1 ? line[1] : "";
			String cseq = header(request, "CSeq");
			log(method + " " + url);
			if (method.equals("OPTIONS")) {
				reply("200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
			} else if (!url.matches("rtsp://[^/]+/service([/?].*)?")) {
				reply("404 Not Found", cseq, "", "");
			} else if (method.equals("DESCRIBE")) {
				String sdp = "v=0\r\no=- 0 0 IN IP4 " + address + "\r\ns=camera\r\nt=0 0\r\n"
						+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n"
						+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 AMR/8000/1\r\na=fmtp:97 octet-align=1\r\na=control:trackID=2\r\n";
				reply("200 OK", cseq, "Content-Base: rtsp://" + address + ":" + port + "/service\r\n"
						+ "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n", sdp);
			} else if (method.equals("SETUP")) {
				setup(url, cseq, header(request, "Transport"));
			} else if (method.equals("PLAY")) {
				if (!session.equals(header(request, "Session"))) {
					reply("454 Session Not Found", cseq, "", "");
					return;
				}
				reply("200 OK", cseq, "Session: " + session + "\r\nRange: npt=0.000-\r\n", "");
				startStream();
			} else if (method.equals("TEARDOWN")) {
				playing = false;
				reply("200 OK", cseq, "Session: " + session + "\r\n", "");
			} else {
				reply("501 Not Implemented", cseq, "", "");
			}
		}

		void setup(String url, String cseq, String transport) throws IOException {
			Matcher track = Pattern.compile("trackID=([12])$").matcher(url);
			if (!track.find()) {
				reply("404 Not Found", cseq, "", "");
				return;
			}
			int index = (Integer.parseInt(track.group(1)) - 1) * 2;
			Matcher ports = Pattern.compile("client_port=(\\d+)-(\\d+)").matcher(transport == null ? "" : transport);
			String answer;
			if (transport != null && transport.contains("RTP/AVP/TCP") && transport.contains("interleaved=")) {
				tcp = true;
				answer = "RTP/AVP/TCP;unicast;interleaved=" + index + "-" + (index + 1);
			} else if (ports.find()) {
				clientPorts[index] = Integer.parseInt(ports.group(1));
				clientPorts[index + 1] = Integer.parseInt(ports.group(2));
				for (int i = index; i < index + 2; i++) {
					serverSockets[i] = new DatagramSocket(new InetSocketAddress(address, 0));
					listen(serverSockets[i], i % 2 == 0 ? "punch" : "keepalive");
				}
				answer = "RTP/AVP;unicast;client_port=" + ports.group(1) + "-" + ports.group(2) + ";server_port="
						+ serverSockets[index].getLocalPort() + "-" + serverSockets[index + 1].getLocalPort() + ";";
			} else {
				reply("461 Unsupported Transport", cseq, "", "");
				return;
			}
			reply("200 OK", cseq, "Session: " + session + "\r\nTransport: " + answer + "\r\n", "");
		}

		/** Takes the client's hole punches and keep-alives, and does nothing else with them. */
		void listen(final DatagramSocket s, final String what) {
			new Thread("camera-udp") {
				public void run() {
					byte[] buffer = new byte[1500];
					try {
						while (true) {
							s.receive(new DatagramPacket(buffer, buffer.length));
							log(what + " on " + s.getLocalPort());
						}
					} catch (IOException e) {
						// closed
					}
				}
			}.start();
		}

		synchronized void reply(String status, String cseq, String headers, String body) throws IOException {
			out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body).getBytes("UTF-8"));
			out.flush();
		}

		void startStream() {
			playing = true;
			new Thread("camera-stream") {
				public void run() {
					try {
						stream();
					} catch (IOException e) {
						playing = false;
					} catch (InterruptedException e) {
						playing = false;
					}
				}
			}.start();
		}

		/** 20 ms a tick: one AMR frame each tick, one access unit every fifth (10 frames/s). */
		void stream() throws IOException, InterruptedException {
			int[] seq = new int[2];
			long videoTime = 0;
			long audioTime = 0;
			long next = System.currentTimeMillis();
			for (int tick = 0; playing; tick++) {
				if (tick % 5 == 0) {
					List unit = (List) accessUnits.get((tick / 5) % accessUnits.size());
					for (int n = 0; n < unit.size(); n++) {
						byte[] nal = (byte[]) unit.get(n);
						boolean last = n == unit.size() - 1;
						if (nal.length <= MAX_PAYLOAD) {
							send(0, 96, seq, videoTime, last, nal, 0, nal.length, null);
						} else {
							// FU-A: indicator (NRI, type 28), header (S/E bits, NAL type)
							for (int pos = 1; pos < nal.length; pos += MAX_PAYLOAD) {
								int len = Math.min(MAX_PAYLOAD, nal.length - pos);
								boolean end = pos + len >= nal.length;
								byte[] fu = { (byte) ((nal[0] & 0xE0) | 28),
										(byte) ((pos == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F)) };
								send(0, 96, seq, videoTime, last && end, nal, pos, len, fu);
							}
						}
					}
					videoTime += 9000;
				}
				byte[] frame = (byte[]) amrFrames.get(tick % amrFrames.size());
				// octet-aligned AMR: CMR, then the ToC (the frame's header byte, F bit clear)
				byte[] head = { (byte) 0xF0, (byte) (frame[0] & 0x7C) };
				send(1, 97, seq, audioTime, true, frame, 1, frame.length - 1, head);
				audioTime += 160;
				next += 20;
				long wait = next - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		}

		void send(int track, int payloadType, int[] seq, long time, boolean marker, byte[] data, int offset,
				int length, byte[] prefix) throws IOException {
			int prefixLength = prefix == null ? 0 : prefix.length;
			byte[] rtp = new byte[12 + prefixLength + length];
			rtp[0] = (byte) 0x80;
			rtp[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
			rtp[2] = (byte) (seq[track] >> 8);
			rtp[3] = (byte) seq[track];
			seq[track] = (seq[track] + 1) & 0xFFFF;
			for (int i = 0; i < 4; i++) {
				rtp[4 + i] = (byte) (time >> (24 - 8 * i));
				rtp[8 + i] = (byte) (0x5EED0000 + track >> (24 - 8 * i));
			}
			if (prefix != null) {
				System.arraycopy(prefix, 0, rtp, 12, prefixLength);
			}
			System.arraycopy(data, offset, rtp, 12 + prefixLength, length);
			if (tcp) {
				byte[] frame = new byte[4 + rtp.length];
				frame[0] = '$';
				frame[1] = (byte) (track * 2);
				frame[2] = (byte) (rtp.length >> 8);
				frame[3] = (byte) rtp.length;
				System.arraycopy(rtp, 0, frame, 4, rtp.length);
				synchronized (this) {
					out.write(frame);
					out.flush();
				}
			} else if (serverSockets[track * 2] != null) {
				serverSockets[track * 2].send(new DatagramPacket(rtp, rtp.length,
						InetAddress.getByName(clientHost), clientPorts[track * 2]));
			}
		}
	}
}
