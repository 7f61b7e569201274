/*
 * Exposes the bytes between a ByteBuffer's position and limit as an InputStream. Every read, skip
 * and close moves that same buffer's position forward, so any other holder of the buffer sees
 * those bytes as already consumed.
 */
package jp.co.ixrorio.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {

	private final ByteBuffer buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		if (buffer == null) {
			throw new IllegalArgumentException("buffer");
		}

		this.buffer = buffer;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}

	@Override
	public void close() {
		// 読み取り位置を末尾へ移し、以降の読み込みを終端扱いにする
		buffer.position(buffer.limit());
	}

	@Override
	public int read() throws IOException {
		// Masking with 0xff maps a negative byte to 0–255 (for example -1 becomes 255), which
		// keeps -1 free to mean end of stream.
		return buffer.remaining() > 0 ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] buffer) {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		if (length == 0) return 0;
		if (offset < 0 || length < 0 || buffer.length - offset < length) {
			throw new IndexOutOfBoundsException();
		}

		int size = Math.min(this.buffer.remaining(), length);
		// This is reached only when length is positive and nothing remains, so -1 reports end of
		// stream instead of an ambiguous 0.
		if (size == 0) return -1;

		this.buffer.get(buffer, offset, size);
		return size;
	}

	@Override
	public void reset() throws IOException {
		throw new IOException("reset not supported");
	}

	@Override
	public long skip(long n) {
		// A non-positive n skips nothing. Otherwise n is capped at remaining(), an int, so the
		// cast cannot overflow.
		return 0L >= n ? 0L : skip((int) Math.min(buffer.remaining(), n));
	}

	private int skip(int size) {
		buffer.position(buffer.position() + size);
		return size;
	}

	@Override
	public void mark(int readLimit) {
	}

	@Override
	public boolean markSupported() {
		return false;
	}

}
