/*
 * Lists the ways the player can get audio; streaming is the only one.
 */
package com.mivorio.dev794332.app951380;

/**
 * How the player gets its audio.
 */
public enum PlayerType
{
	STREAM
}
