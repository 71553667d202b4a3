package com.mibetro.listener;

/**
 * What a keep-alive sender calls back on the receiver it keeps open.
 */
public interface Callback {
	/**
	 * The keep-alive failed: close the receiver, which ends its session.
	 */
	public void close();
}
