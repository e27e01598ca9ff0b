package loader3;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stream over a buffer from its position to its limit, so the downloaded zip can be read
 * by a ZipInputStream.
 */
class ByteBufferInputStream
	extends InputStream {
	private ByteBuffer buffer;

	ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		if (!buffer.hasRemaining())
			return -1;
		return buffer.get() & 0xFF;
	}

	@Override
	public int read(byte[] buf, int off, int len) {
		if (len == 0)
			return 0;
		if (!buffer.hasRemaining())
			return -1;
		len = Math.min(len, buffer.remaining());
		buffer.get(buf, off, len);
		return len;
	}
}
