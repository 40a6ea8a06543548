/*
 * Buffers input into 4-byte words for a word-oriented hash. Subclasses get each full word through
 * processBlock, the bit length through processLength, and run compression in transform. byteCount
 * counts every absorbed byte, including words the bulk update passes straight through.
 */
package app.crypto;

public abstract class BlockDigest {

	protected long byteCount = 0;

	protected int bufferOffset = 0;

	protected byte[] buffer = new byte[4];

	public abstract int doFinal(byte[] target, int targetOffset);

	public void reset() {
		byteCount = 0;
		bufferOffset = 0;
		ByteUtils.fill(buffer, (byte) 0);
	}

	public void update(byte in) {
		buffer[bufferOffset] = in;
		if (++bufferOffset == buffer.length) {
			processBlock(buffer, 0);
			bufferOffset = 0;
		}
		byteCount++;
	}

	public abstract void processLength(long bitLength);

	public abstract void processBlock(byte[] m, int offset);

	public void update(byte[] m, int offset, int length) {
		while (bufferOffset != 0 && length > 0) {
			update(m[offset]);
			offset++;
			length--;
		}

		// Strictly greater keeps at least one byte for the byte-wise loop. With 8 bytes left, one
		// word goes direct and the last four go through update(byte).
		while (length > buffer.length) {
			processBlock(m, offset);
			offset += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}

		while (length > 0) {
			update(m[offset]);
			offset++;
			length--;
		}
	}

	public void finish() {
		// The length is taken before padding, so the pad bytes are not counted in it.
		long bitLength = byteCount << 3;

		// append 0x80, then zeros up to a word boundary
		byte pad = -128;
		do {
			update(pad);
			pad = 0;
		} while (bufferOffset != 0);

		processLength(bitLength);

		transform();
	}

	public abstract void transform();

}
