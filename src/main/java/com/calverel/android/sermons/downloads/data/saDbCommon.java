package com.calverel.android.sermons.downloads.data;

/**
 * Download types: 1 audio (.mp3, letter "a"), 2 video (.mp4, "v"), 3 PDF (.pdf, "p"). Anything
 * else counts as audio, as in saDownloadAsyncTask.
 */
public class saDbCommon {

	public static String getLetterForType(int type) {
		switch (type) {
		case 2:
			return "v";
		case 3:
			return "p";
		default:
			return "a";
		}
	}

	/**
	 * Takes a file name or path and looks at its ending, e.g. "/data/.../12345.mp4" gives 2.
	 */
	public static int getTypeForExt(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp4")) {
			return 2;
		}
		if (lower.endsWith(".pdf")) {
			return 3;
		}
		return 1;
	}
}
