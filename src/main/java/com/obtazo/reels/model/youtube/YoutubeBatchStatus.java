/*
 * Holds the code and reason of an entry's batch status. Only the code has a getter; the reason
 * shows up only in toString.
 */
package com.obtazo.reels.model.youtube;

/**
 * The code and reason attributes of an entry's batch:status, null when absent.
 */
public class YoutubeBatchStatus {

	private final String code;
	private final String reason;

	public YoutubeBatchStatus(String code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public String getCode() {
		return this.code;
	}

	@Override
	public String toString() {
		return "YoutubeBatchStatus [code=" + this.code + ", reason=" + this.reason + "]";
	}

}
