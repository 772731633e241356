/*
 * An event type with no fields, so subscribers can tell it apart only by its class.
 */
package com.obtazo.reels.activity.main;

public class ShowRelativeVideoEvent {

}
