/*
 * SHA-1 compression built on BlockDigest. processBlock packs each 4-byte group big-endian into X.
 * When 16 words are filled, it expands them to 80 and runs the four 20-step rounds into H0 to H4.
 * finish relies on the superclass padding, then writes the 20-byte digest and resets the state.
 */
package unnamed;

/**
 * Implementation of SHA-1.
 */
public final class Sha1Digest extends BlockDigest {
	private int H0, H1, H2, H3, H4; // IV's

	private int[] X = new int[80];
	private int xOff;

	/**
	 * Standard constructor
	 */
	public Sha1Digest() {
		reset();
	}

	public final void processBlock(byte[] input, int inOff) {
		// Each call consumes four input bytes as one big-endian word. For example, bytes 0x61 0x62
		// 0x63 0x80 become 0x61626380.
		X[xOff++] = ((input[inOff] & 0xff) << 24)
				| ((input[inOff + 1] & 0xff) << 16)
				| ((input[inOff + 2] & 0xff) << 8)
				| (input[inOff + 3] & 0xff);
		if (xOff == 16) {
			finalizeDigest();
		}
	}

        private static void writeInt(int val, byte[] data, int offset) {
            data[offset] = (byte) (val >> 24);
            data[offset + 1] = (byte) (val >>> 16);
            data[offset + 2] = (byte) (val >>> 8);
            data[offset + 3] = (byte) val;
        }

	public final void writeLength(long byteCount) {
		// Process the block if there is no room left for the length.
		if (xOff > 14) {
			finalizeDigest();
		}
		// The 64-bit value is split into its high word in X[14] and its low word in X[15].
		X[14] = (int)(byteCount >>> 32);
		X[15] = (int)byteCount;
	}

	public final int finish(byte[] output, int outOff) {
		padAndFinish();

		// The five state words are written big-endian, 4 bytes each, to fill output[outOff ..
		// outOff+19].
		writeInt(H0, output, outOff);
                writeInt(H1, output, outOff + 4);
                writeInt(H2, output, outOff + 8);
                writeInt(H3, output, outOff + 12);
                writeInt(H4, output, outOff + 16);

		reset();

		return 20;
	}

	/**
	 * reset the chaining variables to the IV values.
	 */
	public final void reset() {
		super.reset();

		// These are the standard SHA-1 initial chaining values.
		H0 = 0x67452301;
		H1 = 0xefcdab89;
		H2 = 0x98badcfe;
		H3 = 0x10325476;
		H4 = 0xc3d2e1f0;

		xOff = 0;

		for (int i = 0; i != X.length; i++) {
			X[i] = 0;
		}
	}

	private static int f(int u, int v, int w) {
		return ((u & v) | ((~u) & w));
	}

	private static int h(int u, int v, int w) {
		return (u ^ v ^ w);
	}

	private static int g(int u, int v, int w) {
		return ((u & v) | (u & w) | (v & w));
	}

	private static int rotl(int x, int n) {
		// This is a 32-bit left rotate. Using >>> keeps sign bits from filling the low end.
		return (x << n) | (x >>> (32 - n));
	}

	protected final void finalizeDigest() {
		// This is the message schedule. Words 16 to 79 are the 1-bit rotation of the XOR of words
		// j-3, j-8, j-14 and j-16.
		for (int j = 16; j <= 79; j++) {
			X[j] = rotl((X[j - 3] ^ X[j - 8] ^ X[j - 14] ^ X[j - 16]), 1);
		}

		int A = H0;
		int B = H1;
		int C = H2;
		int D = H3;
		int E = H4;

		for (int j = 0; j <= 19; j++) {
			int t = rotl(A, 5) + f(B, C, D) + E + X[j] + 0x5a827999;
			E = D;
			D = C;
			C = rotl(B, 30);
			B = A;
			A = t;
		}

		for (int j = 20; j <= 39; j++) {
			int t = rotl(A, 5) + h(B, C, D) + E + X[j] + 0x6ed9eba1;
			E = D;
			D = C;
			C = rotl(B, 30);
			B = A;
			A = t;
		}

		for (int j = 40; j <= 59; j++) {
			int t = rotl(A, 5) + g(B, C, D) + E + X[j] + 0x8f1bbcdc;
			E = D;
			D = C;
			C = rotl(B, 30);
			B = A;
			A = t;
		}

		for (int j = 60; j <= 79; j++) {
			int t = rotl(A, 5) + h(B, C, D) + E + X[j] + 0xca62c1d6;
			E = D;
			D = C;
			C = rotl(B, 30);
			B = A;
			A = t;
		}

		// The additions wrap modulo 2^32 through Java int overflow, as SHA-1 requires.
		H0 += A;
		H1 += B;
		H2 += C;
		H3 += D;
		H4 += E;

		xOff = 0;

		for (int i = 0; i != X.length; i++) {
			X[i] = 0;
		}
	}
}
