/*
 * A single value, so every caller gets the streaming player.
 */
package com.cyvodor.btsidol;

/** How the audio service plays a track; it streams (or plays a local file) as it comes. */
public enum PlayerType {
	STREAM
}
