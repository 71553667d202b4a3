package com.mibetro.media;

import android.os.Environment;

import java.io.File;

public class StorageConfig {
	public static final String SNAP_DIR= Environment
			.getExternalStorageDirectory()+File.separator+"ZXVNMS"+File.separator+"snap";
	/**
	 * Unlike SNAP_DIR, this path ends with '/'.
	 */
	public static final String RECORD_DIR= Environment
			.getExternalStorageDirectory()+File.separator+"ZXVNMS"+File.separator+"record/";		//local record storage directory
	public static final String EMPTY_PATH= null;
	public static final String STORAGE_ROOT =Environment.getExternalStorageDirectory().toString();
	// minimum free space required before a snapshot is written
	public static  long MIN_FREE_BYTES = 50 * 1024 * 1024;
	public static Object LOCK=new Object();	
}
