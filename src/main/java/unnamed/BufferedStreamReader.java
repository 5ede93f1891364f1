/*
 * Reads up to the requested number of bytes from an InputStream into a caller's array, asking for
 * no more than the stream reports as available. It uses one block read followed by single-byte
 * reads, and the public readChunk simply delegates to readInto.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class BufferedStreamReader extends ReusableBuffer
{
    protected BufferedStreamReader(final int capacity) {
        super(capacity);
    }
    
    protected int readInto(final InputStream inputStream, final byte[] buffer, final int offset, int length) throws IOException {
        // A non-positive length reads nothing and returns 0 without touching the stream.
        if (length <= 0) {
            return 0;
        }
        int available = inputStream.available();
        // Treating zero availability as one byte makes the call wait for at least one byte instead
        // of returning 0 for an idle stream.
        if (available == 0) {
            available = 1;
        }
        int remaining = Math.min(available, length);
        int count = 0;
        // read all but the last five bytes in one block, the rest byte by byte
        if (remaining > 5) {
            final int blockLength = remaining - 4 - 1;
            count = inputStream.read(buffer, offset, blockLength);
            // A short block read, including -1 at end of stream, is returned as is and the
            // byte-by-byte tail is skipped.
            if (count < blockLength) {
                return count;
            }
            // After a full block read exactly five bytes remain, e.g. remaining 20 gives a 15-byte
            // block and then 5 single reads, 20 in total.
            remaining -= count;
        }
        if (remaining > 5) {
            return count;
        }
        int i = 0;
        while (i < remaining) {
            final int read = inputStream.read();
            if (read == -1) {
                // End of stream yields -1 only if nothing was read, otherwise the partial count.
                return (count == 0) ? -1 : count;
            }
            buffer[count + offset] = (byte)read;
            ++i;
            ++count;
        }
        return count;
    }
    
    public int readChunk(final InputStream inputStream, final byte[] buffer, final int offset, final int length) throws IOException {
        return this.readInto(inputStream, buffer, offset, length);
    }
}
