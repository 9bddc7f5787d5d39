package com.zenvevia.amp.lib.photoshare;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the running total of bytes read to a Progress listener, and done() once at the end of
 * the stream. Closing it closes the wrapped stream.
 */
public class ProgressInputStream extends FilterInputStream {
	private final Progress listener;
	private int bytesRead;
	private boolean finished;

	public ProgressInputStream(InputStream in, Progress listener) {
		super(in);
		this.listener = listener;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		counted(b == -1 ? -1 : 1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = super.read(buffer, offset, length);
		counted(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		counted((int) skipped);
		return skipped;
	}

	// mark/reset would make the running total wrong.
	@Override
	public boolean markSupported() {
		return false;
	}

	private void counted(int n) {
		if (n < 0) {
			if (!finished) {
				finished = true;
				listener.done();
			}
		} else if (n > 0) {
			bytesRead += n;
			listener.updateProgress(bytesRead);
		}
	}
}
