package unnamed;

/**
 * This class's entire purpose is to do operations on a byte array.  It
 * allows for extraction of data types elimating the need to find offset on
 * a program by program basis, as well as direct manipulation of the byte array
 */
public final class ByteBuffer {
	/**
	 * Backing storage. Without preallocation it is always exactly as long as the data, because
	 * each append reallocates to the new size.
	 */
	private byte[] buf = new byte[0];
	/**
	 * Next write position for appends. Only preallocated buffers rely on it; growing appends also
	 * advance it.
	 */
	private int count;
	/**
	 * When true, appends write into the fixed array at count and never grow it. Writing past its
	 * end throws ArrayIndexOutOfBoundsException, and length() reports capacity, not bytes written.
	 */
	private boolean preallocated;
	
	/**
	 * Creates an empty byte buffer
	 * 
	 */
	public ByteBuffer() {
	}
	
	/**
	 * Creates a byte buffer of a defined size
	 * 
	 * @param nSize - size to allocate
	 */
	public ByteBuffer(int nSize) {
		buf = new byte[nSize];
		preallocated = true;
	}
	
	/**
	 * Creates a byte buffer from existing bytes
	 * 
	 * @param byteBuf - byte array to user 
	 */
	public ByteBuffer(byte[] byteBuf) {
		// Shares the caller's array rather than copying it, so writes through either side are
		// visible to the other.
		buf = byteBuf; 
		count = byteBuf.length;
	}
	
	/**
	 * Creates a byte buffer from another byte buffer
	 * 
	 * @param sBuf - data to use
	 */
	public ByteBuffer(ByteBuffer sBuf) {
		// Copies the whole storage (length(), not count), so the new buffer is independent of
		// sBuf.
		buf = new byte[sBuf.length()];
		System.arraycopy(sBuf.getBytes(), 0, buf, 0, sBuf.length());
		count = sBuf.count;
		preallocated = sBuf.preallocated;
	}
	
	/**
	 * Returns raw byte data
	 * @return buf - the byte array supporting the object
	 */
	public final byte[] getBytes() {
		return buf;
	}
	
	/**
	 * Extracts a range of bytes
	 * 
	 * @param n - start index of range to extract
	 * @param nRangeLen - length of the range
	 * @return sRet - the slice extracted
	 */
	public final byte[] copyRange(int n, int nRangeLen) {
		byte[] sRet = new byte[nRangeLen];
		System.arraycopy(buf, n, sRet, 0, nRangeLen);
		return sRet;
	}
	
	/**
	 * Extracts bytes to end of array
	 * 
	 * @param n - start index for extraction
	 * @return sRet - the byte portion defined by range
	 */
	public final byte[] copyFrom(int n) {
		// n must be between 0 and length(). n == length() yields an empty array.
		byte[] sRet = new byte[buf.length - n];
		System.arraycopy(buf, n, sRet, 0, sRet.length);
		return sRet;
	}
	
	/**
	 * Cuts bytes from start index to end of the buffer
	 * @param n - index to cut from
	 * @return ByteBuffer - the slice of this buffer from n to end
	 */
	public final ByteBuffer tailFrom(int n) {
		return new ByteBuffer(copyFrom(n));
	}
	
	/**
	 * 
	 * @param n - start of the range to cut
	 * @param nRangeLen - length of the range
	 * @return ByteBuffer - the slice of this buffer from n with a length of nRangeLen
	 */
	public final ByteBuffer slice(int n, int nRangeLen) {
		return new ByteBuffer(copyRange(n, nRangeLen));
	}
	
	/**
	 * Cuts first n bytes from byte array
	 * 
	 * @param nBytesLen - number of bytes to cut from start
	 * @return sRet - the bytes cut out
	 */
	public final byte[] takeFirst(int nBytesLen) {
		byte[] sRet = new byte[nBytesLen];
		System.arraycopy(buf, 0, sRet, 0, nBytesLen);
		// Storage shrinks to the remainder, so later offsets are relative to the new start.
		buf = copyFrom(nBytesLen);
		count = Math.max(0, count - nBytesLen);
		return sRet;
	}
	
	/**
	 * Appends bytes to the byte buffer
	 * 
	 * @param sAppend - bytes to append to this buffer
	 */
	public final void append(byte[] sAppend) {		
		if (null == sAppend) return;
		// Growing path: each call allocates exactly old length plus appended length, so n appends
		// cost n full copies.
		if (!preallocated) {
			byte[] tempBuffer = new byte[buf.length + sAppend.length];						
			System.arraycopy(buf, 0, tempBuffer, 0, buf.length);
			System.arraycopy(sAppend, 0, tempBuffer, buf.length, sAppend.length);
			buf = tempBuffer;
		} else {
			System.arraycopy(sAppend, 0, buf, count, sAppend.length);
			count += sAppend.length;
			return;
		}
		count += sAppend.length;
	}
	
	/**
	 * Converts string to a byte sequence and appends it to the byte
	 * buffer
	 * 
	 * @param sAppend - string to convert to byte sequence and append
	 */
	public final void appendString(String sAppend) {
		append(sAppend.getBytes());
	}
	
	/**
	 * Sets the byte array storage to 0
	 * 
	 * Recycles this byte buffer
	 */
	public final void reset() {
		// Also clears preallocated, so later appends grow the array again.
		buf = new byte[0];
		count = 0;
		preallocated = false;
	}
	
	/**
	 * Nulls the byte buffer so that it can be garbage collected
	 * 
	 * Use this to remove the object from memory
	 */
	public final void release() {
		// After this every method that touches buf throws NullPointerException.
		buf = null;
	}
	
	/**
	 * 
	 * @return buf.length - length of the byte storage for the buffer
	 */
	public final int length() {
		return buf.length;
	}
	
	/**
	 * 
	 * @param n - index to retrieve
	 * @return buf[n] - the byte at the specified index
	 */
	public final byte byteAt(int n) {
		return buf[n];
	}
	
	/**
	 * 
	 * @param n - index to use for short
	 * @return short - the short starting at the given index
	 */
	public final short readShortAt(int n) {
		return readShort(buf, n);
	}
	
	/**
	 * Reads the int at the given index
	 * 
	 * @param n - index to use for int
	 * @return int - int starting at the given index
	 */
	public final int readIntAt(int n) {
		return readInt(buf, n);
	}
	
	/**
	 * Converts section of current byte buffer to a string
	 * 
	 * @param nStart - offset for start of range
	 * @param nLen - range length
	 * @return String
	 */
	public final String toStringRange(int nStart, int nLen) {
		return new String(buf, nStart, nLen);
	}
	
	/**
	 * Converts section of current byte buffer to a string, but
	 * decodes it as utf8.  If error in decoding this function returns
	 * string as it would with a normal conversion
	 * 
	 * @param nStart - start of
	 * @param nLen - length to consider
	 * @return String
	 */
	public final String decodeUtf8(int nStart, int nLen) {
	    try {	       	    		    		    		
    		// The fallback below uses the platform default charset. A range error is caught here
    		// and then thrown again by the fallback.
    		return new String(buf, nStart, nLen, "UTF-8");
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    return new String(buf, nStart, nLen);
    }
	
	/**
	 * Appends a byte to the buffer
	 * 
	 * @param byteValue - byte to append
	 */
	public final void appendByte(byte byteValue) {
		if (!preallocated) {
			byte[] tempBuffer = new byte[buf.length + 1];
			System.arraycopy(buf, 0, tempBuffer, 0, buf.length);
			buf = tempBuffer;
		}
        buf[count] = byteValue;
        count++;
	}
	
	/**
	 * Appends a short to the byte buffer, least significant byte
	 * first
	 * 
	 * @param value - short to append
	 */
	public final void appendShort(short value) {
		if (!preallocated) {
			byte[] tempBuffer = new byte[buf.length + 2];
			System.arraycopy(buf, 0, tempBuffer, 0, buf.length);
			buf = tempBuffer;
		}
		// Little-endian, unlike appendShortBE. Example: 0x1234 is stored as 34 12.
		buf[count] = (byte) value;
		buf[count + 1] = (byte) (value >>> 8);
		count += 2;
	}
	
	/**
	 * Writes a value as a BE (Big Ending) with most significant bit 
	 * as BE (Big Ending).
	 * 
	 * @param n - value to write
	 */
	public final void appendShortBE(short n) {
		if (!preallocated) {
			byte[] tempBuffer = new byte[buf.length + 2];
			System.arraycopy(buf, 0, tempBuffer, 0, buf.length);
			buf = tempBuffer;
		}
		// Big-endian. Example: 0x1234 is stored as 12 34.
		writeShort(buf, count, n);
		count += 2;
	}
	
	/**
	 * 
	 * @param value - int32 to append
	 */
	public final void appendInt(int value) {
		if (!preallocated) {
			byte[] tempBuffer = new byte[buf.length + 4];
			System.arraycopy(buf, 0, tempBuffer, 0, buf.length);
			buf = tempBuffer;
		}
		writeInt(buf, count, value);
		count += 4;
	}
	
	/**
	 * 
	 * @param value - long to append to the byte buffer
	 */
	public final void appendLong(long value) {
		if (!preallocated) {
			byte[] tempBuffer = new byte[buf.length + 8];
			System.arraycopy(buf, 0, tempBuffer, 0, buf.length);		
			buf = tempBuffer;
		}
		// Big-endian, most significant byte at count. Example: 1L is stored as seven 00 bytes then
		// 01.
		buf[count + 7] = (byte) value;
		buf[count + 6] = (byte) (value >>> 8);
		buf[count + 5] = (byte) (value >>> 16);
		buf[count + 4] = (byte) (value >>> 24);
		buf[count + 3] = (byte) (value >>> 32);
		buf[count + 2] = (byte) (value >>> 40);
		buf[count + 1] = (byte) (value >>> 48);
		buf[count] = (byte) (value >>> 56);
		count += 8;
	}
	
	/**
	 * 
	 * @param nValue - integer to append as a long
	 */
	public final void appendIntAsLong(int nValue) {
		if (!preallocated) {
			byte[] tempBuffer = new byte[buf.length + 8];
			System.arraycopy(buf, 0, tempBuffer, 0, buf.length);		
			buf = tempBuffer;
		}
		// Sign-extends, so -1 is stored as eight FF bytes and 5 as seven 00 bytes then 05.
		long value = nValue;
		buf[count + 7] = (byte) value;
		buf[count + 6] = (byte) (value >>> 8);
		buf[count + 5] = (byte) (value >>> 16);
		buf[count + 4] = (byte) (value >>> 24);
		buf[count + 3] = (byte) (value >>> 32);
		buf[count + 2] = (byte) (value >>> 40);
		buf[count + 1] = (byte) (value >>> 48);
		buf[count] = (byte) (value >>> 56);
		count += 8;
	}
	
	/**
	 * 
	 * @param nIndex - place to put the short
	 * @param nValue - value to write as short
	 */
	public final void putShort(int nIndex, short nValue) {
		writeShort(buf, nIndex, nValue);
	}
	
	/**
	 * Writes the integer at the given index
	 * 
	 * @param nIndex - place to put the integer
	 * @param nValue - value of integer
	 */
	public final void putInt(int nIndex, int nValue) {
		writeInt(buf, nIndex, nValue);
	}
	
	/**
	 * Converts a byte array to a Big Ending short.  Bytes
	 * are assumed to be in Big Ending format as well
	 * @param data - data to read from
	 * @param offset - offset into data to read
	 * @return - short composed of the specified byte array
	 */
	public static short readShort(byte[] data, int offset) {		
		// Big-endian. Example: bytes 12 34 give 0x1234. The & 0xFF masks stop sign extension of
		// negative bytes.
		return (short) (((data[offset] & 0xFF) << 8) + ((data[offset + 1] & 0xFF) << 0));
	}
	
	
	/**
	 * Converts a byte array to an integer
	 * 
	 * @param data - data to read from
	 * @param offset - offset into data to read
	 * @return - int composed of the specified byte array
	 */
	public static int readInt(byte[] data, int offset) {		
		// Big-endian. Example: bytes 01 02 03 04 give 0x01020304.
		return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + ((data[offset + 3] & 0xFF)  << 0);
	}
	
	/**
	 * Writes a short in Big Ending format to the specified target.
	 * num is assumed to be in Big Ending format
	 * 
	 * @param target - where to write result
	 * @param offset - offset into target to start writing
	 * @param num - number to store
	 */
	public static void writeShort(byte[] target, int offset, short num) {
		target[offset + 1] = (byte) (num);
		target[offset] = (byte) (num >>> 8);
	}
	
	/**
	 * Writes an existing integer to the specified byte array
	 * 
	 * @param target - where to write result
	 * @param offset - offset into target to start writing
	 * @param num - number to store
	 */
	private static void writeInt(byte[] target, int offset, int num) {
		target[offset + 3] = (byte) (num >>> 0);
		target[offset + 2] = (byte) (num >>> 8);
		target[offset + 1] = (byte) (num >>> 16);
		// >> versus >>> makes no difference here because the byte cast keeps only the low 8 bits.
		target[offset] = (byte) (num >> 24);
	}
	
	/**
	 * Reverses the byte buffer.
	 * 
	 * The function transforms the actual buffer object
	 * 
	 * @return ByteBuffer - copy of the buffer that is reversed
	 */
	public final ByteBuffer reverse() {
		int nTotLen = buf.length - 1;
		
		int nMaxRev = ((int) ((double) nTotLen - 1.0) / 2);
		for (int i = nMaxRev; i >= 0; --i) {
			byte byteTemp = buf[i];
			buf[i] = buf[nTotLen - i];
			buf[nTotLen - i] = byteTemp;
		}
		return new ByteBuffer(buf); 
	}
	
	/**
	 * Tests if the current byte array value is equal to another one
	 * 
	 * @param blob - byte array to check value against
	 * @return true - if both values are identical
	 */
	public final boolean contentEquals(byte[] blob) {
		int minLen = buf.length;
		// Checking length first means the loop can never index past either array. A null blob
		// throws before the try block.
		if (minLen != blob.length) return false;
		
		try {
			for (int i = 0; i < minLen; ++i) {
				if (buf[i] != blob[i]) return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tests if patternLen bytes of pattern from patternOffset appear in buffer at a
	 * defined index
	 * 
	 * @param buffer - the target array to own
	 * @param startIndex - index into target array to start comparison
	 * @param pattern - array to check against
	 */
	public static boolean matchesAt(final byte[] buffer, int startIndex, final byte[] pattern, final int patternOffset, final int patternLen) {		
		try {
			for (int n = 0; n < patternLen; ++n) {
				if (buffer[startIndex + n] != pattern[n + patternOffset]) {
					return false;
				}
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Cuts first n bytes from the given byte buffer
	 * 
	 * @param sBuf - the buffer to cut bytes from
	 * @param n - the offset into sBuf to start cutting
	 * @return byte[] - the buffer with the specified number of bytes removed
	 */
	public static byte[] dropFirst(final byte[] sBuf, int n) {
		byte[] sSeq = new byte[sBuf.length - n];
		System.arraycopy(sBuf, n, sSeq, 0, sSeq.length);
		return sSeq;
	}
	
	/**
	 * Extracts a range of bytes from a given byte array
	 * 
	 * @param sBuf - buffer to extract bytes from
	 * @param nStart - start offset to copy from
	 * @param nEnd - number of bytes to copy
	 * @return byte[] - the extracted seq
	 */
	public static byte[] copyOfRange(final byte[] sBuf, int nStart, int nEnd) {
		// nEnd is a byte count, not an end index. Example: copyOfRange(b, 2, 3) returns b[2], b[3]
		// and b[4].
		byte[] sSeq = new byte[nEnd];
		System.arraycopy(sBuf, nStart, sSeq, 0, sSeq.length);
		return sSeq;
	}
	
	/**
	 * Checks bit in data at a certain position
	 * 
	 * @param byteData - byte to test
	 * @param nBit - bit position, 0 being the most significant bit
	 * @return true - if the bit is set
	 */
	public static boolean bitAt(byte byteData, int nBit) {
		// Bit 0 is the most significant bit, and nBit wraps modulo 8. Example: 0x80 with nBit 0
		// gives true, and nBit 9 tests bit 1.
		if ((((byteData & 0xFF) >> (7 - nBit % 8)) & 1) == 1) {
		     return true;
		}
		return false;
		
	}
	
	/**
	 * Searches the byte buffer for a given buffer
	 * 
	 * @param byteSeq - the byte seq to search for
	 * @return int - index of byteSeq in this buffer
	 */
	public final int indexOf(byte[] byteSeq) {
		try {
			int n = byteSeq.length;
			for (int i = 0; i < buf.length; ++i) {
				// An empty byteSeq never reaches the j == n - 1 check, so it returns -1. Running
				// off the end of buf mid-match throws, and the exception is caught, which also
				// yields -1.
				for (int j = 0, p = i; j < n && buf[p++] == byteSeq[j]; ++j) {
					if (j == n - 1) {
						return i;
					}
				}
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	
}
