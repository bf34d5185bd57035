/*
 * Collects bytes in a chain of arrays, so growth never copies earlier data. The current array
 * fills first, full arrays move to segments, and toByteArray joins them into one array.
 * chunkedLength counts the bytes in segments and position the bytes in the current array, and
 * their sum is the total length. Besides the OutputStream writes, callers can fill
 * getCurrentBuffer directly and set the position themselves.
 */
package unnamed;

import java.io.OutputStream;
import java.util.LinkedList;

public final class ByteChunkBuilder extends OutputStream
{
	private static final byte[] EMPTY_BYTES = new byte[0];

	private final LinkedList<byte[]> segments = new LinkedList();

	private final com.fasterxml.jackson.core.util.BufferRecycler recycler;

	private byte[] currentBuffer;
	private int chunkedLength;
	private int position;

	/**
	 * With a recycler the first buffer comes from it and initialSize is ignored; without one a new
	 * array of initialSize bytes is created.
	 */
	public ByteChunkBuilder(com.fasterxml.jackson.core.util.BufferRecycler recycler, int initialSize)
	{
		this.recycler = recycler;
		if (recycler == null)
		{
			this.currentBuffer = new byte[initialSize];
		}
		else
		{
			this.currentBuffer = recycler.allocByteBuffer(com.fasterxml.jackson.core.util.BufferRecycler.ByteBufferType.WRITE_CONCAT_BUFFER);
		}
	}

	public ByteChunkBuilder()
	{
		this(null);
	}

	public ByteChunkBuilder(com.fasterxml.jackson.core.util.BufferRecycler recycler)
	{
		this(recycler, 500);
	}

	public void reset()
	{
		this.chunkedLength = 0;
		this.position = 0;
		if (!this.segments.isEmpty())
		{
			this.segments.clear();
		}
	}

	public void appendByte(int value)
	{
		if (this.position >= this.currentBuffer.length)
		{
			allocateNextBlock();
		}
		this.currentBuffer[(this.position++)] = ((byte)value);
	}

	public void appendShort(int value)
	{
		// Writes in place only when two bytes are free; otherwise the byte-by-byte path starts a
		// new block between them. The high byte goes first.
		if (this.position + 1 < this.currentBuffer.length)
		{
			this.currentBuffer[(this.position++)] = ((byte)(value >> 8));
			this.currentBuffer[(this.position++)] = ((byte)value);
		}
		else
		{
			appendByte(value >> 8);
			appendByte(value);
		}
	}

	public void appendThreeBytes(int value)
	{
		if (this.position + 2 < this.currentBuffer.length)
		{
			this.currentBuffer[(this.position++)] = ((byte)(value >> 16));
			this.currentBuffer[(this.position++)] = ((byte)(value >> 8));
			this.currentBuffer[(this.position++)] = ((byte)value);
		}
		else
		{
			appendByte(value >> 16);
			appendByte(value >> 8);
			appendByte(value);
		}
	}

	/**
	 * Joins the segments, then the first position bytes of the current array. It resets afterwards
	 * only when segments exist; with a single buffer the position stays, so a second call returns
	 * the same bytes again.
	 */
	public byte[] toByteArray()
	{
		int size = this.chunkedLength + this.position;
		if (size == 0)
		{
			return EMPTY_BYTES;
		}
		byte[] result = new byte[size];
		int offset = 0;
		for (byte[] curr : this.segments)
		{
			int currLen = curr.length;
			System.arraycopy(curr, 0, result, offset, currLen);
			offset += currLen;
		}
		System.arraycopy(this.currentBuffer, 0, result, offset, this.position);
		offset += this.position;
		if (offset != size) {
			throw new RuntimeException("Internal error: total len assumed to be " + size + ", copied " + offset + " bytes");
		}
		if (!this.segments.isEmpty()) {
			reset();
		}
		return result;
	}

	public byte[] resetAndGetBuffer()
	{
		reset();
		return this.currentBuffer;
	}

	/**
	 * Moves the current array into segments even when it is not full, counting its whole length,
	 * and returns a fresh empty block.
	 */
	public byte[] finishAndGetBuffer()
	{
		allocateNextBlock();
		return this.currentBuffer;
	}

	/**
	 * Treats limit as the number of valid bytes in the current array, as after writing into
	 * getCurrentBuffer directly.
	 */
	public byte[] toByteArrayUpTo(int limit)
	{
		this.position = limit;
		return toByteArray();
	}

	public byte[] getCurrentBuffer()
	{
		return this.currentBuffer;
	}

	public void setCurrentPosition(int pos)
	{
		this.position = pos;
	}

	public int getCurrentPosition()
	{
		return this.position;
	}


	@Override
	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int offset, int len)
	{
		// Copies as much as fits, then starts a new block and repeats; e.g. 1200 bytes into an
		// empty 500-byte first buffer fill it and put the other 700 into a new 1000-byte block.
		for (;;)
		{
			int max = this.currentBuffer.length - this.position;
			int toCopy = Math.min(max, len);
			if (toCopy > 0) {
				System.arraycopy(b, offset, this.currentBuffer, this.position, toCopy);
				offset += toCopy;
				this.position += toCopy;
				len -= toCopy;
			}
			if (len <= 0) {
				return;
			}
			allocateNextBlock();
		}
	}

	@Override
	public void write(int b)
	{
		appendByte(b);
	}

	@Override
	public void close() {}

	@Override
	public void flush() {}

	private void allocateNextBlock()
	{
		// The new block is half of all bytes already stored, at least 1000 and at most 262144;
		// from a 500-byte first buffer the blocks run 1000, 1000, 1250.
		this.chunkedLength += this.currentBuffer.length;
		int newBlockSize = Math.max(this.chunkedLength >> 1, 1000);


		if (newBlockSize > 262144) {
			newBlockSize = 262144;
		}
		this.segments.add(this.currentBuffer);
		this.currentBuffer = new byte[newBlockSize];
		this.position = 0;
	}
}
