/*
 * Mutable event wrapping a set of disabled string ids. The constructor and setter store the given
 * set reference as is, so the caller and this event share one set object.
 */
package com.obtazo.reels.model.event;

import java.util.Set;

public class VideoAvaliableEvent {

	private Set<String> disabledIds;

	public VideoAvaliableEvent(Set<String> disabledIds) {
		this.disabledIds = disabledIds;
	}

	public Set<String> getDisabledIds() {
		return disabledIds;
	}

	public void setDisabledIds(Set<String> disabledIds) {
		this.disabledIds = disabledIds;
	}

	@Override
	public String toString() {
		return "AnswerAvailableEvent [disabledIds=" + disabledIds + "]";
	}
	
}
