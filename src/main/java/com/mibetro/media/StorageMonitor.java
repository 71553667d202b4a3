/*
 * Reads the Android external storage state and records a status code for it, which
 * getStorageStatus then returns; isMounted returns true only for the mounted state.
 */
package com.mibetro.media;

import android.os.Environment;

public class StorageMonitor {

	/**
	 * Starts at 0x7000 and keeps its last value whenever isMounted sees the mounted state.
	 */
	private int storageStatus = 0x7000;

	/**
	 * A value set here can be replaced by the next isMounted call.
	 */
	public void setStorageStatus (int status){
		this.storageStatus = status;
	}

	public boolean isMounted ()
	{
		boolean status = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_BAD_REMOVAL.equals(state)) {
			storageStatus = 0x7008;
		}
		else if (Environment.MEDIA_CHECKING.equals(state)) {
			storageStatus = 0x7011;
		} 	
		else if (Environment.MEDIA_MOUNTED.equals(state)) {
			// The mounted case leaves storageStatus as it was, so an earlier error code can
			// remain.
			status =true;
		} 	
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			storageStatus = 0x7006;
		} 	
		else if (Environment.MEDIA_NOFS.endsWith(state)) {
			storageStatus = 0x7010;
		} 	
		else if (Environment.MEDIA_REMOVED.equals(state)) {
			storageStatus = 0x7013;
		} 	
		else if (Environment.MEDIA_SHARED.equals(state)) {
			storageStatus = 0x7007;
		} 	
		else if (Environment.MEDIA_UNMOUNTABLE.equals(state)) {
			storageStatus = 0x7009;
		} 	
		else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
			storageStatus = 0x7012;
		} 

		return status;
	}

	public int getStorageStatus ()
	{
		return storageStatus;
	}


}
