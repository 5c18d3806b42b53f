package app.crypto2;

import archive.CharEncoder;

/**
 * Password-based key derivation (PBKDF2, PKCS #5).
 */
public class Pbkdf2 {

	private Pbkdf2Params params;

	private Prf prf;

	/**
	 * Create with the specified parameters. An HmacEngine for the parameters'
	 * algorithm is created when the key is derived.
	 * 
	 * @param params
	 */
	public Pbkdf2(Pbkdf2Params params) {
		this(params, null);
	}

	public Pbkdf2(Pbkdf2Params params, Prf prf) {
		this.params = params;
		this.prf = prf;
	}

	/**
	 * Derives a key of keyLength bytes with PBKDF2 from the already keyed prf.
	 * 
	 * @param prf
	 *            a pseudo-random function
	 * @param saltLong
	 *            the salt bytes; null is taken as an empty salt.
	 * @param iterations
	 *            the iteration count, that is the number of times prf is
	 *            invoked per block.
	 * @param keyLength
	 *            the intended keyLength in bytes.
	 */
	private byte[] deriveKey(Prf prf, byte[] saltLong, int iterations, int keyLength) {

		byte[] salt;
		if (saltLong != null) {
			salt = saltLong;
		} else {
			salt = new byte[0];
		}

		int hLen = prf.getMacLength();
		int l = blockCount(keyLength, hLen);

		// r is the number of bytes used from the last block. With keyLength 40 and hLen 32, l is
		// 2, r is 8, and T is 64 bytes cut to 40.
		int r = keyLength - (l - 1) * hLen;

		byte T[] = new byte[l * hLen];

		for (int i = 1, offset = 0; i <= l; i++, offset += hLen) {
			computeBlock(T, offset, prf, salt, iterations, i);
		}

		// When keyLength is an exact multiple of hLen, r equals hLen and T is returned whole.
		if (r < hLen) {
			// Incomplete last block
			byte DK[] = new byte[keyLength];
			System.arraycopy(T, 0, DK, 0, keyLength);

			return DK;
		}

		return T;
	}

	/*
	 * The function F is defined as the exclusive-or sum of the first c
	 * iterates of the underlying pseudorandom function PRF applied to the
	 * password P and the concatenation of the salt S and the block index i:
	 * 
	 * F (P, S, c, i) = U_1 \xor U_2 \xor ... \xor U_c
	 * 
	 * where
	 * 
	 * U_1 = \PRF (P, S <+> INT (i)) , U_2 = \PRF (P, U_1) , ...
	 * 
	 * U_c = \PRF (P, U_,{c-1}) .
	 */
	private void computeBlock(byte[] dest, int offset, Prf prf, byte[] salt, int iterationCount, int i) {
		int macLength = prf.getMacLength();
		// U_c starts at zero, so after the first XOR it equals U_1.
		byte[] U_c = new byte[macLength];
		// The salt is followed by a 4-byte big-endian block index. Block 1 appends 00 00 00 01.
		byte[] temp1 = new byte[salt.length + 4];

		System.arraycopy(salt, 0, temp1, 0, salt.length);
		writeBigEndianInt(temp1, salt.length, i);

		// An iteration count of 0 or less leaves the block all zeros.
		if (iterationCount > 0) {
			// Compute first iteration
			byte[] U_1 = prf.computeMac(temp1);
			xorInto(U_c, U_1);

			// Compute subsequent iterations
			// U_2 = PRF(P, U_1) , U_3 = PRF(P, U_2) , and so forth
			for (int j = 1; j < iterationCount; j++) {
				// Each step MACs the previous output under the same password key.
				U_1 = prf.computeMac(U_1);
				xorInto(U_c, U_1);
			}
		}

		// Store result
		System.arraycopy(U_c, 0, dest, offset, macLength);
	}

	/**
	 * An external prf is rekeyed with the password on every derivation.
	 */
	private void initPrf(byte[] passwordBytes) {
		if (prf != null) {
			// Using external Prf
			prf.setKey(passwordBytes);
		} else {
			// No Prf provided - create new instance
			prf = new HmacEngine(params.getAlgorithm());
			prf.setKey(passwordBytes);
		}
	}

	/**
	 * Ceiling division: 40 and 32 give 2, and 64 and 32 also give 2.
	 */
	private int blockCount(int keyLength, int hLen) {
		int remainder = keyLength % hLen;
		/*
		 * l = CEIL (keyLength / hLen) ,
		 */
		int l = (remainder > 0 ? 1 : 0) + (keyLength / hLen);

		return l;
	}

	private void xorInto(byte[] result, byte[] with) {
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (result[i] ^ with[i]);
		}
	}

	protected void writeBigEndianInt(byte[] buf, int offset, int value) {
		// bigEndianness
		buf[offset] = (byte) (value / 16777216);
		buf[offset + 1] = (byte) (value / 65536);
		buf[offset + 2] = (byte) (value / 256);
		buf[offset + 3] = (byte) value;

	}

	/**
	 * Derive key.
	 * 
	 * @param password
	 * @param keyLength
	 *            key length in bytes, or 0 for the MAC length
	 * @return the derived key
	 */
	public byte[] derivePassword(char password[], int keyLength) {
		// This throws NullPointerException on a null password before anything is encoded.
		password.getClass();

		byte[] passwordBytes = CharEncoder.encode(password);

		initPrf(passwordBytes);

		// A keyLength of 0 yields exactly one MAC-length block.
		if (keyLength == 0) {
			keyLength = prf.getMacLength();
		}
		return deriveKey(prf, params.getSalt(), params.getIterations(), keyLength);
	}
}
