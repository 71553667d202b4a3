/*
 * Empty public slot type with a no-argument constructor, held by SlotHolder.
 */
package com.mibetro.media;

public class StreamSlot {

	public StreamSlot(){
				
	}
}
