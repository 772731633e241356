/*
 * Empty marker event type: no fields, so only its class carries meaning.
 */
package com.obtazo.reels.model.event;

public class CloseRelativeVideoFragmentEvent {}
