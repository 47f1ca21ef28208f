/*
 * Loads the native "ffmpegutils" library when the class is first loaded and exposes its crop
 * routine.
 */
package com.avos.minute.util;

public class VideoEngine {

	static {
		System.loadLibrary("ffmpegutils");
	}
	
	public native int crop(String src, String dest, int x, int y, int size);

}
