/*
 * Holds one field per slot type; every field starts null.
 */
package com.mibetro.media;

public class SlotHolder {
	
	private StreamSlot streamSlot = null;
	private TrackSlot trackSlot = null;
	private MediaSlot mediaSlot = null;
	private ExtraSlot extraSlot = null;
	
	public SlotHolder (){
		
	}
}
