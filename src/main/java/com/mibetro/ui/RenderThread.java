package com.mibetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mibetro.media.TimestampedData;
import com.mibetro.yuv.YUVConvert;

/** Thread for fetching frames from a frame source and feeding them to the GLRenderer
 * 从流媒体源获取帧存放到GLRenderer中的线程
 *
 */
class RenderThread extends Thread{
	final VideoPlayer player;
	long lastRenderTime = 0;	
	long lastTimestamp = 0;
	
	RenderThread(VideoPlayer p){
		super();
		player = p;
	}

     public void run() {

    	 Log.v("RenderThread", "run");
		// The loop runs until player.playing is false; frames are fetched only once glRenderer
		// exists.
		while (player.playing) {

			// Fetch an available YUV frame
			if (player.glRenderer != null) {
				TimestampedData data = player.frameSource.getDecodedFrame();

				if (data != null) {

					// Only render frames in a timely manner
					
					if (lastRenderTime != 0) {
						long timeSinceLastRender = System.currentTimeMillis()
								- lastRenderTime;
						// Timestamps advance at 90 ticks per ms, so a gap of 3600 ticks is 40 ms.
						long dataDelta = (data.getTimestamp() - lastTimestamp) / 90; // ms
						
						// The timestamps are not reliable and sometimes
						// indicate a huge time between frames which will
						// cause unreasonable timeouts

						if ((dataDelta - timeSinceLastRender) <= 250) {

							// While decoderActive is set, a fixed 15 ms pause replaces timestamp
							// pacing. Gaps over 250 ms skip waiting altogether.
							if(player.decoderActive){
								try {
									Thread.sleep(15);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}else{
								// Wait until the time is right to render
								if (timeSinceLastRender < dataDelta - 15
										&& lastTimestamp != 0) {
									// Sleeps the remaining gap only when it exceeds 15 ms: a delta
									// of 40 ms with 10 ms already elapsed gives a 30 ms sleep.
									try {
										Thread.sleep(
												dataDelta - timeSinceLastRender);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// Render the frame (this will take OpenGL time)
					lastRenderTime = System.currentTimeMillis();
					// Kept as the reference point for pacing the next frame.
					lastTimestamp = data.getTimestamp();

					player.glRenderer.updateFrame(data.getData());
					player.glView.requestRender();

					// if this is the first frame, send it in a broadcast
					if (player.stopped) {
						// Cleared first so the first-frame broadcast goes out only once until
						// stopped is set again.
						player.stopped = false;

						// Render the frame
						YUVConvert.yuv2rgb32(data.getData(), player.frameBuffer, player.frameSource.getVideoWidth(),
								player.frameSource.getVideoHeight(), player.frameSource.getVideoWidth() + 32);						

						Intent intent = new Intent();
						intent.setAction("com.mibetro.videoplayer.firstframe");

						Bundle bundle = new Bundle();
						bundle.putInt("width", player.frameSource.getVideoWidth());
						bundle.putInt("height", player.frameSource.getVideoHeight());
						bundle.putByteArray("firstFrame", player.frameBuffer);
						intent.putExtras(bundle);

						player.sendBroadcast(intent);
					}

					// if the user has requested a snap, save it
					if (player.isSnapRequested()) {

						// Render the frame
						YUVConvert.yuv2rgb32(data.getData(), player.frameBuffer, player.frameSource.getVideoWidth(),
								player.frameSource.getVideoHeight(), player.frameSource.getVideoWidth() + 32);

						// frameBuffer was filled with a row stride of width + 32, the same as for
						// the first frame.
						YUVConvert.rgbafillbitmap(player.frameBuffer, player.frameBitmap);
						
						player.saveSnapshot(player.snapDirectory, player.frameBitmap);
					}

					// Release the frame back to the pool
					player.frameSource.recycleBuffer(data);

				} else {
					// No frame is ready, so it waits 40 ms before polling again.
					try {
						// Wait for another frame
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
