package com.nvr.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the platform's OpenGL video view: a plain GLSurfaceView.
 */
public class GL2JNIView extends GLSurfaceView {

	public GL2JNIView(Context context) {
		super(context);
	}
}
