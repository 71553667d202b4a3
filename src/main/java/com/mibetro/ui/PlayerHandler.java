/*
 * Runs on the looper of the thread that builds it and turns numbered status messages into updates
 * of a VideoPlayer's info text, pause-button image and playback flags. Most codes only set
 * rtspInfoView text from a string resource. Failure codes also clear playing and reset the button
 * image, 258 starts rendering once, 256 passes audio bytes on, and 1280 shows rate text. Player
 * fields are read and written directly, so the handler and the player share this state.
 */
package com.mibetro.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.mibetro.R;

import java.lang.ref.WeakReference;

public class PlayerHandler extends Handler {
	WeakReference playerRef = null;
	VideoPlayer player = null;
	
	PlayerHandler(VideoPlayer p) {
		super();
		playerRef = new WeakReference(p);
		// handleMessage reads this strong field, not playerRef, for every message.
		player = (VideoPlayer)playerRef.get();
	}
	@Override
	public void handleMessage(Message msg) {
		// Codes not listed fall to default and change nothing; super.handleMessage runs after
		// every case except 1280 with hidden controls, which returns early.
		switch(msg.what){
		case 1:
			player.rtspInfoView.setText(player.getString(R.string.NOTIFY_INCOMING_DIALOG));
			break;
		case 152:
			// 152 and 153 toggle decoderActive, which the render loop checks to choose a fixed 15
			// ms sleep instead of timestamp-based pacing.
			player.decoderActive = false;
			break;
		case 153:
			player.decoderActive = true;
			break;
		case 261:
			player.rtspInfoView.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO));
			break;
		case 513:
			// 513 also ends a snapshot attempt: if 534 set snapInProgress, the unsupported-format
			// text shows and the flag clears; otherwise it reports a DESCRIBE failure.
			if(player.snapInProgress){
				player.rtspInfoView.setText(player.getString(R.string.UNSUPPORTED_STREAM_FORMATE));
				player.snapInProgress = false;
			} else {
				player.rtspInfoView.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO));				
			}
			player.playing = false;
			player.pauseButton.setImageResource(R.drawable.playpause);
			break;
		case 514:
			player.rtspInfoView.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_FAILED_INFO));
			player.playing = false;
			player.pauseButton.setImageResource(R.drawable.playpause);
			break;
		case 263:
			player.rtspInfoView.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO));
			break;
		case 515:
			player.rtspInfoView.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_FAILED_INFO));
			player.playing = false;
			player.pauseButton.setImageResource(R.drawable.playpause);
			break;
		case 264:
			// 264 swaps the button image but leaves playing as it was, unlike the failure codes.
			player.pauseButton.setImageResource(R.drawable.playpause);
			player.rtspInfoView.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO));
			
			break;
		case 516:
			player.rtspInfoView.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_FAILED_INFO));
			player.playing = false;
			player.pauseButton.setImageResource(R.drawable.playpause);
			
			break;
		case 256:
			// Audio bytes arrive in msg.obj and are dropped while no audio player exists.
			if(null != player.audioPlayer){
				player.audioPlayer.updateFrame((byte[])msg.obj);
			}		
			break;
		case 258:
			player.videoReady = true;
			player.canRecord = true;
			Log.e("Media", "UPDATE_VIDEO_NON_SPSPPS-----");
			// mediaStarted guards startRender, so repeated 258 messages hide the progress bar and
			// start rendering only once, passing arg1 through unchanged.
			if(!player.mediaStarted){
				player.mediaStarted = true;
				player.loadingProgress.setVisibility(View.GONE);
				Log.e("Media", "startRender++++++++++++");
				player.startRender(msg.arg1);				
			}
			break;
		case 769:
			// 769 to 772 share one timeout text and use the pauseplay image, while the earlier
			// failures use playpause.
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;
			break;
		case 770:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;
			break;
		case 771:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;	
			break;
		case 772:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;
			break;
		case 773:
			// 773 to 775 share one DESCRIBE response-code text and also stop playback.
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;
			break;
		case 774:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;
			break;
		case 775:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;			
			break;
		case 776:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_SETUP_SESSIONID_NULL));
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			player.playing = false;
			break;
		case 519:
			player.pauseButton.setImageResource(R.drawable.pauseplay);
			// 519 clears the camera name while keeping the current info text.
			player.cameraInfoView.setText("");	
			break;
		case 521:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_RECEIVING_NET_DATA));
			break;
		case 518:
			player.pauseButton.setImageResource(R.drawable.playpause);
			player.rtspInfoView.setText(player.getString(R.string.PAUSE_SUCCESS_REQUEST_VIDEO_AGAIN));
			break;
		case 531:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_RTSP_URL));
			break;
		case 532:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_RTSP_URL));
			break;
		case 528:
			player.rtspInfoView.setText(player.getString(R.string.ZTENV_ERROR_IOEXCEPTION));
			break;
		case 529:
			player.rtspInfoView.setText(player.getString(R.string.CONNECT_TIMEOUT));
			player.playing = false;
			player.pauseButton.setImageResource(R.drawable.playpause);
			break;
		case 517:
			// 517 and 65520 show a caller-supplied String from msg.obj; a non-String obj throws
			// ClassCastException here.
			player.rtspInfoView.setText((String)msg.obj);
			break;						
		case 1280:
			// Draw data rate on the control bar area
			if (player.controlsHidden){
				// Returning here skips super.handleMessage as well as every text update below.
				return;
			}

			// Check if any media has been initialized yet
			if ( !(player.mediaStarted) && player.playing ){				
				player.rtspInfoView.setText(player.getString(R.string.receivingData));
			} else {
				// Each setText replaces the previous text, so after this case the view holds the
				// rate string from msg.obj.
				player.rtspInfoView.setText(player.getString(R.string.blank));
			}

			player.rtspInfoView.setVisibility(View.VISIBLE);
			
			// Append the rate from the message
			player.rtspInfoView.setText((String)msg.obj);
			player.cameraInfoView.setText(player.cameraName);
			break;

		case 28673:
			// Codes from 28672 to 28691 each show one storage or snapshot text and leave the
			// playback flags untouched.
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_FULL));
			break;
		case 28674:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_FILEPATHERROR));
			break;						
		case 65520:
			player.rtspInfoView.setText((String)msg.obj);
			break;
		case 784:
			player.rtspInfoView.setText(player.getString(R.string.NOT_SUPPORT_ARM_CPU));
			break;
		case 28672:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_SNAP_SUCCESS));
			break;
		case 28675:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_WRITELOGERROR));
			break;
		case 28676:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_IOException));
			break;
		case 28677:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_MOUNTED));
			break;
		case 28678:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_MOUNTED_READ_ONLY));
			break;
		case 28679:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_SHARED));
			break;
		case 28680:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_BAD_REMOVAL));
			break;
		case 28681:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_UNMOUNTABLE));
			break;
		case 28688:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_NOFS));
			break;
		case 28689:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_CHECKING));
			break;
		case 28690:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_UNMOUNTED));
			break;
		case 28691:
			player.rtspInfoView.setText(player.getString(R.string.STORAGESTATE_MEDIA_REMOVED));
			break;
		case 534:
			// 534 marks a snapshot in progress and stops playback, so a following 513 reports an
			// unsupported format instead of a DESCRIBE failure.
			player.snapInProgress = true;
			player.playing = false;
			player.pauseButton.setImageResource(R.drawable.playpause);
			break;
		case 39168:
			// 39168 to 39170 only show navigation hints.
			player.rtspInfoView.setText(player.getString(R.string.CLICK_BUTTON_LATER));
			break;
		case 39169:
			player.rtspInfoView.setText(player.getString(R.string.IS_LAST_VIDEO));
			break;
		case 39170:
			player.rtspInfoView.setText(player.getString(R.string.IS_FIRST_VIDEO));
			break;											
		default:
			break;
		}
		super.handleMessage(msg);
	}
	
}
