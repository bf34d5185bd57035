/*
 * Builds text from char data held in one of four forms. The forms are a shared slice of a caller's
 * array (inputStart not negative), a finished String, a finished char array, or an owned current
 * segment plus a list of full earlier segments. Each reset method picks one form and clears the
 * others. Readers such as size, getTextBuffer and contentsAsString check the forms in a fixed
 * order and cache what they build in resultString or resultArray. An append first copies a shared
 * slice into an owned buffer through ensureOwnBuffer and clears the cached results. Parsers can
 * also write straight into getCurrentSegment and report progress with setCurrentSegmentSize,
 * finishCurrentSegment and expandCurrentSegment.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class TextAccumulator
{
	static final char[] EMPTY_CHARS = new char[0];
	private char[] inputBuffer;
	private int inputStart;
	private int inputLength;
	/**
	 * Earlier segments in order; each stored array counts at its full length in segmentsLength, so
	 * only the current segment may be partly filled.
	 */
	private ArrayList<char[]> segments;
	private int segmentsLength;
	private char[] currentSegment;
	private int currentSegmentSize;
	private String resultString;
	private char[] resultArray;
	/**
	 * Set when segments holds arrays, so resets can skip clearing an empty or never-created list.
	 */
	private boolean hasSegments = false;

	private final com.fasterxml.jackson.core.util.BufferRecycler recycler;

	public TextAccumulator(com.fasterxml.jackson.core.util.BufferRecycler recycler)
	{
		this.recycler = recycler;
	}

	/**
	 * Without a recycler this only resets. With one, the current segment is reset, handed back and
	 * set to null, so the next writer allocates again; if there is no current segment, nothing
	 * happens at all.
	 */
	public void releaseBuffers()
	{
		if (this.recycler == null)
		{
			reset();
		}
		else if (this.currentSegment != null)
		{
			reset();

			char[] buf = this.currentSegment;
			this.currentSegment = null;
			this.recycler.releaseCharBuffer(com.fasterxml.jackson.core.util.BufferRecycler.CharBufferType.TEXT_BUFFER, buf);
		}
	}

	public void reset()
	{
		this.inputStart = -1;
		this.currentSegmentSize = 0;
		this.inputLength = 0;
		this.inputBuffer = null;
		this.resultString = null;
		this.resultArray = null;
		if (this.hasSegments) {
			clearSegments();
		}
	}

	/**
	 * Shares the caller's array without copying, so changes to that array show through until an
	 * append copies the slice.
	 */
	public void resetWithArray(char[] buf, int start, int len)
	{
		this.resultString = null;
		this.resultArray = null;
		this.inputBuffer = buf;
		this.inputStart = start;
		this.inputLength = len;
		if (this.hasSegments) {
			clearSegments();
		}
	}

	/**
	 * Copies len chars into an owned buffer; with no segments and no buffer yet, the first buffer
	 * is sized for len.
	 */
	public void resetWithCopy(char[] buf, int start, int len)
	{
		this.inputBuffer = null;
		this.inputStart = -1;
		this.inputLength = 0;
		this.resultString = null;
		this.resultArray = null;
		if (this.hasSegments) {
			clearSegments();
		} else if (this.currentSegment == null) {
			this.currentSegment = allocCharBuffer(len);
		}
		this.segmentsLength = 0;
		this.currentSegmentSize = 0;

		appendChars(buf, start, len);
	}

	public void resetWithString(String value)
	{
		this.inputBuffer = null;
		this.inputStart = -1;
		this.inputLength = 0;

		this.resultString = value;
		this.resultArray = null;
		if (this.hasSegments) {
			clearSegments();
		}
		this.currentSegmentSize = 0;
	}

	private char[] allocCharBuffer(int size)
	{
		if (this.recycler != null) {
			return this.recycler.allocCharBuffer(com.fasterxml.jackson.core.util.BufferRecycler.CharBufferType.TEXT_BUFFER, size);
		}
		// Without a recycler the buffer is at least 1000 chars; e.g. a request for 0 gives 1000.
		return new char[Math.max(size, 1000)];
	}

	private void clearSegments()
	{
		this.hasSegments = false;

		this.segments.clear();
		this.segmentsLength = (this.currentSegmentSize = 0);
	}

	/**
	 * The order matters: a shared slice comes before a cached array and then a cached string, and
	 * the segment totals come last.
	 */
	public int size()
	{
		if (this.inputStart >= 0) {
			return this.inputLength;
		}
		if (this.resultArray != null) {
			return this.resultArray.length;
		}
		if (this.resultString != null) {
			return this.resultString.length();
		}
		return this.segmentsLength + this.currentSegmentSize;
	}

	public int getTextOffset()
	{
		return this.inputStart >= 0 ? this.inputStart : 0;
	}

	/**
	 * Returns the backing array of the active form. For a shared slice the text starts at
	 * getTextOffset, not at 0, and with a single segment the array may be longer than size().
	 */
	public char[] getTextBuffer()
	{
		if (this.inputStart >= 0) {
			return this.inputBuffer;
		}

		if (this.resultArray != null) {
			return this.resultArray;
		}

		if (this.resultString != null) {
			char[] tmp = this.resultString.toCharArray();
			this.resultArray = tmp;
			return tmp;
		}

		if (!this.hasSegments) {
			return this.currentSegment;
		}

		return contentsAsArray();
	}

	public String contentsAsString()
	{
		if (this.resultString == null)
		{
			if (this.resultArray != null) {
				this.resultString = new String(this.resultArray);
			} else if (this.inputStart >= 0) {
				if (this.inputLength < 1) {
					return (this.resultString = "");
				}
				this.resultString = new String(this.inputBuffer, this.inputStart, this.inputLength);
			}
			else
			{
				int segLen = this.segmentsLength;
				int currLen = this.currentSegmentSize;

				if (segLen == 0) {
					this.resultString = (currLen == 0 ? "" : new String(this.currentSegment, 0, currLen));
				}
				else
				{
					// Joins the full segments and the filled part of the current one; e.g. a
					// 1000-char segment plus 20 chars gives a 1020-char string.
					StringBuilder sb = new StringBuilder(segLen + currLen);

					if (this.segments != null) {
						int size = this.segments.size();
						for (int i = 0; i < size; i++) {
							char[] curr = this.segments.get(i);
							sb.append(curr, 0, curr.length);
						}
					}

					sb.append(this.currentSegment, 0, this.currentSegmentSize);
					this.resultString = sb.toString();
				}
			}
		}
		return this.resultString;
	}

	public char[] contentsAsArray()
	{
		char[] result = this.resultArray;
		if (result == null) {
			this.resultArray = (result = buildResultArray());
		}
		return result;
	}

	/**
	 * Parses from the cached array, from the shared slice, or from the current segment when there
	 * are no segments, and otherwise from the joined array; text that is not a decimal throws
	 * NumberFormatException.
	 */
	public BigDecimal contentsAsDecimal()
		throws NumberFormatException
	{
		if (this.resultArray != null) {
			return new BigDecimal(this.resultArray);
		}
		if (this.inputStart >= 0) {
			return new BigDecimal(this.inputBuffer, this.inputStart, this.inputLength);
		}

		if (this.segmentsLength == 0) {
			return new BigDecimal(this.currentSegment, 0, this.currentSegmentSize);
		}

		return new BigDecimal(contentsAsArray());
	}

	public double contentsAsDouble()
		throws NumberFormatException
	{
		return com.fasterxml.jackson.core.io.NumberInput.parseDouble(contentsAsString());
	}

	/**
	 * Fills the rest of the current segment, then grows until all chars are copied; e.g. 1200
	 * chars into an empty 1000-char segment put 1000 there, and growSegment(200) makes a 1500-char
	 * segment for the other 200.
	 */
	public void appendChars(char[] text, int index, int len)
	{
		// An append must not write into the caller's array, so a shared slice is first copied into
		// an owned buffer with room for len more chars.
		if (this.inputStart >= 0) {
			ensureOwnBuffer(len);
		}
		this.resultString = null;
		this.resultArray = null;

		char[] curr = this.currentSegment;
		int max = curr.length - this.currentSegmentSize;
		if (max >= len)
		{
			System.arraycopy(text, index, curr, this.currentSegmentSize, len);
			this.currentSegmentSize += len;
			return;
		}
		if (max > 0)
		{
			System.arraycopy(text, index, curr, this.currentSegmentSize, max);
			index += max;
			len -= max;
		}
		do
		{
			growSegment(len);
			int amount = Math.min(this.currentSegment.length, len);
			System.arraycopy(text, index, this.currentSegment, 0, amount);
			this.currentSegmentSize += amount;
			index += amount;
			len -= amount;
		} while (len > 0);
	}

	/**
	 * Returns an array with at least one free slot, moving a full current segment into segments
	 * first.
	 */
	public char[] getCurrentSegment()
	{
		if (this.inputStart >= 0) {
			ensureOwnBuffer(1);
		} else {
			char[] curr = this.currentSegment;
			if (curr == null) {
				this.currentSegment = allocCharBuffer(0);
			} else if (this.currentSegmentSize >= curr.length) {
				growSegment(1);
			}
		}
		return this.currentSegment;
	}

	public char[] emptyAndGetCurrentSegment()
	{
		this.inputStart = -1;
		this.currentSegmentSize = 0;
		this.inputLength = 0;
		this.inputBuffer = null;
		this.resultString = null;
		this.resultArray = null;

		if (this.hasSegments) {
			clearSegments();
		}
		char[] curr = this.currentSegment;
		if (curr == null) {
			this.currentSegment = (curr = allocCharBuffer(0));
		}
		return curr;
	}

	public int getCurrentSegmentSize()
	{
		return this.currentSegmentSize;
	}

	public void setCurrentSegmentSize(int size)
	{
		this.currentSegmentSize = size;
	}

	/**
	 * segmentsLength takes the old array's full length, so size stays correct only when that array
	 * was filled; the next array is 1.5 times as long, capped at 262144.
	 */
	public char[] finishCurrentSegment() {
		if (this.segments == null) {
			this.segments = new ArrayList();
		}
		this.hasSegments = true;
		this.segments.add(this.currentSegment);
		int oldLen = this.currentSegment.length;
		this.segmentsLength += oldLen;

		int newLen = oldLen + (oldLen >> 1);

		if (newLen > 262144) {
			newLen = 262144;
		}
		char[] curr = allocChars(newLen);
		this.currentSegmentSize = 0;
		this.currentSegment = curr;
		return curr;
	}

	public char[] expandCurrentSegment()
	{
		char[] curr = this.currentSegment;
		int len = curr.length;

		// Grows by half, capped at 262144, keeping the existing chars; e.g. 1000 becomes 1500, and
		// an array of exactly 262144 becomes 262145.
		int newLen = len == 262144 ? 262145 : Math.min(262144, len + (len >> 1));
		this.currentSegment = allocChars(newLen);
		System.arraycopy(curr, 0, this.currentSegment, 0, len);
		return this.currentSegment;
	}

	@Override
	public String toString()
	{
		return contentsAsString();
	}

	/**
	 * Moves the shared slice into the current segment, reallocating when it lacks room for len +
	 * amount; afterwards the content is in segment form with len chars filled.
	 */
	private void ensureOwnBuffer(int amount)
	{
		int len = this.inputLength;
		this.inputLength = 0;
		char[] curr = this.inputBuffer;
		this.inputBuffer = null;
		int start = this.inputStart;
		this.inputStart = -1;

		int needed = len + amount;

		if ((this.currentSegment == null) || (needed > this.currentSegment.length)) {
			this.currentSegment = allocCharBuffer(needed);
		}
		if (len > 0) {
			System.arraycopy(curr, start, this.currentSegment, 0, len);
		}


		this.segmentsLength = 0;
		this.currentSegmentSize = len;
	}

	private void growSegment(int minAdditional)
	{
		if (this.segments == null) {
			this.segments = new ArrayList();
		}
		char[] curr = this.currentSegment;
		this.hasSegments = true;
		this.segments.add(curr);
		this.segmentsLength += curr.length;
		int oldLen = curr.length;
		// Adds at least minAdditional and at least half the old length, capped at 262144; e.g.
		// 1000 with 10 needed becomes 1500.
		int newLen = oldLen + Math.max(minAdditional, oldLen >> 1);

		if (newLen > 262144) {
			newLen = 262144;
		}
		curr = allocChars(newLen);

		this.currentSegmentSize = 0;
		this.currentSegment = curr;
	}

	/**
	 * Converts the active form into a new array; empty content gives the shared EMPTY_CHARS.
	 */
	private char[] buildResultArray()
	{
		if (this.resultString != null) {
			return this.resultString.toCharArray();
		}

		if (this.inputStart >= 0) {
			if (this.inputLength < 1) {
				return EMPTY_CHARS;
			}
			char[] arr = allocChars(this.inputLength);
			System.arraycopy(this.inputBuffer, this.inputStart, arr, 0, this.inputLength);
			return arr;
		}

		int size = size();
		if (size < 1) {
			return EMPTY_CHARS;
		}

		int offset = 0;
		char[] result = allocChars(size);
		if (this.segments != null) {
			int i = 0; for (int len2 = this.segments.size(); i < len2; i++) {
				char[] curr = (char[])this.segments.get(i);
				int amount = curr.length;

				System.arraycopy(curr, 0, result, offset, amount);
				offset += amount;
			}
		}
		System.arraycopy(this.currentSegment, 0, result, offset, this.currentSegmentSize);
		return result;
	}

	private char[] allocChars(int amount) {
		return new char[amount];
	}
}
