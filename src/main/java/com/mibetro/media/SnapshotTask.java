/*
 * Saves a bitmap as a JPEG in a directory on external storage and reports the outcome to a
 * Handler. run calls saveBitmap with the directory, bitmap and handler given to the constructor,
 * then sends saveStatus as the message's what value. saveBitmap records each outcome through
 * setStorageStatus, and its return value is always true. setContext must be called before a save
 * can succeed, because the media-store step uses the context.
 */
package com.mibetro.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapshotTask extends StorageMonitor implements Runnable{
	
	/**
	 * Values sent to the handler: 0x7000 after a write, 0x7001 when free space is under
	 * StorageConfig.MIN_FREE_BYTES, 0x7014 when the directory can't be created, and 0x7004 on an
	 * IOException.
	 */
	private int saveStatus = 0x7000;
	private String LINE_SEPARATOR = "\r\n";
	private FileOutputStream outputStream = null;
	private String directoryPath = null;
	private Bitmap  bitmap = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	private Handler  handler = null;
	private Context context = null;
	
	/**
	 * Leaves directory, bitmap and handler null, so run needs the other constructor.
	 */
	public SnapshotTask(){
		
	}

	public SnapshotTask(String directoryPath, Bitmap bitmap,Handler  handler) {
		Log.v("FileMange", "constructor");
		this.directoryPath = directoryPath;
		this.bitmap = bitmap;
		this.handler = handler;
	}


	private void addToMediaStore(String fileName){
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, fileName);
		//Ensure that this file has been added to the system's media database.
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
		Log.i("Media", "insert jpg:" + uri.toString());
		
		//scan the file, then we can find it from gallery
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
	            Uri.parse("file://" +fileName)));

	}
	
	private boolean ensureDirectory(String directoryPath)
	{
		File dir = new File(directoryPath);

		if(dir.exists())
			return true;
		else
			return dir.mkdirs();
	}


	@Override
	public void setStorageStatus (int status){
		this.saveStatus = status;
	}

	public void setContext(Context context){
		this.context  = context;
	}

	public boolean saveBitmap(String directoryPath,Bitmap bitMap)
	{
		FileOutputStream outputStream = null;
		
		if(isMounted()){
			try{
				// Free space is measured on the external storage root, not on directoryPath.
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

				long remainBytes = (long)stat.getAvailableBlocks() * stat.getBlockSize();
				
				if(remainBytes  < StorageConfig.MIN_FREE_BYTES){
					setStorageStatus(0x7001);
					return true;
				}

				if(!ensureDirectory(directoryPath)){
					setStorageStatus(0x7014);
					return true;
				}

				// The file is named after the current time to the millisecond; a file already
				// under that name is overwritten, since append is false.
				String fileName = directoryPath+File.separator+dateFormat.format(new Date())+".jpg";
				outputStream = new FileOutputStream(fileName,false);
				bitMap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
				outputStream.flush();
				setStorageStatus(0x7000);
				
				//add snapshot picture to media store!
				addToMediaStore(fileName);
			}catch (IOException e) {
				setStorageStatus(0x7004);
				e.printStackTrace();
			}
			finally
			{
				if(outputStream != null)
				{
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}		
		else
		{
			// When storage is not mounted, nothing is written and StorageMonitor's status is
			// copied instead.
			setStorageStatus(super.getStorageStatus());
		}
	 return true;
	}
	
	@Override
	public int getStorageStatus (){
		return saveStatus;
	}

	@Override
	public void run() {
		Log.v("FileMange", "start");
		this.saveBitmap(directoryPath, bitmap);
		handler.sendEmptyMessage(saveStatus);
	}

}
