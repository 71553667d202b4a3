package com.mibetro.stream;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mibetro.media.RtspUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * RTSP 客户端请求类
 * 
 */
public class RtspClient {
	/**
	 * Static, so sequence numbers run on across every client in the process.
	 */
	private static int cseq = 1;
	private static int TRANSPORT_UDP = 0;
	private static int TRANSPORT_TCP = 1;
	private final int responseTimeout = 30000;
	private final int reconnectDelay = 2000;
	private String logTag = "rtsp";
	private String url = null;
	private String sessionId = "";
	private boolean started = false;
	private boolean ready = true;
	private String contentBase = "";
	private Vector trackIds = new Vector(2);
	private long lastTimestamp = 0;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private String transportHeader = "Transport: RTP/AVP;unicast";
	private boolean responseReceived = false;
	private Object responseLock = new Object();
	private String response = "";
	SocketClient transport = null;
	private RtspUrl remoteAddress = null;
	private int errorCode = 0;
	private int transportMode = TRANSPORT_UDP;
	private String videoCodec = "H264";
	private String serverHost = null;
	private int serverPort = 0;
	private int videoRtpPort = 10000;// video rtp port
	private int videoRtcpPort = 0;// video rtcp port
	private int audioRtpPort = 10002;// audio rtp port
	private int audioRtcpPort = 0;// audio rtcp port
	private int serverAudioRtpPort = 0;
	private int serverAudioRtcpPort = 0;
	private int serverVideoRtpPort = 0;
	private int serverVideoRtcpPort = 0;
	private int portRange = 1000;
	private Handler handler = null;

	// payload and codec info parsed from the SDP
	int videoPayloadType = 96;
	int audioPayloadType = 97;
	int audioSampleRate = 8000;
	int audioChannels = 1;
	String audioCodec = null;

    public RtspClient(String url, int transportMode, Handler handler) {
		// 保存url地址
		this.url = url;
		// 保存传输协议类型
		this.transportMode = transportMode;
		// 保存消息处理句柄
		this.handler = handler;
		// 初始化 Transport 请求头
		if (transportMode == TRANSPORT_UDP) {
			// For UDP the header ends in "client_port=", and sendSetup appends "rtp-rtcp". For TCP
			// sendSetup appends "interleaved=".
			transportHeader = "Transport: RTP/AVP;unicast" + ";" + "client_port=";
		} else if (transportMode == TRANSPORT_TCP) {
			transportHeader = "Transport: RTP/AVP/TCP;unicast" + ";";
		}
		// 保存目标流地址
		remoteAddress = new RtspUrl(url);
	}

	/**
	 * Returns true on timeout, not on success. An interrupt is ignored and counts as a timeout
	 * unless a response has already arrived.
	 */
	private boolean waitForResponse(int timeoutms) {
		boolean timedOut;
		synchronized (responseLock) {
			try {
				if (!responseReceived)
					responseLock.wait(timeoutms);
			} catch (InterruptedException ignored) {
				// do nothing
			}
			timedOut = !responseReceived;
		}
		return timedOut;
	}

	/**
	 * Collects every trackID value in SDP order, each ending at CRLF. Entry 0 is set up as video
	 * and the rest as audio. Values are appended and never cleared, so a second DESCRIBE adds them
	 * again.
	 */
	private void parseTrackIds(String response) {
		while (true) {
			int start = response.indexOf("a=control:trackID=");
			if (-1 == start)
				return;
			response = response.substring(start
					+ "a=control:trackID=".length());
			int end = response.indexOf("\r\n");
			String trackId = response.substring(0, end);
			trackIds.addElement(trackId);
		}
	}

	/**
	 * Keeps everything after "Session: " up to the line end. For example, "Session:
	 * 1234;timeout=60" gives "1234;timeout=60", which later requests send back as is.
	 */
	private void parseSessionId(String response) {
		int start = response.indexOf("Session: ");
		int end = response.indexOf("\r\n", start);
		if (-1 == start || -1 == end)
			sessionId = "";
		else
			sessionId = response.substring(start + "Session: ".length(), end)
					.trim();
	}

	/**
	 * "server_port=6970-6971;ssrc=..." gives 6970 and 6971. The value ends at ';', else CRLF, else
	 * LF. Without a '-' both ports stay unchanged.
	 */
	private void parseVideoServerPorts(String response) {
		int start = response.indexOf("server_port=");
		int end = response.indexOf(";", start);
		if (end < 0) {
			end = response.indexOf("\r\n", start);
			if (end < 0) {
				end = response.indexOf("\n", start);
			}
		}
		String serverPorts = "";
		if (-1 != start && -1 != end) {
			serverPorts = response
					.substring(start + "server_port=".length(), end).trim();
		}
		if (serverPorts.indexOf("-") < 0) {
			return;
		}
		serverVideoRtpPort = Integer.parseInt(serverPorts.substring(0,
				serverPorts.indexOf("-")));
		serverVideoRtcpPort = Integer.parseInt(serverPorts.substring(serverPorts
				.indexOf("-") + 1));
		Log.d(logTag, "parse rtp port:" + serverVideoRtpPort + ", rtcpport:"
				+ serverVideoRtcpPort);
	}

	private void parseAudioServerPorts(String response) {
		int start = response.indexOf("server_port=");
		int end = response.indexOf(";", start);
		if (end < 0) {
			end = response.indexOf("\r\n", start);
			if (end < 0) {
				end = response.indexOf("\n", start);
			}
		}
		String serverPorts = "";
		if (-1 != start && -1 != end) {
			serverPorts = response
					.substring(start + "server_port=".length(), end).trim();
		}
		if (serverPorts.indexOf("-") < 0) {
			return;
		}
		serverAudioRtpPort = Integer.parseInt(serverPorts.substring(0,
				serverPorts.indexOf("-")));
		serverAudioRtcpPort = Integer.parseInt(serverPorts.substring(serverPorts
				.indexOf("-") + 1));
		Log.d(logTag, "parse rtp audio port:" + serverAudioRtpPort
				+ ", audio rtcpport:" + serverAudioRtcpPort);
	}

	private String parseContentBaseUrl(String response) {
		int start = response.indexOf("rtsp://");
		if (start < 0) {
			start = response.indexOf("RTSP://");
		}
		int end = response.indexOf("\r\n", start);
		String contentbase;
		if (-1 == start || -1 == end) {
			contentbase = url;
		} else {
			contentbase = response.substring(start, end);
		}
		return contentbase;
	}

	/**
	 * "a=rtpmap:96 H264/90000" after m=video gives payload type 96 and "H264". Without an m=video
	 * line the search starts at 0 and uses the first rtpmap in the body.
	 */
	public String parseVideoCodec(String response) {
		int index = response.indexOf("m=video");
		// m=video 0 RTP/AVP 96
		index = response.indexOf("a=rtpmap:", index);
		String strPayloadType = response.substring(
				response.indexOf(":", index) + 1,
				response.indexOf(" ", index));
		videoPayloadType = Integer.parseInt(strPayloadType);
		Log.d(logTag, "parse video payload type :" + videoPayloadType);
		String tmp = response.substring(index, response.indexOf("\r\n", index));
		int start = tmp.indexOf(" ", 0);
		int end = tmp.indexOf("/");
		if (-1 == end) {
			return tmp.substring(start + 1);
		} else {
			String rt = tmp.substring(start + 1, end);
			Log.d(logTag, "video type is " + rt);
			return rt;
		}
	}

	/**
	 * 通知消息回调
	 * 
	 * @param state
	 *            状态码或错误码
	 */
	protected void notifyState(int state) {
		// handler must be non-null. Every state and error code is posted as the message's what.
		Message msg = handler.obtainMessage(state);
		handler.sendMessage(msg);
	}

	/**
	 * 设置输入流
	 * 
	 * @param in
	 *            输入流
	 */
	public void setInputStream(InputStream in) {
		inputStream = in;
	}

	/**
	 * 设置输出流
	 * 
	 * @param out
	 *            输出流
	 */
	public void setOutputStream(OutputStream out) {
		outputStream = out;
	}

	/**
	 * Connects to the Rtsp server.
	 * 
	 * @return <code>true</code>, if successful; <code>false</code>, otherwise.
	 */
	public boolean connect() throws IOException {

		// To create a socket and connect to the server.
		serverHost = remoteAddress.getHost();
		serverPort = remoteAddress.getPort();
		// connect always returns true; failures surface only as IOException.
		transport = SocketClient.connect(this, this.serverHost, this.serverPort);

		return true;
	}

	/**
	 * Parses the audio codec from the SDP.
	 * 
	 * @return the audio codec, or an empty string if there is no audio
	 */
	public String parseAudioCodec(String response) {
		// "a=rtpmap:97 AMR/8000/1" gives 97, "AMR", 8000 Hz and 1 channel. With a single '/' the
		// rate and channels keep their earlier values.
		int index = response.indexOf("m=audio");
		if (index < 0) {
			return "";
		}

		index = response.indexOf("a=rtpmap:", index);
		String strPayloadType = response.substring(
				response.indexOf(":", index) + 1,
				response.indexOf(" ", index));
		Log.d(logTag, "audio payload type is:" + strPayloadType);
		audioPayloadType = Integer.parseInt(strPayloadType);
		Log.d(logTag, "parse audio payload type :" + audioPayloadType);
		String tmp = response.substring(index, response.indexOf("\r\n", index));
		int start = tmp.indexOf(" ", 0);
		int end = tmp.indexOf("/");
		if (-1 == end) {
			return tmp.substring(start + 1);
		} else {
			String tp = tmp.substring(start + 1, end);
			Log.d(logTag, "audio type is " + tp);
			/*
			 * the sample string: 0 PCMU/8000; xxx 111 PCMU 8000/2
			 */
			start = end;
			end = tmp.indexOf("/", start + 1);
			if (end < 0) {
				return tp;
			}
			audioSampleRate = Integer.parseInt(tmp.substring(start + 1, end));
			Log.d(logTag, "audio sampleRate is:" + audioSampleRate);
			audioChannels = Integer.parseInt(tmp.substring(end + 1, tmp.length()));
			Log.d(logTag, "audio channel is:" + audioChannels);
			return tp;
		}
	}

	/**
	 * Closes the connection to the RTSP server.
	 */
	public void closeTransport() {
		if (transport != null) {
			transport.close();
			transport = null;
		}
	}

	/**
	 * Sends the request through the connected socket.
	 * 
	 * @param request
	 *            the request
	 */
	public void sendRequest(String request) throws IOException {
		// Cleared before sending, so a response to an earlier request cannot satisfy the next
		// wait.
		responseReceived = false;
		transport.send(request.getBytes());
		Log.d(logTag, "after send data------");
	}

	/**
	 * Sends the OPTIONS request.
	 * 
	 * @return <code>true</code>, if successful; <code>false</code>, otherwise.
	 */
	public boolean sendOptions() {
		// Create the OPTIONS request.
		String optionCommand = "OPTIONS " + url + " RTSP/1.0\r\n" + "CSeq: "
				+ (cseq++) + "\r\n" + "User-Agent: Google Android 2.1\r\n"
				+ "\r\n";
		Log.d(logTag, optionCommand);

		// Send the OPTIONS request.
		try {
			// Error codes are 529 when sending fails, 769 on timeout, and 773 for any status other
			// than 200.
			sendRequest(optionCommand);
		} catch (IOException e) {
			// connect error
			errorCode = 529;
			return false;
		}

		// Wait for response (from OPTIONS or other request).
		if (waitForResponse(responseTimeout)) {
			// timeout
			errorCode = 769;
			return false;
		} else {
			Log.d(logTag, "response:" + response);
			if (!response.startsWith("RTSP/1.0 200 OK")) {
				errorCode = 773;
				Log.e(logTag, "optons failed!!!" + errorCode);
				return false;
			}
			return true;
		}
	}

	/**
	 * 发送请求, 不等待响应
	 * 
	 * @param request
	 *            the request
	 */
	public void sendRequestNoWait(String request) {
		responseReceived = false;
		if (transport != null) {
			transport.send(request.getBytes());
		}
	}

	/**
	 * Sends the DESCRIBE request.
	 * 
	 * @return <code>true</code>, if successful; <code>false</code>, otherwise.
	 */
	public boolean sendDescribe() {

		// Create the DESCRIBE request.
		String describeCommand = "DESCRIBE " + url + " RTSP/1.0\r\n" + "CSeq: "
				+ (cseq++) + "\r\n" + "User-Agent: Google Android 2.1\r\n"
				+ "\r\n";
		Log.d(logTag, describeCommand);

		// Send the DESCRIBE request.
		try {
			sendRequest(describeCommand);
		} catch (IOException e) {
			errorCode = 529;
			Log.d(logTag, "describe IOException");
			return false;
		}

		// Wait for the response to the DESCRIBE request.
		boolean b = waitForResponse(responseTimeout);
		Log.d(logTag, "response:" + response);
		if (b) {
			errorCode = 769;
			return false;
		} else if (!response.startsWith("RTSP/1.0 200 OK")) {
			errorCode = 773;
			Log.e(logTag, response);
			return false;
		}

		// Successful DESCRIBE request of response.
		String vCodec = parseVideoCodec(response);
		// Only H264 video is accepted (520). A non-AMR audio codec only sets 533 and the call
		// still returns true, so errorCode can be nonzero after success.
		if (!vCodec.equals("H264")) {
			// unsupported video codec
			errorCode = 520;
			return false;
		}
		String aCodec = parseAudioCodec(response);
		if (!aCodec.equals("")) {
			// 如果音频格式不符, 只记录错误码, 继续播放
			if (!aCodec.equals("AMR")) {
				errorCode = 533;
			}
		}
		videoCodec = vCodec;
		audioCodec = aCodec;
		Log.d(logTag, response.trim());

		// Parse contentBase.
		contentBase = parseContentBaseUrl(response);

		// Parse trackIds[].
		parseTrackIds(response);
		return true;
	}

	/**
	 * On response.
	 * 
	 * @param resp
	 *            the resp
	 */
	public void onResponse(String resp) {
		// The flag is set before notify, so a response that arrives before the wait begins is
		// still seen.
		responseReceived = true;
		response = resp;
		synchronized (responseLock) {
			responseLock.notify();
		}
	}

	/**
	 * Sends the SETUP request for each track.
	 * 
	 * @return <code>true</code>, if successful; <code>false</code>, otherwise.
	 */
	public boolean sendSetup() {
		if (trackIds.isEmpty()) {
			// no trackID control in the SDP: no track to set up
			errorCode = 775;
			return false;
		}
		// Create the SETUP request for the video track.
		Random rand = new Random();
		// Picks four consecutive local ports from the current base plus 0..999. For example, 10000
		// + 437 gives video 10437/10438 and audio 10439/10440. The base is the field itself, so
		// each call moves further up.
		videoRtpPort = videoRtpPort + rand.nextInt(portRange);
		videoRtcpPort = videoRtpPort + 1;
		audioRtpPort = videoRtpPort + 2;
		audioRtcpPort = audioRtpPort + 1;
		String setupCommand = null;
		if (transportMode == TRANSPORT_UDP) {
			// The first SETUP carries no Session header. Later ones reuse the id its response
			// returns.
			setupCommand = "SETUP " + contentBase + "/trackID="
					+ trackIds.elementAt(0) + " RTSP/1.0\r\n" + "CSeq: "
					+ (cseq++) + "\r\n" + transportHeader + videoRtpPort + "-"
					+ videoRtcpPort + "\r\nUser-Agent: Google Android 2.1"
					+ "\r\n\r\n";

		} else if (transportMode == TRANSPORT_TCP) {
			setupCommand = "SETUP " + contentBase + "/trackID="
					+ trackIds.elementAt(0) + " RTSP/1.0\r\n" + "CSeq: "
					+ (cseq++) + "\r\n" + transportHeader
					+ "interleaved=0-1\r\nUser-Agent: Google Android 2.1"
					+ "\r\n\r\n";
		}

		Log.d(logTag, setupCommand + "\r\n");

		// Send the SETUP request for the video track.
		try {
			sendRequest(setupCommand);
		} catch (IOException e) {
			errorCode = 529;
			return false;
		}

		// Wait for the response to the SETUP request for the video track.
		if (waitForResponse(responseTimeout)) {
			errorCode = 770;
			return false;
		} else {
			Log.d(logTag, "response:" + response);
			if (!response.startsWith("RTSP/1.0 200 OK")) {
				errorCode = 775;
				return false;
			}
		}

		// Successful SETUP request for the video track.
		Log.d(logTag, response.trim());

		// Parse sessionId.
		parseSessionId(response);
		if ("".equals(sessionId) || sessionId == null) {
			// no session id in the response
			errorCode = 776;
			return false;
		} else {
			// Parse the server ports information.
			if (transportMode == TRANSPORT_UDP) {
				parseVideoServerPorts(response);
			}
		}

		// Create also all the other SETUP requests needed (if any).
		int n = trackIds.size();
		// Every later track asks for the same audio ports (or channels 2-3), and the server ports
		// from the last response are kept.
		for (int i = 1; i < n; i++) {
			if (transportMode == TRANSPORT_UDP) {
				setupCommand = "SETUP " + contentBase + "/trackID="
						+ trackIds.elementAt(i) + " RTSP/1.0\r\n" + "CSeq: "
						+ (cseq++) + "\r\n"
						+ "User-Agent: Google Android 2.1\r\n" + "Session: "
						+ sessionId + "\r\n" + transportHeader + audioRtpPort
						+ "-" + audioRtcpPort
						+ "\r\nUser-Agent: Google Android 2.1" + "\r\n\r\n";
			} else if (transportMode == TRANSPORT_TCP) {
				setupCommand = "SETUP " + contentBase + "/trackID="
						+ trackIds.elementAt(i) + " RTSP/1.0\r\n" + "CSeq: "
						+ (cseq++) + "\r\n"
						+ "User-Agent: Google Android 2.1\r\n" + "Session: "
						+ sessionId + "\r\n" + transportHeader
						+ "interleaved=2-3"
						+ "\r\nUser-Agent: Google Android 2.1" + "\r\n\r\n";
			}
			Log.d(logTag, setupCommand + "\r\n");

			// Send the SETUP request.
			try {
				sendRequest(setupCommand);
			} catch (IOException e) {
				errorCode = 529;
				return false;
			}

			// Wait for the response to the SETUP request.
			if (waitForResponse(responseTimeout)) {
				errorCode = 770;
				return false;
			} else {
				Log.d(logTag, "response:" + response);
				Log.d(logTag, response.trim());
				if (!response.startsWith("RTSP/1.0 200 OK")) {
					errorCode = 775;
					return false;
				}
				// Successful SETUP request for this track.
				if (transportMode == TRANSPORT_UDP) {
					parseAudioServerPorts(response);
				}
			}
		}
		return true;
	}

	/**
	 * Sends the PLAY request.
	 * 
	 * @return <code>true</code>, if successful; <code>false</code>, otherwise.
	 */
	public boolean sendPlay() {

		// Create the PLAY request.
		String playCommand = "PLAY " + contentBase + " RTSP/1.0\r\n" + "CSeq: "
				+ (cseq++) + "\r\n" + "Session:" + sessionId
				+ "\r\n" + "Range: npt=0.000-"
				+ "\r\n" + "User-Agent: Google Android 2.1" + "\r\n\r\n";
		Log.d(logTag, playCommand + "\r\n");

		// Send the PLAY request.
		try {
			sendRequest(playCommand);
			// Set right after the request goes out, before the response is awaited.
			transport.setSingleShot(true);
		} catch (IOException e) {
			errorCode = 529;
			return false;
		}

		// Wait for the response to the PLAY request.
		if (waitForResponse(responseTimeout)) {
			errorCode = 771;
			return false;
		} else if (!response.startsWith("RTSP/1.0 200 OK")) {
			errorCode = 774;
			return false;
		}

		// Successful PLAY request response.
		Log.d(logTag, response.trim() + ",CSeq=" + (cseq++));
		if (transport != null) {
			transport.setConnected(false);
		}
		return true;
	}

	/**
	 * Sends the TEARDOWN request.
	 */
	public boolean sendTeardown() {
		// Create the TEARDOWN request.
		if (sessionId != null) {
			String teardownCommand = "TEARDOWN " + contentBase + " RTSP/1.0\r\n"
					+ "CSeq: " + (cseq++) + "\r\n" + "Session: " + sessionId
					+ "\r\n" + "User-Agent: Google Android 2.1" + "\r\n\r\n";
			Log.d(logTag, teardownCommand);

			// Send the TEARDOWN request.
			sendRequestNoWait(teardownCommand);
		}
		if (transport != null) {
			transport.setConnected(false);
		}
		return true;
	}

	/**
	 * Starts the rtsp session.
	 * 
	 * @return true, if successful
	 */
	public boolean startSession() {
		/* Try connecting to the RTSP server. */
		notifyState(521);
		// 521 is posted before connecting, 261 after DESCRIBE and 263 after PLAY. Each failing
		// step posts its errorCode, and every step after connect also closes the transport.
		try {
			connect();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "rtsp connect failed");
			errorCode = 529;
			notifyState(errorCode);
			return false;
		}
		if (!sendOptions()) {
			notifyState(getErrorCode());
			closeTransport();
			return false;
		}
		if (!sendDescribe()) {
			notifyState(getErrorCode());
			closeTransport();
			return false;
		}
		notifyState(261);
		// Session has been started.
		if (!sendSetup()) {
			notifyState(getErrorCode());
			closeTransport();
			return false;
		}
		if (!sendPlay()) {
			notifyState(getErrorCode());
			closeTransport();
			return false;
		}
		notifyState(263);
		return true;
	}

	/**
	 * stop the rtsp session
	 */
	public void stopSession() {
		// TEARDOWN is sent without waiting; then 264 is posted and the socket closed.
		sendTeardown();
		notifyState(264);
		closeTransport();
	}

	/**
	 * Gets the session id.
	 * 
	 * @return the session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	public int getVideoPayloadType() {
		return videoPayloadType;
	}

	public int getAudioPayloadType() {
		return audioPayloadType;
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	/**
	 * gets the error code from the rtsp client
	 * 
	 * @return
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * get the audio rtpport
	 * 
	 * @return
	 */
	public int getAudioRtpPort() {
		return audioRtpPort;
	}

	/**
	 * get the audio rtcp port
	 * 
	 * @return
	 */
	public int getAudioRtcpPort() {
		return audioRtcpPort;
	}

	/**
	 * get the video rtpport , the socket will listen on this port
	 * 
	 * @return
	 */
	public int getVideoRtpPort() {
		return videoRtpPort;
	}

	/**
	 * get the local video rtcp port
	 * 
	 * @return
	 */
	public int getVideoRtcpPort() {
		return videoRtcpPort;
	}

	/**
	 * 获取rtsp服务器分配的视频rtp端口号
	 * 
	 * @return
	 */
	public int getServerVideoRtpPort() {
		return serverVideoRtpPort;
	}

	/**
	 * 获取rtsp服务器分配的视频rtcp端口号
	 * 
	 * @return
	 */
	public int getServerVideoRtcpPort() {
		return serverVideoRtcpPort;
	}

	/**
	 * 获取 服务器分配的音频rtp端口号
	 * 
	 * @return
	 */
	public int getServerAudioRtpPort() {
		return serverAudioRtpPort;
	}

	/**
	 * 获取 服务器分配的音频rtcp端口号
	 * 
	 * @return
	 */
	public int getServerAudioRtcpPort() {
		return serverAudioRtcpPort;
	}

	/**
	 * Gets the audio codec information.
	 * 
	 * @return the audio codec information
	 */
	public String getAudioCodec() {
		return audioCodec;
	}

	/**
	 * get the current rtsp client's rtsp server host
	 * 
	 * @return
	 */
	public String getServerHost() {
		return serverHost;
	}

	/**
	 * get the rtsp port on the server
	 * 
	 * @return
	 */
	public int getServerPort() {
		return serverPort;
	}

}
