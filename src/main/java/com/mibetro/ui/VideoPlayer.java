/*
 * Plays a camera's RTSP stream in a full-screen activity, draws decoded frames through an OpenGL
 * view, and steers the camera by sending PTZ commands as SIP INFO datagrams over UDP. onCreate
 * takes the URL from the intent data or builds it from extras, then parses it with parseCameraUrl,
 * sets up the views and PTZ socket, and starts a thread whose run() calls startMediaSession. The
 * pause, back and onPause paths clear playing and call stopPlayback, and the playing flag and
 * streamSession are shared between the UI thread and the playback thread under the activity's
 * lock. Button presses and gestures map to numeric PTZ opcodes that sendPtzPacket wraps with
 * buildPtzXml. The record button drives a Record3GP recorder, and the snap button sets a flag that
 * saveSnapshot consumes.
 */
package com.mibetro.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nvr.opengl.GL2JNIRenderer;
import com.nvr.opengl.GL2JNIView;
import com.mibetro.R;
import com.mibetro.audio.AudioPlayer;
import com.mibetro.stream.MediaSession;
import com.mibetro.stream.MediaStreamDecoder;
import com.mibetro.media.RtspUrl;
import com.mibetro.media.SnapshotTask;
import com.mibetro.media.StorageConfig;
import com.mibetro.media.StorageMonitor;
import com.mibetro.entities.Camera;
import com.mibetro.entities.Parcelable.CommonListParcel;
import com.mibetro.entities.Recorder;
import com.ztenv.record.Record3GP;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity serves as every listener it registers and as the Runnable for the playback thread,
 * so each startPlaybackThread call runs run() and opens a fresh MediaSession.
 */
public class VideoPlayer extends Activity
		implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener,
		View.OnTouchListener, MediaPlayer.OnCompletionListener, Runnable {

	GL2JNIView glView = null;
	/**
	 * onCreate replaces this with the intent's data string or with the URL built from the extras;
	 * stopPlayback re-parses whatever value it holds.
	 */
	private String rtspUrl = "rtsp://203.0.113.10:8020/s?A=5615106b&C=1&CP=5070";
	/**
	 * Index into cameraList that parseCameraUrl uses to pick the displayed name; it is 0 when the
	 * URL came as intent data, otherwise the "pos" extra.
	 */
	private int cameraPosition = 0;

	/**
	 * Created once by bindPtzSocket, reused for every PTZ datagram, and closed in onDestroy.
	 */
	private DatagramSocket ptzSocket = null;
	private static int MODE_UDP = 0;
	private static int MODE_TCP = 1;
	/**
	 * getConnectionMode overwrites this in onCreate from preferences, and each MediaSession
	 * receives it.
	 */
	private int connectionMode = MODE_UDP;

	private LinearLayout videoPanel = null;
	private LinearLayout statusLayout = null;
	private LinearLayout controlLayout = null;
	private LinearLayout secondaryControlLayout = null;
	
	private View upStatusView = null;

	private ImageButton fullscreenButton = null;
	ImageButton pauseButton = null;
	private ImageButton snapButton = null;
	private ImageButton backButton = null;
	private ImageButton openPtzButton = null;

	private ImageButton leftButton = null;
	private ImageButton rightButton = null;
	private ImageButton upButton = null;
	private ImageButton downButton = null;
	private ImageButton zoomInButton = null;
	private ImageButton zoomOutButton = null;
	private ImageButton nearButton = null;
	private ImageButton farButton = null;
	private ImageButton recordButton = null;

	TextView rtspInfoView = null;
	TextView cameraInfoView = null;
	private TextView openPtzLabel = null;
	private TextView fullscreenLabel = null;

	private RtspUrl parsedUrl = null;
	private String ipAddress = null;
	private String cameraId = null;
	String cameraName = null;
	/**
	 * Used both as the local port bindPtzSocket binds and as the destination port on the camera
	 * host for every PTZ packet.
	 */
	private int ptzPort = 5074;
	private int udpPort = 40000;

	/**
	 * Static so that code outside the activity, such as SnapshotTask through getMessageHandler,
	 * can post to the UI; onCreate replaces it with a handler for the new instance.
	 */
	static PlayerHandler messageHandler = null;
	private int cloudStepControlPosition = 1;

	/**
	 * Starts true. Pause, back and onPause clear it, and startMediaSession checks it under the
	 * lock so that a session stopped before it was published never runs.
	 */
	boolean playing = true;
	/**
	 * Set by hideAllControls and cleared by showAllControls; it blocks the fullscreen and
	 * PTZ-panel buttons while hidden and decides which way a double tap toggles.
	 */
	boolean controlsHidden = false;
	/**
	 * Set by the snap button and consumed by the next saveSnapshot call, which always clears it.
	 */
	private boolean snapRequested = false;
	private boolean autoStart = true;
	private boolean pendingReconnect = false;
	boolean snapRequestedA = false;

	private boolean ptzControlsEnabled = true;
	private boolean socketBound = false;
	boolean mediaStarted = false;

	private boolean ptzPanelOpen = false;
	private PhoneStateReceiver phoneStateReceiver = null;

	/**
	 * The fullscreen and snap buttons refuse to act until this is true.
	 */
	boolean videoReady = false;
	boolean decoderActive = false;
	boolean snapInProgress = false;
	boolean stopped = true;

	/**
	 * Time of the last session start or accepted pause press; pause presses within 5000 ms of it
	 * are rejected.
	 */
	private long lastActionTime = 0;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private int halfScreenHeight = 0;
	/**
	 * 4:3 width derived from the shorter screen side in initViews and applied when controls are
	 * hidden.
	 */
	private int surfaceWidth;
	private int minSurfaceWidth = 0;
	private int cameraClickCode = 1;
	/**
	 * Sound codes compared in playSound; any other value plays nothing.
	 */
	private int videoRecordCode = 2;
	// 1 = portrait, 0 = landscape
	private int orientationType = Configuration.ORIENTATION_PORTRAIT;
	private RelativeLayout surfaceLayout = null;
	ProgressBar loadingProgress = null;

	/**
	 * Read from the "Sound Switching" preference; when false the snap and record buttons stay
	 * silent.
	 */
	private boolean soundSwitching = true;

	public boolean recording = false;
	public Record3GP recorder = null;
	private StorageMonitor storageMonitor = null;
	private String recordStorePath = null;
	private String recordFileName = null;
	private SimpleDateFormat fileNameFormat = null;
	/**
	 * The record button refuses to start while this is false, and resuming playback clears it
	 * again.
	 */
	boolean canRecord = false;
	private GestureDetector gestureDetector = null;
	private ScaleGestureDetector scaleDetector = null;
	/**
	 * Holds a single Camera wrapping the intent URL, or the parcel's items, whose elements may be
	 * Camera or Recorder; it stays null when the parcel is missing.
	 */
	private List cameraList = null;

	/**
	 * Records whether the last PTZ packet came from a gesture; on a button release the opcode 15
	 * packet is sent only when it did not.
	 */
	private boolean gestureControl = false;
	/**
	 * Passed to the layout methods; when true they request no orientation change.
	 */
	private boolean fullScreen = false;

	private final String logTag = "Media";

	public static PlayerHandler getMessageHandler() {
		return messageHandler;
	}

	/**
	 * Inserts the finished recording into the MediaStore video table and broadcasts a scan request
	 * so media apps can see the file; finishRecording calls it after the recorder stops.
	 */
	private void scanMediaFile(String path) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DATA, path);
		Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
		Log.i(logTag, "insert jpg:" + uri.toString());
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
	}
	
	/**
	 * Only acts when not in full screen: it requests landscape and hides the controls, and the
	 * resulting configuration change runs applyLandscapeLayout as well.
	 */
	private void enterLandscape(boolean fullScreen) {
		if (!fullScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			hideAllControls();
		}
	}
	
	/**
	 * Creates the socket unbound so setReuseAddress can take effect before bind, because the
	 * option must be set before binding. It returns true when a socket already exists and false
	 * only when creation or binding throws.
	 */
	private boolean bindPtzSocket(int port) {
		boolean bound = true;

		if (ptzSocket == null) {
			try {
				ptzSocket = new DatagramSocket(null);
				ptzSocket.setReuseAddress(true);
                                ptzSocket.bind(new InetSocketAddress(port));
			} catch (SocketException e) {
				e.printStackTrace();
				bound = false;
			}
		}

		return bound;
	}
	
	/**
	 * Button path for PTZ: clearing gestureControl makes the matching release in onTouch send the
	 * opcode 15 packet.
	 */
	private boolean sendPtzControl(int action, int port) {
		Log.d("MAIN", "ptz control:" + action);
		gestureControl = false;
		return sendPtzPacket(action, port);
	}

	/**
	 * Each call creates a new MediaPlayer; the activity is its completion listener, so
	 * onCompletion releases it once the sound ends.
	 */
	private void playSound(int sound) {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (sound == cameraClickCode) {
			MediaPlayer cameraMusic = MediaPlayer.create(this, R.raw.cameraclick);
			cameraMusic.setOnCompletionListener(this);
			cameraMusic.start();
		} else if (sound == videoRecordCode) {
			MediaPlayer videoMusic = MediaPlayer.create(this, R.raw.videorecord);
			videoMusic.setOnCompletionListener(this);
			videoMusic.start();
		}
	}
	
	/**
	 * In full screen it only hides the fullscreen button and shows or hides the PTZ opener per
	 * ptzControlsEnabled; otherwise it requests portrait and restores every control.
	 */
	private void updateLayoutMode(boolean fullScreen) {
		if (fullScreen) {
			fullscreenButton.setVisibility(View.GONE);
			fullscreenLabel.setVisibility(View.GONE);
			if (ptzControlsEnabled) {
				openPtzButton.setVisibility(View.VISIBLE);
				openPtzLabel.setVisibility(View.VISIBLE);
			} else {
				openPtzButton.setVisibility(View.GONE);
				openPtzLabel.setVisibility(View.GONE);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			showAllControls();
		}
	}
	
	/**
	 * Gesture path for PTZ: setting gestureControl suppresses the opcode 15 packet on the next
	 * button release.
	 */
	private boolean sendPtzGesture(int action, int port) {
		Log.d("MAIN", "ptz control gesture:" + action);
		gestureControl = true;
		return sendPtzPacket(action, port);
	}

	/**
	 * Binds the socket on demand when initPtzControl could not, resolves the host on every call,
	 * and returns false if resolution or sending throws.
	 */
	private boolean sendPtzPacket(int control, int port) {
		// Allow network operation in main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

		boolean success = true;
		
		if (!socketBound) {
			bindPtzSocket(port);
		}

		// The second argument, 30, becomes Param1 of the IE_PTZ element.
		byte[] bytes = buildPtzXml(control, 30).getBytes();
		try {
			Log.v("IP_PORT", ipAddress + "," + port);
			InetAddress ip = InetAddress.getByName(ipAddress);
			DatagramPacket outPacket = new DatagramPacket(bytes, bytes.length, ip, port);
			ptzSocket.send(outPacket);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Returns true when the directory already exists or mkdirs created it, false otherwise.
	 */
	private boolean ensureDirectory(String dir) {
		File d = new File(dir);
		return d.exists() || d.mkdirs();
	}

	/**
	 * Builds the XML body first so its length is known, then prefixes a SIP INFO header whose
	 * Content-Length carries that length. PUID comes from the parsed URL's channel id and channel
	 * from its stream index.
	 */
	private String buildPtzXml(int control, int event) {
		String puid = parsedUrl.getChannelId();

		int channel = parsedUrl.getStreamIndex();
		StringBuffer elements = new StringBuffer(
				String.format(
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								+ "<Message Version=\"1.0\">" 
								+ "<IE_HEADER MessageType=\"MSG_PTZ_SET_REQ\" UserID=\"demo\" DestID=\"zxvnms\" PUID=\"%s\" channel=\"%d\" />"
								+ "<IE_PTZ OpId=\"%d\" Param1=\"%d\"  Param2=\"0\"/>"
								+ "</Message>",
						puid, channel, control, event));

		// Content-Length counts the characters of the body only, not of the header that follows.
		int bodyLen = elements.length();

		// The header ends with an empty CRLF line, which separates it from the XML body appended
		// below.
		String header = String.format(
				"INFO sip:gebroadcast@x SIP/2.0\r\n" + "Content-Type:application/global_eye_v10+xml\r\n" 
				+ "Content-Length:%d\r\n" + "To:<sip:gebroadcast@x>\r\n"
				+ "From:<sip:test@y>\r\n" + "CSeq:1234 INFO\r\n" + "Call-ID:01234567890abcdef\r\n" 
				+ "Max-Forwards:70\r\n" + "Via:SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK776asdhds\r\n" 
				+ "Contact:<sip:test@y>\r\n\r\n",
				bodyLen);

		StringBuffer sb = new StringBuffer(header);
		sb.append(elements);
		Log.v("PTZXML", sb.toString());

		return sb.toString();
	}
	
	/**
	 * Unlike enterLandscape, this hides the controls even in full screen; onConfigurationChanged
	 * and the startup layout choice call it.
	 */
	private void applyLandscapeLayout(boolean fullScreen) {
		if (!fullScreen) 
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		hideAllControls(); 
	}

	/**
	 * Switches to the video-only view: black background, every button and text hidden, and the
	 * surface sized to surfaceWidth by full height.
	 */
	private void hideAllControls() {
		videoPanel.setBackgroundResource(R.drawable.black);
		
		upStatusView.setVisibility(View.GONE);
		// Example: on a 480x800 screen surfaceWidth is 480*4/3 = 640, so the surface becomes 640
		// wide and fills the height.
		surfaceLayout.setLayoutParams(new LinearLayout.LayoutParams(surfaceWidth, LinearLayout.LayoutParams.FILL_PARENT));
		Log.e("surfaceLayout", surfaceLayout.getWidth()+"X"+surfaceLayout.getHeight());
		backButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.GONE);
		openPtzButton.setVisibility(View.GONE);
		fullscreenButton.setVisibility(View.GONE);
		snapButton.setVisibility(View.GONE);
		upButton.setVisibility(View.GONE);
		downButton.setVisibility(View.GONE);
		zoomInButton.setVisibility(View.GONE);
		zoomOutButton.setVisibility(View.GONE);
		nearButton.setVisibility(View.GONE);
		farButton.setVisibility(View.GONE);
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		rtspInfoView.setVisibility(View.GONE);
		cameraInfoView.setVisibility(View.GONE);
		statusLayout.setVisibility(View.GONE);
		controlLayout.setVisibility(View.GONE);
		secondaryControlLayout.setVisibility(View.GONE);

		controlsHidden = true;
	}

	/**
	 * Shows every control, then hides the fullscreen button regardless of what showAllControls
	 * chose.
	 */
	private void applyPortraitLayout(boolean fullScreen) {
		if (!fullScreen)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		showAllControls();
		fullscreenButton.setVisibility(View.GONE);
	}

	/**
	 * Restores the portrait control view: full-width surface at halfScreenHeight, PTZ arrows kept
	 * INVISIBLE until the PTZ panel is opened, and controlsHidden cleared.
	 */
	private void showAllControls() {
		videoPanel.setVisibility(View.VISIBLE);
		videoPanel.setBackgroundResource(R.color.dark_blue);
		
		upStatusView.setVisibility(View.VISIBLE);
		surfaceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, halfScreenHeight));
		backButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.VISIBLE);
		if (ptzControlsEnabled)
			openPtzButton.setVisibility(View.VISIBLE);
		else
			openPtzButton.setVisibility(View.GONE);

		if (fullScreen) {
			fullscreenButton.setVisibility(View.GONE);
			fullscreenLabel.setVisibility(View.GONE);
		} else {
			fullscreenButton.setVisibility(View.VISIBLE);
			fullscreenLabel.setVisibility(View.VISIBLE);
		}

		snapButton.setVisibility(View.VISIBLE);
		rtspInfoView.setVisibility(View.VISIBLE);
		cameraInfoView.setVisibility(View.VISIBLE);

		// INVISIBLE rather than GONE keeps the arrows' space reserved, so opening the PTZ panel
		// later does not shift the layout.
		upButton.setVisibility(View.INVISIBLE);
		downButton.setVisibility(View.INVISIBLE);
		zoomInButton.setVisibility(View.INVISIBLE);
		zoomOutButton.setVisibility(View.INVISIBLE);
		nearButton.setVisibility(View.INVISIBLE);
		farButton.setVisibility(View.INVISIBLE);
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);

		statusLayout.setVisibility(View.VISIBLE);
		controlLayout.setVisibility(View.INVISIBLE);
		secondaryControlLayout.setVisibility(View.VISIBLE);
		recordButton.setVisibility(View.VISIBLE);

		controlsHidden = false;
	}
	
	/**
	 * The "Network Con Type" preference defaults to false, so without a saved value the stream
	 * uses TCP mode.
	 */
	private int getConnectionMode() {
		SharedPreferences settings = getSharedPreferences("uiState", 0);
		boolean isUdpConnection = settings.getBoolean("Network Con Type", false);
		int conMode;
		if (isUdpConnection){
			Log.d("AMR", "udp mode");
			conMode =  MODE_UDP;
		}
		else {
			Log.d("AMR", "tcp mode");
			conMode = MODE_TCP;
		}
		return conMode;
	}

	/**
	 * socketBound becomes true only if binding succeeds; otherwise sendPtzPacket tries to bind
	 * again on every packet.
	 */
	private void initPtzControl() {
		if (ptzControlsEnabled)
			openPtzButton.setVisibility(View.VISIBLE);
		else
			openPtzButton.setVisibility(View.GONE);

		rtspInfoView.setVisibility(View.VISIBLE);
		cameraInfoView.setVisibility(View.VISIBLE);

		if (bindPtzSocket(ptzPort))
			socketBound = true;
	}

	// schedule a thread to grab video data from server
	private void startPlaybackThread() {
		(new Thread(this)).start();
	}

	/**
	 * Guarded by the activity's lock: the playback thread publishes it in startMediaSession and
	 * the UI thread clears it in stopStreamSession.
	 */
	private MediaSession streamSession = null;

	/**
	 * Runs on the playback thread. It builds the session, publishes it under the lock unless
	 * playing is already false, then opens it and starts audio and media. Exceptions from the
	 * start steps are only logged. The final locked check stops this session if stopStreamSession
	 * cleared or replaced the field during opening.
	 */
	private void startMediaSession() {
		Log.v("startMediaPllayer", "enter");
		mediaStarted = false;
		sendMessage(519, null);
		// Resetting this here makes the pause button ignore presses for 5 s after every session
		// start.
		lastActionTime = System.currentTimeMillis();
		MediaSession session = new MediaSession(connectionMode, rtspUrl, frameSource,
				messageHandler, this);
		synchronized (this) {
			// stopped before it began
			if (!playing)
				return;
			streamSession = session;
		}
		if (session != null) {
			try {
				session.open();
				session.startAudio();
				// The audio player is read only after startAudio, once the session has created it.
				audioPlayer = session.getAudioPlayer();
				session.startMedia();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		synchronized (this) {
			// stopped while it was opening
			if (streamSession != session)
				session.stop();
		}
	}

	/**
	 * Synchronized with the locked blocks in startMediaSession, so clearing the field is seen by
	 * an in-flight start, which then stops its own session.
	 */
	private synchronized void stopStreamSession() {
		if (streamSession != null) {
			streamSession.stop();
			streamSession = null;
		}
	}

	/**
	 * With PTZ enabled it shows all eight direction, zoom and focus buttons plus the opener; when
	 * disabled it hides them, the opener included.
	 */
	private void showPtzButtons() {
		if (!ptzControlsEnabled) {
			upButton.setVisibility(View.INVISIBLE);
			downButton.setVisibility(View.INVISIBLE);
			zoomInButton.setVisibility(View.INVISIBLE);
			zoomOutButton.setVisibility(View.INVISIBLE);
			nearButton.setVisibility(View.INVISIBLE);
			farButton.setVisibility(View.INVISIBLE);
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			openPtzButton.setVisibility(View.INVISIBLE);
			controlLayout.setVisibility(View.INVISIBLE);
		} else {
			upButton.setVisibility(View.VISIBLE);
			downButton.setVisibility(View.VISIBLE);
			zoomInButton.setVisibility(View.VISIBLE);
			zoomOutButton.setVisibility(View.VISIBLE);
			nearButton.setVisibility(View.VISIBLE);
			farButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			openPtzButton.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only when PTZ is enabled and leaves the opener visible so the panel can be reopened.
	 */
	private void hidePtzButtons() {
		if (ptzControlsEnabled) {
			upButton.setVisibility(View.INVISIBLE);
			downButton.setVisibility(View.INVISIBLE);
			zoomInButton.setVisibility(View.INVISIBLE);
			zoomOutButton.setVisibility(View.INVISIBLE);
			nearButton.setVisibility(View.INVISIBLE);
			farButton.setVisibility(View.INVISIBLE);
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			controlLayout.setVisibility(View.INVISIBLE);
		}
	}

	AudioPlayer audioPlayer = null;
	/**
	 * Created once in onCreate and passed to every MediaSession; it supplies the video size used
	 * by createGLView and startRender and is reset before playback resumes.
	 */
	MediaStreamDecoder frameSource = null;

	/**
	 * Reads the display size and derives the layout sizes. Example: for 480x800 it sets
	 * orientationType 1, surfaceWidth 640, halfScreenHeight 400 and minSurfaceWidth 480; for
	 * 800x480 it sets 0, 640, 400 and 800. halfScreenHeight is half the longer side in both cases.
	 */
	private void initViews() {
		WindowManager wm = getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		if (screenWidth < screenHeight) {
			orientationType = 1;
			surfaceWidth =  (screenWidth * 4) / 3;
			halfScreenHeight = screenHeight >> 1;
			minSurfaceWidth = screenWidth;
		} else {
			orientationType = 0;
			surfaceWidth =  (screenHeight * 4) / 3;
			halfScreenHeight = screenWidth >> 1;
			minSurfaceWidth = screenWidth;
		}
		
		fullscreenLabel = (TextView) findViewById(R.id.buttonExplain_Fullscreensel);
		openPtzLabel = (TextView) findViewById(R.id.buttonExplain_OpenPTZ);
		
		fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);

		rtspInfoView = (TextView) findViewById(R.id.rtspInfoShow);
		cameraInfoView = (TextView) findViewById(R.id.cameraInfoShow);

		videoPanel = (LinearLayout) findViewById(R.id.vpLL);
		
		upStatusView = findViewById(R.id.upstatustextview);
		statusLayout = (LinearLayout) findViewById(R.id.statustext);
		controlLayout = (LinearLayout) findViewById(R.id.controlLayout);
		secondaryControlLayout = (LinearLayout) findViewById(R.id.controlLayout2);

		pauseButton = (ImageButton) findViewById(R.id.pause);
		snapButton = (ImageButton) findViewById(R.id.snap);
		backButton = (ImageButton) findViewById(R.id.back);
		openPtzButton = (ImageButton) findViewById(R.id.openptz);

		leftButton = (ImageButton) findViewById(R.id.left);
		rightButton = (ImageButton) findViewById(R.id.right);
		upButton = (ImageButton) findViewById(R.id.up);
		downButton = (ImageButton) findViewById(R.id.down);
		zoomInButton = (ImageButton) findViewById(R.id.zoomIn);
		zoomOutButton = (ImageButton) findViewById(R.id.zoomOut);
		nearButton = (ImageButton) findViewById(R.id.near);
		farButton = (ImageButton) findViewById(R.id.far);

		recordButton = (ImageButton) findViewById(R.id.record);
		loadingProgress = (ProgressBar) findViewById(R.id.videoLoadProgress);
		surfaceLayout = (RelativeLayout) findViewById(R.id.surfacelayout);
		// Must run after surfaceLayout and the derived sizes are set, because it reads both.
		configureSurface();
		gestureDetector = new GestureDetector(this, this);
		scaleDetector = new ScaleGestureDetector(this, this);

		// The layout follows the measured orientation: landscape hides the controls, portrait goes
		// through updateLayoutMode.
		if (orientationType == 0) {
			applyLandscapeLayout(fullScreen);
		} else {
			updateLayoutMode(fullScreen);
		}

		// Preferences come from the "uiState" store; the step position defaults to 4 and the
		// record path to StorageConfig.RECORD_DIR.
		SharedPreferences settings = getSharedPreferences("uiState", 0);
		cloudStepControlPosition = settings.getInt("CLOUNDSTEPCONTROLPOSITION",
				4);
		recordStorePath = settings.getString("record store address",
				StorageConfig.RECORD_DIR);
		soundSwitching = settings.getBoolean("Sound Switching", true);
		storageMonitor = new StorageMonitor();
		// Timestamps down to milliseconds, so two recordings started within the same second still
		// get distinct file names.
		fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

	}

	/**
	 * The surface starts at full screen width by half of the longer side, with minimums so it
	 * cannot shrink below them.
	 */
	private void configureSurface() {
		surfaceLayout.setMinimumWidth(minSurfaceWidth);
		surfaceLayout.setMinimumHeight(halfScreenHeight);
		surfaceLayout.setLayoutParams(new LinearLayout.LayoutParams(
				screenWidth, halfScreenHeight));
	}

	/**
	 * The one-shot buttons use click listeners, while the PTZ buttons use touch listeners because
	 * they send one packet on press and another on release.
	 */
	private void setListeners() {
		pauseButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		openPtzButton.setOnClickListener(this);
		snapButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);

		leftButton.setOnTouchListener(this);
		rightButton.setOnTouchListener(this);
		upButton.setOnTouchListener(this);
		downButton.setOnTouchListener(this);
		zoomInButton.setOnTouchListener(this);
		zoomOutButton.setOnTouchListener(this);
		nearButton.setOnTouchListener(this);
		farButton.setOnTouchListener(this);

		gestureDetector.setIsLongpressEnabled(true);
	}

	/**
	 * Called with a decoded frame; when a snap was requested it saves the bitmap on a new thread
	 * through SnapshotTask, which reports back via the handler. The flag is cleared either way, so
	 * a single press is served by one call.
	 */
	void saveSnapshot(String directory, Bitmap bitmap) {
		if (isSnapRequested()) {
			SnapshotTask task = new SnapshotTask(directory, bitmap, getMessageHandler());
			task.setContext(this);
			(new Thread(task)).start();
		}
		setSnapRequested(false);		
	}

	/**
	 * Places a custom toast at the view's window position, raised by half the view's height.
	 * Example: a button at y=700 that is 80 tall puts the toast's top at 660.
	 */
	private void showToast(String msg, View belowView) {
		int[] loc = new int[2];
		belowView.getLocationInWindow(loc);
		Toast t = new Toast(this);
		TextView tv = new TextView(this);
		tv.setBackgroundColor(0x33000000);
		tv.setTextColor(0xffffffff);
		tv.setText(msg);
		t.setView(tv);
		t.setDuration(1000);
		t.setGravity(Gravity.LEFT | Gravity.TOP, loc[0], loc[1]
				- (belowView.getHeight() >> 1));
		t.show();
	}

	/**
	 * The caller must clear recording first and the recorder must exist. It stops the recorder,
	 * registers the file with the media store, then releases it.
	 */
	private void finishRecording() {
		recordButton.setImageResource(R.drawable.record);
		recorder.stop();
		scanMediaFile(recorder.getDirectory() + recorder.getFileName());
		recorder.release();
	}

	/**
	 * Wraps the code and optional text in a Message for the static handler, so messageHandler must
	 * already exist.
	 */
	private void sendMessage(int msg, String text) {
		Message m = new Message();
		m.what = msg;
		m.obj = text;
		messageHandler.sendMessage(m);
	}

	public void setSnapRequested(boolean snapRequested) {
		this.snapRequested = snapRequested;
	}

	public boolean isSnapRequested() {
		return snapRequested;
	}
	
	/**
	 * Stops the session, finishes any recording in progress, and re-parses the URL so the host and
	 * camera name match rtspUrl before a restart.
	 */
	private void stopPlayback() {
		sendMessage(518, null);
		stopped = true;
		stopStreamSession();
		if (recording) {
			recording = false;
			finishRecording();
		}
		parseInitialUrl();
	}

	private void parseInitialUrl() {
		parseCameraUrl(rtspUrl);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Dispatches on the identity of the clicked view; each branch first shows the button's
	 * explanatory toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == pauseButton) {
			showToast(getString(R.string.buttonExplain_Play), pauseButton);
			Log.e(logTag, "isPlaying:" + playing);
			// Example: with a session started at t=0, a press at 3000 ms posts message 39168 and
			// is ignored, while a press at 6000 ms is accepted and becomes the new reference time.
			if (System.currentTimeMillis() - lastActionTime < 5000) {
				sendMessage(39168, null);
				return;
			} else
				lastActionTime = System.currentTimeMillis();
			
			if (playing) {
				playing = false;
				Log.e(logTag, "set  Play :" + playing);
				stopPlayback();
			} else {
				canRecord = false;
				playing = true;
				// The shared decoder is reset before a new playback thread starts a session that
				// uses it.
				frameSource.reset();
				Log.e(logTag, "set  Play :" + playing);
				startPlaybackThread();
			}

		} else if (v == backButton) {
			if (recording) {
				recording = false;
				finishRecording();
			}
			playing = false;
			stopPlayback();
			finish();
		} else if (v == fullscreenButton) {
			showToast(getString(R.string.buttonExplain_Fullscreensel), fullscreenButton);
			// Full screen is allowed only once video is ready and while the controls are visible.
			if (!videoReady || controlsHidden)
				return;
			enterLandscape(fullScreen);
		} else if (v == openPtzButton) {
			showToast(getString(R.string.buttonExplain_OpenPTZ), openPtzButton);
			if (controlsHidden)
				return;
			if (!ptzPanelOpen) {
				ptzPanelOpen = true;
				showPtzButtons();
			} else {
				ptzPanelOpen = false;
				hidePtzButtons();
			}
		} else if (v == snapButton) {
			showToast(getString(R.string.buttonExplain_Snap), snapButton);
			if (!videoReady) {
				sendMessage(65520, getString(R.string.CAN_NOT_SNAP_PICTURE));
				return;
			}
			// Only the flag is set here; the capture happens on the next saveSnapshot call.
			snapRequested = true;
			if (soundSwitching)
				playSound(cameraClickCode);
		} else if (v == recordButton) {
			showToast(getString(R.string.buttonExplain_Record), recordButton);
			if (!canRecord) {
				sendMessage(65520, getString(R.string.CAN_NOT_RECORD));
				return;
			}
			if (soundSwitching)
				playSound(videoRecordCode);
			if (!playing) {
				sendMessage(65520, getString(R.string.CAN_NOT_RECORD));
				return;
			}
			if (!recording) {
				// Free space is block size times available blocks, computed in long. Example:
				// 4096-byte blocks with 1000 free give 4,096,000 bytes, compared against
				// StorageConfig.MIN_FREE_BYTES.
				if (storageMonitor.isMounted()) {
					String sdPath = Environment.getExternalStorageDirectory()
							.getPath();
					StatFs statf = new StatFs(sdPath);
					long blockSize = statf.getBlockSize();
					long total = blockSize * statf.getAvailableBlocks();
					if (total < StorageConfig.MIN_FREE_BYTES) {
						recording = false;
						storageMonitor
								.setStorageStatus(28673);
						sendMessage(65520, getString(R.string.storage_is_full));
						return;
					}
					// If the directory cannot be created, no recording starts and no message is
					// shown.
					if (ensureDirectory(recordStorePath)) {
						recorder = new Record3GP();
						recording = true;
						recorder.setFrameRate(10);
						recorder.setDirectory(recordStorePath);
						// The file name is the millisecond timestamp plus a .3gp suffix, stored in
						// recordStorePath.
						recordFileName = fileNameFormat.format(new Date()) + ".3gp";
						recorder.setFileName(recordFileName);
						recorder.start();
						recordButton.setImageResource(R.drawable.recording);
					}
				} else {
					recording = false;
					sendMessage(65520, getString(R.string.unuseful_sdcard));
				}

			} else {
				recording = false;
				finishRecording();
				sendMessage(65520, getString(R.string.record_successfully));
			}

		}

	}

	/**
	 * Reads the orientation after super has applied the change: landscape hides the controls and
	 * portrait restores them, and any other value changes nothing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			applyLandscapeLayout(fullScreen);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			applyPortraitLayout(fullScreen);
	}

	/**
	 * Ensures the GL view and renderer are created only once, while startRender starts a new
	 * render thread on each call.
	 */
	boolean renderInitialized = false;
	Thread renderThread = null;
	boolean renderFinished = false;

	/**
	 * Adds the GL view inside surfaceLayout. In RENDERMODE_WHEN_DIRTY, frames are drawn only when
	 * a render is requested, not continuously.
	 */
	void createGLView(){
		glView = new GL2JNIView(this);
		glView.requestFocus();
		glView.setFocusableInTouchMode(true);
		surfaceLayout.addView(glView);
		glRenderer = new GL2JNIRenderer(this, frameSource.getVideoWidth()+32, frameSource.getVideoHeight(), 0);
		glView.setRenderer(glRenderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	/**
	 * Creates the GL view on the first call, then on every call allocates a frame bitmap and a
	 * 4-bytes-per-pixel buffer and starts a RenderThread. Example: 640x480 video gives a buffer of
	 * 640*480*4 = 1,228,800 bytes.
	 */
	void startRender(int decoderType){
		Log.e("MAIN", "start render, time:"+decoderType);
		if(!renderInitialized){
			createGLView();
			renderInitialized = true;
		}
		frameBitmap = Bitmap.createBitmap(frameSource.getVideoWidth(), frameSource.getVideoHeight(), Bitmap.Config.ARGB_8888);
		frameBuffer =  new byte[frameSource.getVideoWidth()*frameSource.getVideoHeight()*4];
		renderThread = new RenderThread(this);
		renderThread.start();
	}
	
	/**
	 * The handler is created before anything that may post to it, since parseCameraUrl sends 532
	 * on a bad URL. If parsing fails, onCreate returns before binding the PTZ socket or starting
	 * playback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.videoplayer);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		messageHandler = new PlayerHandler(this);
		connectionMode = getConnectionMode();
		Intent intent = getIntent();
		// A URL passed as intent data takes priority, and cameraList then holds a single Camera
		// for it.
		rtspUrl = intent.getDataString();

		if (rtspUrl != null) {
			cameraPosition = 0;
			cameraList = new ArrayList();
			Camera c = new Camera();
			c.setUrl(rtspUrl);
			cameraList.add(c);
		} else {
			Bundle b = intent.getExtras();
			Log.d("MAIN", "getgetParcelable----------------");
			// Without intent data, the URL is built from the extras, and "pos" and the
			// "RTSP_MANAGER" parcel supply the camera list and index.
			rtspUrl = (new RtspUrlBuilder(b)).buildUrl();
			Log.d("MAIN", "getgetParcelable++++++++++++++++++++==");
			cameraPosition = b.getInt("pos");
			CommonListParcel clp = (CommonListParcel) b
					.getParcelable("RTSP_MANAGER");
			if (clp != null && clp.getItems() != null)
				cameraList = (List) clp.getItems();
		}
		
		frameSource = new MediaStreamDecoder(this);

		initViews();
		setListeners();

		if (!parseCameraUrl(rtspUrl)) {
			return;
		}

		// The layout is applied again after parsing, with the same orientation choice as in
		// initViews.
		if (orientationType == 0) {
			applyLandscapeLayout(fullScreen);
		} else {
			updateLayoutMode(fullScreen);
		}

		// The socket is bound before the playback thread starts, so PTZ packets can be sent as
		// soon as video appears.
		initPtzControl(); // bind ptz data socket
		snapDirectory = StorageConfig.SNAP_DIR;
		startPlaybackThread();
	}

	/**
	 * Returns false and posts 532 when RtspUrl rejects the string with IllegalArgumentException.
	 * Otherwise it sets the host and channel id, and takes the name from
	 * cameraList[cameraPosition] when that element is a Camera or Recorder, else "".
	 */
	private boolean parseCameraUrl(String url) {
		try {
			parsedUrl = new RtspUrl(url);
		} catch (IllegalArgumentException e) {
			messageHandler.sendEmptyMessage(532);
			return false;
		}

		ipAddress = parsedUrl.getHost();
		cameraId = parsedUrl.getChannelId();
		if (cameraList == null)
			cameraName = "";
		else
		{
			Object o = cameraList.get(cameraPosition);
			if (o instanceof Camera)
				cameraName = ((Camera) o).getName();
			else if (o instanceof Recorder)
				cameraName = ((Recorder) o).getName();
			else
				cameraName = "";
		}
			

		return true;
	}

	/**
	 * Closes the PTZ socket; playback is already stopped by onPause by this point in the
	 * lifecycle.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("onDestroy", "enter");
		if (ptzSocket != null)
			ptzSocket.close();
	}

	/**
	 * Releases the one-shot click-sound players created in playSound.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
	}

	/**
	 * Toggles the layout: restores the controls when hidden, otherwise enters landscape video-only
	 * mode.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (controlsHidden)
			updateLayoutMode(fullScreen); 
		else 
			enterLandscape(fullScreen);

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A swipe counts only beyond 100 px of travel and 200 px/s, with horizontal checked first.
	 * Example: x from 400 to 250 at -600 px/s sends opcode 3, the left button's code. Swipe right
	 * sends 4, down sends 2 and up sends 1.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (((e1.getX() - e2.getX()) > 100) && Math.abs(velocityX) > 200) {

			sendPtzGesture(3, ptzPort);
		} else if (((e2.getX() - e1.getX()) > 100) && Math.abs(velocityX) > 200) {
			sendPtzGesture(4, ptzPort);
		} else if (((e2.getY() - e1.getY()) > 100) && Math.abs(velocityY) > 200) {
			sendPtzGesture(2, ptzPort);
		} else if (((e1.getY() - e2.getY()) > 100) && Math.abs(velocityY) > 200) {
			sendPtzGesture(1, ptzPort);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Unregisters the receiver added in onResume, so each onPause must follow a matching onResume,
	 * and stops playback if it was running.
	 */
	@Override
	protected void onPause() {
		Log.v("OnPause", "enter");
		unregisterReceiver(phoneStateReceiver);
		super.onPause();
		if (playing) {
			playing = false;
			stopPlayback();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("onRestart", "enter");
	}

	/**
	 * A new PhoneStateReceiver is registered on every resume and removed again in onPause.
	 */
	@Override
	protected void onResume() {
		Log.v("onResume", "enter");
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");

		phoneStateReceiver = new PhoneStateReceiver(this);
		registerReceiver(phoneStateReceiver, filter);
		super.onResume();
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}

	/**
	 * Returning true lets the detector keep tracking, so onScaleEnd is called when the pinch ends.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	/**
	 * A spreading pinch (factor above 1) sends opcode 7 like the zoom-in button, a closing pinch
	 * sends 8, and a factor of exactly 1 sends nothing.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		float z = detector.getScaleFactor();
		if (1 < z) {
			sendPtzGesture(7, ptzPort);
		} else if (1 > z) {
			sendPtzGesture(8, ptzPort);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * Sends the same opcode 15 packet that a PTZ button release sends.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
                sendPtzPacket(15, ptzPort);
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("onStop", "enter");
	}


	/**
	 * Single-pointer touches feed the gesture detector and send a PTZ opcode on press: up 1, down
	 * 2, left 3, right 4, zoom in 7, zoom out 8, near 9, far 10. Two-pointer touches go only to
	 * the scale detector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean flag = false;
		if (1 == event.getPointerCount()) {
			flag = gestureDetector.onTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (v == leftButton) {
					sendPtzControl(3, ptzPort);
				} else if (v == rightButton) {
					sendPtzControl(4, ptzPort);
				} else if (v == upButton) {
					sendPtzControl(1, ptzPort);
				} else if (v == downButton) {
					sendPtzControl(2, ptzPort);
				} else if (v == zoomInButton) {
					sendPtzControl(7, ptzPort);
				} else if (v == zoomOutButton) {
					sendPtzControl(8, ptzPort);
				} else if (v == nearButton) {
					sendPtzControl(9, ptzPort);
				} else if (v == farButton) {
					sendPtzControl(10, ptzPort);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Skipped after a gesture-triggered packet so a fling or pinch command is not
				// followed by opcode 15.
				if (!gestureControl)
					sendPtzPacket(15, ptzPort);
				break;
			default:
				break;
			}
		} else if (2 == event.getPointerCount()) {
			flag = scaleDetector.onTouchEvent(event);
		}
		return flag;
	}

	/**
	 * Touches outside the PTZ buttons reach both detectors, so pinch and fling over the video also
	 * drive the camera.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}
	/**
	 * Set to StorageConfig.SNAP_DIR in onCreate.
	 */
	String snapDirectory;

	/**
	 * Allocated in startRender at the video's size.
	 */
	Bitmap frameBitmap=null;
	byte frameBuffer[]=null;

	/**
	 * Body of each playback thread; it returns once startMediaSession has started or abandoned its
	 * session.
	 */
	@Override
	public void run() {

		Log.v("VideoPlayernewThread.run", "enter");
		startMediaSession();
	}

	/**
	 * Created in createGLView with the decoder's reported video size.
	 */
	GL2JNIRenderer glRenderer = null;
}
