/*
 * Produces a counter-mode keystream and XORs it over data. setCounter loads the counter and
 * encrypts the first keystream block. process consumes the keystream, and each time a block runs
 * out it increments the counter, hands the finished output block to the MAC if one is given, and
 * encrypts the next keystream block. Blocks are limited to 128 bits because one pass of the switch
 * handles at most 16 bytes.
 */
package app.crypto;

public class CtrStream {

	private BlockCipher cipher;
	private int blockSize;
	private int blockWords;

	private int[] counter;
	private int[] keyStreamWords;
	private byte[] keyStreamBytes;
	private int remaining;

	public CtrStream(BlockCipher cipher) {
		if (cipher.getBlockBits() > 128)
			throw new RuntimeException(
					"Block size must be, at most, 128 bits. Found " + cipher.getBlockBits());
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.blockWords = blockSize >> 2;
		this.counter = new int[blockWords];
		this.keyStreamWords = new int[blockWords];
		this.keyStreamBytes = new byte[blockSize];

		this.remaining = 0;
	}

	public void setCounter(int[] ctr) {
		System.arraycopy(ctr, 0, counter, 0, blockWords);
		cipher.processBlock(counter, keyStreamWords);
		ByteUtils.writeInts(keyStreamWords, keyStreamBytes);
		remaining = blockSize;
	}

	/**
	 * Overwrites the keystream byte with the output, so after a full block keyStreamBytes holds
	 * the output block that process passes to the MAC.
	 */
	private void xorByte(int i, byte[] in, int inOffset, byte[] out) {
		keyStreamBytes[i] = (byte) (keyStreamBytes[i]
				^ in[inOffset + i]);
		out[inOffset + i] = keyStreamBytes[i];
	}

	public void process(byte[] in, int length, byte[] out, CmacCore mac) {
        int inOffset = 0;

        while (true) {
            switch (length < remaining ? length : remaining) {
                case 16:
                    xorByte(15, in, inOffset, out);
                case 15:
                    xorByte(14, in, inOffset, out);
                case 14:
                    xorByte(13, in, inOffset, out);
                case 13:
                    xorByte(12, in, inOffset, out);
                case 12:
                    xorByte(11, in, inOffset, out);
                case 11:
                    xorByte(10, in, inOffset, out);
                case 10:
                    xorByte(9, in, inOffset, out);
                case 9:
                    xorByte(8, in, inOffset, out);
                case 8:
                    xorByte(7, in, inOffset, out);
                case 7:
                    xorByte(6, in, inOffset, out);
                case 6:
                    xorByte(5, in, inOffset, out);
                case 5:
                    xorByte(4, in, inOffset, out);
                case 4:
                    xorByte(3, in, inOffset, out);
                case 3:
                    xorByte(2, in, inOffset, out);
                case 2:
                    xorByte(1, in, inOffset, out);
                case 1:
                    xorByte(0, in, inOffset, out);
                    break;
            }

            // When length equals remaining, the next block is prepared at once and the loop runs
            // again with length 0, which touches nothing and exits. For example, 20 bytes with
            // 16-byte blocks give 16 bytes, a new block, then 4 bytes that leave remaining at 12.
            if ( length < remaining ) {
                // partial block
                remaining -= length;
                break;
            }

            // Block done, calculate next.
            length -= remaining;

            // The counter is a big-endian multiword integer: the last word increments, and a carry
            // moves left only when a word wraps to 0.
            for (int i = blockWords - 1; i >= 0; i--) {
                counter[i]++;
                if (counter[i] != 0) {
                    break;
                }
            }

            if (mac != null) {
                    mac.update(keyStreamBytes);
            }

            cipher.processBlock(counter, keyStreamWords);
            ByteUtils.writeInts(keyStreamWords, keyStreamBytes);

            inOffset += remaining;

            remaining = blockSize;
        }
	}
}
