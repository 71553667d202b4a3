package com.mibetro.listener;

/**
 * Told when a receive or decode thread has ended, so that its session stops.
 */
public interface StopListener {
	/**
	 * An empty implementation is enough where no session has to end, as in ReceiverOrderTest.
	 */
	public void onStop();
}
