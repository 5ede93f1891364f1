package unnamed;

import java.io.OutputStream;

/**
 * ByteBufferOutputStream provides an output stream which writes to a ReusableBuffer.
 */
class ByteBufferOutputStream extends OutputStream {
	private ReusableBuffer buffer;

	/**
	 * Create a new ByteBufferOutputStream for the specified ReusableBuffer.
	 */
	public ByteBufferOutputStream(ReusableBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * no operation for this implementation.
	 */
	public void close() {
		// Nothing
	}

	/**
	 * no operation for this implementation.
	 */
	public void flush() {
		// Nothing
	}

	public void write(byte[] input, int offset, int length) {
		// Grows once at most one byte would stay free after the write. With 10 slots, count 5 and
		// length 4, 9 >= 9 triggers grow. grow gets the needed length, or -1 from the single-byte
		// write.
		if (buffer.count + length >= buffer.data.length - 1) {
			buffer.grow(length);
		}
		System.arraycopy(input, offset, buffer.data, buffer.count, length);
		buffer.count += length;
	}

	public void write(byte[] input) {
		write(input, 0, input.length);
	}

	public void write(int character) {
		if (buffer.count >= buffer.data.length - 1) {
			buffer.grow(-1);
		}
		// The cast keeps only the low 8 bits of character.
		buffer.data[buffer.count++] = (byte) character;
	}
}
