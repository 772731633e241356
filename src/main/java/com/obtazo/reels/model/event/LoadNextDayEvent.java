/*
 * Immutable event holding one int date value, set once in the constructor and read back through
 * the getter.
 */
package com.obtazo.reels.model.event;

public class LoadNextDayEvent {
	private final int currentDate;
	
	public LoadNextDayEvent(int currentDate){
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
