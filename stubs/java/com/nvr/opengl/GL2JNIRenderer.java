package com.nvr.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the platform's native YUV renderer: it draws nothing and keeps
 * the last I420 frame it was given, with a count of the frames.
 */
public class GL2JNIRenderer implements GLSurfaceView.Renderer {
	public final int width;
	public final int height;
	public byte[] lastFrame = null;
	public int frames = 0;

	public GL2JNIRenderer(Context context, int width, int height, int type) {
		this.width = width;
		this.height = height;
	}

	public synchronized void updateFrame(byte[] frame) {
		lastFrame = frame.clone();
		frames++;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
