/*
 * Holds bytes in a reusable array whose first count bytes are valid, growing the array when input
 * outgrows it. Data arrives through setData, an output stream or readFully. It leaves through
 * copyTo, toArray or an input stream over the valid range. The factory returns the
 * BufferedStreamReader subclass when PlatformInfo.isJvm11MS() is true.
 */
package unnamed;

import com.obnonor.util.PlatformInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A simple, reusable facade over a byte array to allow reading and writing to
 * and from streams.
 * 
 */
public class ReusableBuffer
{

	public static ReusableBuffer createDefault()
	{
		return createWithCapacity(8192);
	}

	public static ReusableBuffer createWithCapacity(int size)
	{
		if (PlatformInfo.isJvm11MS())
		{
			return new BufferedStreamReader(size);
		}
		else
		{
			return new ReusableBuffer(size);
		}
	}

	protected ReusableBuffer(int size)
	{
		// A size of zero or less falls back to 8192 bytes.
		if (size > 0)
		{
			data = new byte[size];
		}
		else
		{
			data = new byte[8192];
		}
	}

	public final void reset()
	{
		count = 0;
	}

	public final void copyTo(byte[] output, int offset, int length)
	{
		// Copies from index 0; count is not consulted.
		System.arraycopy(data, 0, output, offset, length);
	}

	public final void setData(byte[] source)
	{
		if (source != null && source.length > 0)
		{
			// The array is replaced only when it is too small, so a larger array is kept for
			// reuse.
			if (data.length < source.length)
			{
				data = new byte[source.length];
			}

			count = source.length;
			System.arraycopy(source, 0, data, 0, source.length);
		}
		else
		{
			reset();
		}
	}

	public final byte[] toArray()
	{
		if (count > 0)
		{
			byte[] bytes = new byte[count];
			System.arraycopy(data, 0, bytes, 0, count);
			return bytes;
		}
		return null;
	}

	public final OutputStream asOutputStream()
	{
		// count is reset, so writes through the stream start at index 0 and replace earlier
		// contents.
		count = 0;

		return new ByteBufferOutputStream(this);
	}

	public final InputStream asInputStream()
	{
		return (count > 0) ? new ByteArrayInputStream(data, 0, count) : null;
	}

	public int readChunk(InputStream stream, byte[] buffer, int offset, int minLength) throws java.io.IOException
	{
		if (pendingAvailable <= 0)
		{
			pendingAvailable = stream.available();
		}

		// When available reports 0, one byte is requested so the read waits for data instead of
		// asking for zero. For example, available 100 and minLength 30 reads at most 30 and leaves
		// 70 pending.
		if (pendingAvailable == 0)
		{
			pendingAvailable = 1;
		}

		int readAmount = stream.read(buffer, offset, Math.min(pendingAvailable, minLength));

		if (readAmount > 0)
		{
			pendingAvailable -= readAmount;
		}

		return readAmount;
	}

	public final int readAll(InputStream is) throws java.io.IOException, DecodeException
	{
		return readFully(is, -1);
	}

	public final int readFully(InputStream is, int length) throws java.io.IOException, DecodeException
	{
		// length -1 reads to end of stream, growing the array as needed. A positive length stops
		// once that many bytes are in. Reaching the end with nothing read returns -1.
		if (is == null || length == 0)
		{
			return -1;
		}

		try
		{
			reset();

			if (length > data.length)
			{
				data = new byte[length];
			}

			while (true)
			{
				int bytesRead;
				if (length > 0)
				{
					bytesRead = readInto(is, data, count, length - count);
				}
				else
				{
					bytesRead = readInto(is, data, count, data.length - count);
				}

				if (bytesRead == -1)
				{
					return (count == 0) ? -1 : count;
				}

				count += bytesRead;

				if (count >= length && length > 0)
				{
					return count;
				}

				if (count >= data.length)
				{
					grow(-1);
				}
			}
		}
		catch (java.io.IOException exception)
		{
			// An IOException on an interrupted thread is reported as a DecodeException timeout.
			if (Thread.currentThread().isInterrupted())
			{
				throw new DecodeException("Request timeout at: after reading from the blocking io");
			}
			else
			{
				throw exception;
			}
		}
	}

	protected int readInto(InputStream is, byte[] data, int offset, int length) throws java.io.IOException
	{
		return is.read(data, offset, length);
	}

	protected final void grow(int hint)
	{
		int increase = data.length + hint;
		// Doubles the array unless a positive hint asks for more, e.g. 8192 with hint 20000 gives
		// 28192, and with hint 100 gives 16384.
		if (hint <= 0 || data.length * 2 > increase)
		{
			increase = data.length * 2;
		}

		byte[] buffer = new byte[increase];
		System.arraycopy(data, 0, buffer, 0, count);
		data = buffer;
	}

	protected byte[] data;

	protected int count = 0;

	private int pendingAvailable = 0;

}
