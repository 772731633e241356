/*
 * Immutable event holding one int date value, set once in the constructor and read back through
 * the getter.
 */
package com.obtazo.reels.model.event;

public class LoadPreDayEvent {
	private final int currentDate;
	
	public LoadPreDayEvent(int currentDate){
		this.currentDate = currentDate;
	}
	
	public int getCurrentDate() {
		return currentDate;
	}

	@Override
	public String toString() {
		return "LoadPreDayEvent [currentDate=" + currentDate + "]";
	}
	
	
}
