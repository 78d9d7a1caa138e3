/*
 * Plain holder that TrackInfoTask fills with retriever results.
 */
package com.mivorio.dev794332.app951380;

/**
 * Tags read from an audio file; any of them may be null.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
