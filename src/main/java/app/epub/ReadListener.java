/*
 * Receives the bytes of each read and the count of each skip, along with a position that holds an
 * offset and an index.
 */
package app.epub;

public interface ReadListener {

	void onRead(byte[] buffer, int offset, int length, ReadPosition index);

	void onSkipped(long skipped, ReadPosition index);

	class ReadPosition {

		int offset;

		int index;

		ReadPosition(int offset, int index) {
			this.offset = offset;
			this.index = index;
		}

		@Override
		public String toString() {
			return "InvertIndex [offset=" + offset + ", index=" + index + "]";
		}
	}
}
