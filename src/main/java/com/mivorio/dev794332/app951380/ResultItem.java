/*
 * Holds the numbers and the song title parsed from a status page; empty() returns one shared
 * instance with every number 0 and an empty title.
 */
package com.mivorio.dev794332.app951380;

/**
 * The status a SHOUTcast v1 server gives of its stream in /7.html.
 */
public class ResultItem
{
	private static final ResultItem EMPTY = new ResultItem();

	/** 0 when the stream is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static ResultItem empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle != null ? songTitle : "";
	}
}
