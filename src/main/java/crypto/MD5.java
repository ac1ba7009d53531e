/*
 * Computes an MD5 digest incrementally. Input goes through updateState, which buffers bytes in an
 * MdContext until a full 64-byte block is available and then runs transform, which mixes the block
 * into four state words through sixty-four round steps. finish pads a copy of the context and
 * appends the bit length, so the live context can keep accepting input; the finished copy is
 * cached in digest until the next update. toHex and hexDigest render the 16-byte result as
 * lowercase hex.
 */
package crypto;

/**
 * MD5 message digest.
 */
public class MD5 {
	/**
	 * Running hash state for all input given so far; replaced by reset.
	 */
	MdContext context;
	// context of the finished digest, cached until the next update
	MdContext digest;
	/**
	 * Starts a fresh context and drops any cached digest.
	 */
	public synchronized void reset() {
		context = new MdContext();
		digest = null;
	}
	/**
	 * Padding source for finish: a single 1 bit followed by zeros. finish reads at most 64 bytes
	 * of it, since padLen ranges from 1 to 64.
	 */
	static byte[] PADDING =
		new byte[]
			{ -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public MD5() {
		reset();
	}
	public MD5(Object o) {
		this();
		// Hashes the string form of the object as the initial input.
		updateString(o.toString());
	}
	/**
	 * Rotates the 32 bits of x left by n; every shift used here lies between 4 and 23.
	 */
	private int rotateLeft(int x, int n) {
		return (x << n) | (x >>> (32 - n));
	}
	private int unsignedAdd(int x, int y) {
		// Adds two words modulo 2^32 by masking both to unsigned longs and truncating the sum.
		return (int) ((x & 0xffffffffL) + (y & 0xffffffffL) & 0xffffffffL);
	}
	private int addThree(int x, int y, int z) {
		return unsignedAdd(unsignedAdd(x, y), z);
	}
	private int addFour(int x, int y, int z, int u) {
		return unsignedAdd(addThree(x, y, z), u);
	}
	private int ffRound(int a, int b, int c, int d, int x, int s, int ac) {
		// Each round step computes a + f(b,c,d) + x + ac, rotates the sum by s and adds b; the
		// four step kinds differ only in the bit function f.
		return unsignedAdd(rotateLeft(addFour(a, (b & c) | (~b & d), x, ac), s), b);
	}
	private int ggRound(int a, int b, int c, int d, int x, int s, int ac) {
		return unsignedAdd(rotateLeft(addFour(a, (b & d) | (c & ~d), x, ac), s), b);
	}
	private int hhRound(int a, int b, int c, int d, int x, int s, int ac) {
		return unsignedAdd(rotateLeft(addFour(a, b ^ c ^ d, x, ac), s), b);
	}
	private int iiRound(int a, int b, int c, int d, int x, int s, int ac) {
		return unsignedAdd(rotateLeft(addFour(a, c ^ (b | ~d), x, ac), s), b);
	}
	// reads little-endian 32-bit words
	private int[] toIntArray(byte[] args, int len, int offset) {
		// For a 64-byte block this fills all 16 words, four bytes per word.
		int[] returnv = new int[16];
		for (int i = 0, insert = 0; i < len; i += 4, insert++) {
			returnv[insert] =
				(args[i + offset] & 0xff)
					| ((args[i + 1 + offset] & 0xff) << 8)
					| ((args[i + 2 + offset] & 0xff) << 16)
					| ((args[i + 3 + offset] & 0xff) << 24);
		}
		return returnv;
	}
	// processes one 64-byte block
	private void transform(MdContext context, byte[] buffer, int offset) {
		int a = context.state[0];
		int b = context.state[1];
		int c = context.state[2];
		int d = context.state[3];
		int[] x = toIntArray(buffer, 64, offset);

		// Four passes of sixteen steps each; every pass visits all 16 words in its own order and
		// cycles through its own four rotate amounts.
		a = ffRound(a, b, c, d, x[0], S11, 0xd76aa478); 
		d = ffRound(d, a, b, c, x[1], S12, 0xe8c7b756); 
		c = ffRound(c, d, a, b, x[2], S13, 0x242070db); 
		b = ffRound(b, c, d, a, x[3], S14, 0xc1bdceee); 
		a = ffRound(a, b, c, d, x[4], S11, 0xf57c0faf); 
		d = ffRound(d, a, b, c, x[5], S12, 0x4787c62a); 
		c = ffRound(c, d, a, b, x[6], S13, 0xa8304613); 
		b = ffRound(b, c, d, a, x[7], S14, 0xfd469501); 
		a = ffRound(a, b, c, d, x[8], S11, 0x698098d8); 
		d = ffRound(d, a, b, c, x[9], S12, 0x8b44f7af); 
		c = ffRound(c, d, a, b, x[10], S13, 0xffff5bb1); 
		b = ffRound(b, c, d, a, x[11], S14, 0x895cd7be);
		a = ffRound(a, b, c, d, x[12], S11, 0x6b901122); 
		d = ffRound(d, a, b, c, x[13], S12, 0xfd987193); 
		c = ffRound(c, d, a, b, x[14], S13, 0xa679438e); 
		b = ffRound(b, c, d, a, x[15], S14, 0x49b40821);

		a = ggRound(a, b, c, d, x[1], S21, 0xf61e2562); 
		d = ggRound(d, a, b, c, x[6], S22, 0xc040b340); 
		c = ggRound(c, d, a, b, x[11], S23, 0x265e5a51); 
		b = ggRound(b, c, d, a, x[0], S24, 0xe9b6c7aa); 
		a = ggRound(a, b, c, d, x[5], S21, 0xd62f105d); 
		d = ggRound(d, a, b, c, x[10], S22, 0x2441453); 
		c = ggRound(c, d, a, b, x[15], S23, 0xd8a1e681); 
		b = ggRound(b, c, d, a, x[4], S24, 0xe7d3fbc8); 
		a = ggRound(a, b, c, d, x[9], S21, 0x21e1cde6); 
		d = ggRound(d, a, b, c, x[14], S22, 0xc33707d6); 
		c = ggRound(c, d, a, b, x[3], S23, 0xf4d50d87); 
		b = ggRound(b, c, d, a, x[8], S24, 0x455a14ed); 
		a = ggRound(a, b, c, d, x[13], S21, 0xa9e3e905); 
		d = ggRound(d, a, b, c, x[2], S22, 0xfcefa3f8); 
		c = ggRound(c, d, a, b, x[7], S23, 0x676f02d9); 
		b = ggRound(b, c, d, a, x[12], S24, 0x8d2a4c8a);

		a = hhRound(a, b, c, d, x[5], S31, 0xfffa3942); 
		d = hhRound(d, a, b, c, x[8], S32, 0x8771f681); 
		c = hhRound(c, d, a, b, x[11], S33, 0x6d9d6122); 
		b = hhRound(b, c, d, a, x[14], S34, 0xfde5380c); 
		a = hhRound(a, b, c, d, x[1], S31, 0xa4beea44);
		d = hhRound(d, a, b, c, x[4], S32, 0x4bdecfa9);
		c = hhRound(c, d, a, b, x[7], S33, 0xf6bb4b60);
		b = hhRound(b, c, d, a, x[10], S34, 0xbebfbc70);
		a = hhRound(a, b, c, d, x[13], S31, 0x289b7ec6);
		d = hhRound(d, a, b, c, x[0], S32, 0xeaa127fa);
		c = hhRound(c, d, a, b, x[3], S33, 0xd4ef3085);
		b = hhRound(b, c, d, a, x[6], S34, 0x4881d05);
		a = hhRound(a, b, c, d, x[9], S31, 0xd9d4d039);
		d = hhRound(d, a, b, c, x[12], S32, 0xe6db99e5);
		c = hhRound(c, d, a, b, x[15], S33, 0x1fa27cf8);
		b = hhRound(b, c, d, a, x[2], S34, 0xc4ac5665);

		a = iiRound(a, b, c, d, x[0], S41, 0xf4292244);
		d = iiRound(d, a, b, c, x[7], S42, 0x432aff97);
		c = iiRound(c, d, a, b, x[14], S43, 0xab9423a7);
		b = iiRound(b, c, d, a, x[5], S44, 0xfc93a039);
		a = iiRound(a, b, c, d, x[12], S41, 0x655b59c3);
		d = iiRound(d, a, b, c, x[3], S42, 0x8f0ccc92);
		c = iiRound(c, d, a, b, x[10], S43, 0xffeff47d);
		b = iiRound(b, c, d, a, x[1], S44, 0x85845dd1);
		a = iiRound(a, b, c, d, x[8], S41, 0x6fa87e4f);
		d = iiRound(d, a, b, c, x[15], S42, 0xfe2ce6e0);
		c = iiRound(c, d, a, b, x[6], S43, 0xa3014314);
		b = iiRound(b, c, d, a, x[13], S44, 0x4e0811a1);
		a = iiRound(a, b, c, d, x[4], S41, 0xf7537e82);
		d = iiRound(d, a, b, c, x[11], S42, 0xbd3af235);
		c = iiRound(c, d, a, b, x[2], S43, 0x2ad7d2bb);
		b = iiRound(b, c, d, a, x[9], S44, 0xeb86d391);

		// Adds the mixed words back onto the starting state; int overflow gives the required wrap
		// modulo 2^32.
		context.state[0] += a;
		context.state[1] += b;
		context.state[2] += c;
		context.state[3] += d;
	}
	/**
	 * Rotate amounts, four per pass, named by pass and position within the cycle.
	 */
	private static final int S11 = 7;
	private static final int S12 = 12;
	private static final int S13 = 17;
	private static final int S14 = 22;
	private static final int S21 = 5;
	private static final int S22 = 9;
	private static final int S23 = 14;
	private static final int S24 = 20;
	private static final int S31 = 4;
	private static final int S32 = 11;
	private static final int S33 = 16;
	private static final int S34 = 23;
	private static final int S41 = 6;
	private static final int S42 = 10;
	private static final int S43 = 15;
	private static final int S44 = 21;
	public void updateState(MdContext context, byte[] inputv, int offset, int inputLen) {
		int i, index, partLen;
		// Any new input invalidates the cached digest.
		digest = null;
		// Clamps the length so reading stops at the end of the array.
		if (inputLen - offset > inputv.length) {
			inputLen = inputv.length - offset;
		}
		// Bytes already waiting in the buffer: the byte count (bit count / 8) modulo 64.
		index = ((context.count[0] >>> 3) & 0x3f);
		// the bit count is unsigned: flipping the sign bit makes the signed comparison an unsigned one
		if ((((context.count[0] += (inputLen << 3)) ^ 0x80000000) < ((inputLen << 3) ^ 0x80000000))) {
			context.count[1]++;
		}
		// inputLen << 3 loses its top three bits in 32 bits, so they go into the high word of the
		// bit count.
		context.count[1] += (inputLen >>> 29);
		partLen = 64 - index;
		// With 10 bytes buffered and 100 new, partLen is 54: those 54 fill the buffer for one
		// transform, no further full block fits, and the last 46 bytes are copied to buffer[0..45]
		// below.
		if (inputLen >= partLen) {
			for (i = 0; i < partLen; i++) {
				context.buffer[i + index] = inputv[i + offset];
			}
			transform(context, context.buffer, 0);
			for (i = partLen; i + 63 < inputLen; i += 64) {
				transform(context, inputv, i);
			}
			index = 0;
		} else {
			// Too little input to complete a block, so everything is appended after the buffered
			// bytes.
			i = 0;
		}
		if (i < inputLen) {
			int insertion = i;
			while (i < inputLen) {
				context.buffer[index + i - insertion] = inputv[i + offset];
				i++;
			}
		}
	}
	public void update(byte[] inputv, int len) {
		updateState(context, inputv, 0, len);
	}
	public void updateString(String input) {
		// getBytes with no argument encodes with the platform's default charset, so the digest of
		// non-ASCII text depends on that setting.
		byte[] bytes = input.getBytes();
		update(bytes, bytes.length);
	}
	// writes little-endian 32-bit words
	private byte[] wordsToBytes(int[] input, int length) {
		byte[] returnv = new byte[length];
		// length must be a multiple of four; each word is written low byte first.
		for (int i = 0, count = 0; i < length; i = i + 4, count++) {
			returnv[i] = (byte) (input[count] & 0xff);
			returnv[i + 1] = (byte) ((input[count] >>> 8) & 0xff);
			returnv[i + 2] = (byte) ((input[count] >>> 16) & 0xff);
			returnv[i + 3] = (byte) ((input[count] >>> 24) & 0xff);
		}
		return returnv;
	}
	public synchronized byte[] finish() {
		if (digest == null) {
			// Works on a copy so padding never touches the live context and more input can follow.
			MdContext tempCon = new MdContext(context);
			// Captures the bit length before padding changes count; count[0] then count[1] gives 8
			// little-endian bytes.
			byte[] res = wordsToBytes(tempCon.count, 8);
			int index = (int) ((tempCon.count[0] >>> 3) & 0x3f);
			// Pads to 56 bytes past a block boundary so the 8 length bytes end it exactly. After 3
			// bytes, index is 3 and padLen is 53: 3 + 53 + 8 = 64. At index 60, padLen is 60 and
			// the total reaches 128.
			int padLen = (index < 56) ? (56 - index) : (120 - index);
			updateState(tempCon, PADDING, 0, padLen);
			updateState(tempCon, res, 0, 8); 
			// Set only after both updateState calls, because updateState clears digest.
			digest = tempCon;
		}
		// Returns a new array each call, built from the cached state.
		return wordsToBytes(digest.state, 16);
	}
	public static String toHex(byte[] input) {
		StringBuffer returnv = new StringBuffer(input.length * 2);
		for (int i = 0; i < input.length; i++) {
			// Keeps two digits per byte, so 0x0a becomes "0a" rather than "a".
			if ((input[i] & 0xff) < 0x10)
				returnv.append("0");
			returnv.append(Long.toString((input[i] & 0xff), 16));
		}
		return returnv.toString();
	}
	public String hexDigest() {
		// Yields 32 lowercase hex characters.
		return toHex(finish());
	}
	/**
	 * Holds one hash in progress: the four state words, a 64-bit count of bits hashed split into
	 * low word count[0] and high word count[1], and up to 63 bytes awaiting a full block.
	 */
	class MdContext {
		int[] state;
		int[] count;
		byte[] buffer = new byte[64];
		public MdContext() {
			count = new int[2];
			state = new int[4];
			state[0] = 0x67452301;
			state[1] = 0xefcdab89;
			state[2] = 0x98badcfe;
			state[3] = 0x10325476;
			count[0] = count[1] = 0;
		}
		/**
		 * Copies each array element by element so the copy and the base can change independently.
		 */
		public MdContext(MdContext base) {
			this();
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = base.buffer[i];
			for (int i = 0; i < state.length; i++)
				state[i] = base.state[i];
			for (int i = 0; i < count.length; i++)
				count[i] = base.count[i];
		}
	}
}
