package com.zenvevia.amp.lib.photoshare;

/**
 * Receives the progress of a stream being read (see ProgressInputStream).
 */
public interface Progress {
	/** @param bytesReadSoFar total bytes read from the stream until now */
	void updateProgress(int bytesReadSoFar);

	/** The stream has reached its end. */
	void done();
}
