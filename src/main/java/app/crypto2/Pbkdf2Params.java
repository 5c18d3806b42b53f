package app.crypto2;

/**
 * What a PBKDF2 derivation takes besides the password: the MAC algorithm (a javax.crypto.Mac
 * name such as "HmacSHA1"), the salt and the iteration count.
 */
public class Pbkdf2Params {
	private final String algorithm;
	private final byte[] salt;
	private final int iterations;

	public Pbkdf2Params(String algorithm, byte[] salt, int iterations) {
		this.algorithm = algorithm;
		this.salt = salt;
		this.iterations = iterations;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public byte[] getSalt() {
		return salt;
	}

	public int getIterations() {
		return iterations;
	}
}
