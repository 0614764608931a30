/*
 * Computes MD5 digests one 32-bit little-endian word at a time. Each sixteenth word passed to
 * processBlock triggers finalizeDigest, which compresses the buffered block into the four state
 * words. writeLength puts the 64-bit message bit count into the last two words. digest calls the
 * inherited padAndFinish, writes the state as 16 little-endian bytes and resets for the next
 * message.
 */
package unnamed;

public final class Md5Digest extends BlockDigest {

	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;
	/**
	 * Sixteen-word block buffer; wordCount says how many words are filled and drops to zero after
	 * each compression.
	 */
	private int[] words = new int[16];
	private int wordCount;
	private static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
			'b', 'c', 'd', 'e', 'f'};

	public Md5Digest() {
		this.reset();
	}

	/**
	 * Reads four bytes from offset as one little-endian word, so bytes 01 02 03 04 become
	 * 0x04030201; the caller must supply all four.
	 */
	public final void processBlock(byte[] in, int offset) {
		this.words[this.wordCount++] = in[offset] & 255 | (in[offset + 1] & 255) << 8
				| (in[offset + 2] & 255) << 16 | (in[offset + 3] & 255) << 24;
		if (this.wordCount == 16) {
			this.finalizeDigest();
		}

	}

	/**
	 * When word 14 is already filled (wordCount 15), the block is compressed first with word 15
	 * still zero, and the length then goes into the cleared next block.
	 */
	public final void writeLength(long bitLength) {
		if (this.wordCount > 14) {
			this.finalizeDigest();
		}

		// The low 32 bits of the count go in word 14 and the high 32 bits in word 15; nothing here
		// compresses this block.
		this.words[14] = (int) bitLength;
		this.words[15] = (int) (bitLength >>> 32);
	}

	/**
	 * Lowercase hex, high nibble first; the mask after the unsigned shift drops sign extension, so
	 * (byte)0xAB, the int -85, yields 'a' then 'b'.
	 */
	public static String toHex(byte[] data) {
		char[] chars = new char[data.length << 1];
		int pos = 0;

		for (int i = 0; i < data.length; ++i) {
			chars[pos++] = hexDigits[data[i] >>> 4 & 15];
			chars[pos++] = hexDigits[data[i] & 15];
		}

		return new String(chars);
	}

	/**
	 * Writes the low byte first, so 0x12345678 becomes 78 56 34 12; the signed shift on the top
	 * byte changes nothing after the byte cast.
	 */
	private static void writeIntLe(int value, byte[] out, int offset) {
		out[offset] = (byte) value;
		out[offset + 1] = (byte) (value >>> 8);
		out[offset + 2] = (byte) (value >>> 16);
		out[offset + 3] = (byte) (value >> 24);
	}

	/**
	 * Returns 16, the digest length; out needs 16 bytes from offset.
	 */
	public final int digest(byte[] out, int offset) {
		this.padAndFinish();
		writeIntLe(this.stateA, out, offset);
		writeIntLe(this.stateB, out, offset + 4);
		writeIntLe(this.stateC, out, offset + 8);
		writeIntLe(this.stateD, out, offset + 12);
		// Resetting here leaves the object ready for a new message without a separate call.
		this.reset();
		return 16;
	}

	final void reset() {
		super.reset();
		// Standard MD5 initial chaining values; the buffer is cleared too, so a reused object
		// carries nothing over.
		this.stateA = 1732584193;
		this.stateB = -271733879;
		this.stateC = -1732584194;
		this.stateD = 271733878;
		this.wordCount = 0;

		for (int i = 0; i != this.words.length; ++i) {
			this.words[i] = 0;
		}

	}

	/**
	 * Valid for shift counts 1 to 31; every call here uses 4 to 23.
	 */
	private static int rotateLeft(int x, int n) {
		return x << n | x >>> 32 - n;
	}

	/**
	 * Takes bits of y where x is 1 and bits of z where x is 0; used by steps 1 to 16.
	 */
	private static int ff(int x, int y, int z) {
		return x & y | ~x & z;
	}

	/**
	 * Takes bits of x where z is 1 and bits of y where z is 0; used by steps 17 to 32.
	 */
	private static int gg(int x, int y, int z) {
		return x & z | y & ~z;
	}

	protected final void finalizeDigest() {
		int a = this.stateA;
		int b = this.stateB;
		int c = this.stateC;
		int d = this.stateD;
		// Each step adds the oldest of the four running values, a round function of the other
		// three, one message word and a constant. It then rotates the sum and adds the newest
		// value.
		int step1 = rotateLeft(a + ff(b, c, d) + this.words[0] - 680876936, 7) + b;
		int step2 = rotateLeft(d + ff(step1, b, c) + this.words[1] - 389564586, 12) + step1;
		int step3 = rotateLeft(c + ff(step2, step1, b) + this.words[2] + 606105819, 17) + step2;
		int step4 = rotateLeft(b + ff(step3, step2, step1) + this.words[3] - 1044525330, 22) + step3;
		int step5 = rotateLeft(step1 + ff(step4, step3, step2) + this.words[4] - 176418897, 7) + step4;
		int step6 = rotateLeft(step2 + ff(step5, step4, step3) + this.words[5] + 1200080426, 12) + step5;
		int step7 = rotateLeft(step3 + ff(step6, step5, step4) + this.words[6] - 1473231341, 17) + step6;
		int step8 = rotateLeft(step4 + ff(step7, step6, step5) + this.words[7] - 45705983, 22) + step7;
		int step9 = rotateLeft(step5 + ff(step8, step7, step6) + this.words[8] + 1770035416, 7) + step8;
		int step10 = rotateLeft(step6 + ff(step9, step8, step7) + this.words[9] - 1958414417, 12) + step9;
		int step11 = rotateLeft(step7 + ff(step10, step9, step8) + this.words[10] - 42063, 17) + step10;
		int step12 = rotateLeft(step8 + ff(step11, step10, step9) + this.words[11] - 1990404162, 22) + step11;
		int step13 = rotateLeft(step9 + ff(step12, step11, step10) + this.words[12] + 1804603682, 7) + step12;
		int step14 = rotateLeft(step10 + ff(step13, step12, step11) + this.words[13] - 40341101, 12) + step13;
		int step15 = rotateLeft(step11 + ff(step14, step13, step12) + this.words[14] - 1502002290, 17) + step14;
		int step16 = rotateLeft(step12 + ff(step15, step14, step13) + this.words[15] + 1236535329, 22) + step15;
		// The second round reads words 1, 6, 11, 0, 5 and onward, stepping by five modulo 16.
		int step17 = rotateLeft(step13 + gg(step16, step15, step14) + this.words[1] - 165796510, 5) + step16;
		int step18 = rotateLeft(step14 + gg(step17, step16, step15) + this.words[6] - 1069501632, 9) + step17;
		int step19 = rotateLeft(step15 + gg(step18, step17, step16) + this.words[11] + 643717713, 14) + step18;
		int step20 = rotateLeft(step16 + gg(step19, step18, step17) + this.words[0] - 373897302, 20) + step19;
		int step21 = rotateLeft(step17 + gg(step20, step19, step18) + this.words[5] - 701558691, 5) + step20;
		int step22 = rotateLeft(step18 + gg(step21, step20, step19) + this.words[10] + 38016083, 9) + step21;
		int step23 = rotateLeft(step19 + gg(step22, step21, step20) + this.words[15] - 660478335, 14) + step22;
		int step24 = rotateLeft(step20 + gg(step23, step22, step21) + this.words[4] - 405537848, 20) + step23;
		int step25 = rotateLeft(step21 + gg(step24, step23, step22) + this.words[9] + 568446438, 5) + step24;
		int step26 = rotateLeft(step22 + gg(step25, step24, step23) + this.words[14] - 1019803690, 9) + step25;
		int step27 = rotateLeft(step23 + gg(step26, step25, step24) + this.words[3] - 187363961, 14) + step26;
		int step28 = rotateLeft(step24 + gg(step27, step26, step25) + this.words[8] + 1163531501, 20) + step27;
		int step29 = rotateLeft(step25 + gg(step28, step27, step26) + this.words[13] - 1444681467, 5) + step28;
		int step30 = rotateLeft(step26 + gg(step29, step28, step27) + this.words[2] - 51403784, 9) + step29;
		int step31 = rotateLeft(step27 + gg(step30, step29, step28) + this.words[7] + 1735328473, 14) + step30;
		int step32 = rotateLeft(step28 + gg(step31, step30, step29) + this.words[12] - 1926607734, 20) + step31;
		// The third round XORs the three newer values and reads words by steps of three, starting
		// at 5.
		int step33 = rotateLeft(step29 + (step31 ^ step30 ^ step32) + this.words[5] - 378558, 4) + step32;
		int step34 = rotateLeft(step30 + (step32 ^ step31 ^ step33) + this.words[8] - 2022574463, 11) + step33;
		int step35 = rotateLeft(step31 + (step33 ^ step32 ^ step34) + this.words[11] + 1839030562, 16) + step34;
		int step36 = rotateLeft(step32 + (step34 ^ step33 ^ step35) + this.words[14] - 35309556, 23) + step35;
		int step37 = rotateLeft(step33 + (step35 ^ step34 ^ step36) + this.words[1] - 1530992060, 4) + step36;
		int step38 = rotateLeft(step34 + (step36 ^ step35 ^ step37) + this.words[4] + 1272893353, 11) + step37;
		int step39 = rotateLeft(step35 + (step37 ^ step36 ^ step38) + this.words[7] - 155497632, 16) + step38;
		int step40 = rotateLeft(step36 + (step38 ^ step37 ^ step39) + this.words[10] - 1094730640, 23) + step39;
		int step41 = rotateLeft(step37 + (step39 ^ step38 ^ step40) + this.words[13] + 681279174, 4) + step40;
		int step42 = rotateLeft(step38 + (step40 ^ step39 ^ step41) + this.words[0] - 358537222, 11) + step41;
		int step43 = rotateLeft(step39 + (step41 ^ step40 ^ step42) + this.words[3] - 722521979, 16) + step42;
		int step44 = rotateLeft(step40 + (step42 ^ step41 ^ step43) + this.words[6] + 76029189, 23) + step43;
		int step45 = rotateLeft(step41 + (step43 ^ step42 ^ step44) + this.words[9] - 640364487, 4) + step44;
		int step46 = rotateLeft(step42 + (step44 ^ step43 ^ step45) + this.words[12] - 421815835, 11) + step45;
		int step47 = rotateLeft(step43 + (step45 ^ step44 ^ step46) + this.words[15] + 530742520, 16) + step46;
		int step48 = rotateLeft(step44 + (step46 ^ step45 ^ step47) + this.words[2] - 995338651, 23) + step47;
		// The fourth round uses y XOR (x OR NOT z) with x as the newest value, and reads words by
		// steps of seven, starting at 0.
		int step49 = rotateLeft(step45 + (step47 ^ (step48 | ~step46)) + this.words[0] - 198630844, 6) + step48;
		int step50 = rotateLeft(step46 + (step48 ^ (step49 | ~step47)) + this.words[7] + 1126891415, 10) + step49;
		int step51 = rotateLeft(step47 + (step49 ^ (step50 | ~step48)) + this.words[14] - 1416354905, 15) + step50;
		int step52 = rotateLeft(step48 + (step50 ^ (step51 | ~step49)) + this.words[5] - 57434055, 21) + step51;
		int step53 = rotateLeft(step49 + (step51 ^ (step52 | ~step50)) + this.words[12] + 1700485571, 6) + step52;
		int step54 = rotateLeft(step50 + (step52 ^ (step53 | ~step51)) + this.words[3] - 1894986606, 10) + step53;
		int step55 = rotateLeft(step51 + (step53 ^ (step54 | ~step52)) + this.words[10] - 1051523, 15) + step54;
		int step56 = rotateLeft(step52 + (step54 ^ (step55 | ~step53)) + this.words[1] - 2054922799, 21) + step55;
		int step57 = rotateLeft(step53 + (step55 ^ (step56 | ~step54)) + this.words[8] + 1873313359, 6) + step56;
		int step58 = rotateLeft(step54 + (step56 ^ (step57 | ~step55)) + this.words[15] - 30611744, 10) + step57;
		int step59 = rotateLeft(step55 + (step57 ^ (step58 | ~step56)) + this.words[6] - 1560198380, 15) + step58;
		int step60 = rotateLeft(step56 + (step58 ^ (step59 | ~step57)) + this.words[13] + 1309151649, 21) + step59;
		int step61 = rotateLeft(step57 + (step59 ^ (step60 | ~step58)) + this.words[4] - 145523070, 6) + step60;
		int step62 = rotateLeft(step58 + (step60 ^ (step61 | ~step59)) + this.words[11] - 1120210379, 10) + step61;
		int step63 = rotateLeft(step59 + (step61 ^ (step62 | ~step60)) + this.words[2] + 718787259, 15) + step62;
		int step64 = rotateLeft(step60 + (step62 ^ (step63 | ~step61)) + this.words[9] - 343485551, 21) + step63;
		// The last four results rotate through the roles: step61 is the new a, step62 d, step63 c
		// and step64 b.
		this.stateA += step61;
		this.stateB += step64;
		this.stateC += step63;
		this.stateD += step62;
		// Zeroing the buffer leaves any unfilled words of the next block at zero, which
		// writeLength's early compression assumes.
		this.wordCount = 0;

		for (int i = 0; i != this.words.length; ++i) {
			this.words[i] = 0;
		}

	}

}
