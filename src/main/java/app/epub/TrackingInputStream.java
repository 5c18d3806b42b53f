/*
 * Wraps a stream and reports each array read and each skip to a ReadListener, passing the same
 * ReadPosition every time. That position starts at (0, 0) and is never updated here.
 */
package app.epub;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TrackingInputStream extends FilterInputStream {

	private final ReadListener listener;

	private ReadListener.ReadPosition position;

	TrackingInputStream(InputStream input, ReadListener listener) {
		super(input);
		this.listener = listener;
		this.position = new ReadListener.ReadPosition(0, 0);
	}

	void skipOne() throws IOException {
		super.skip(1);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		// FilterInputStream.read(byte[]) calls read(buffer, 0, length), so this read is still
		// reported.
		return super.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result = super.read(buffer, offset, length);
		// At end of stream, -1 is passed on as the length.
		listener.onRead(buffer, offset, result, position);
		return result;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		long skipped = super.skip(byteCount);
		listener.onSkipped(skipped, position);
		return skipped;
	}
}
