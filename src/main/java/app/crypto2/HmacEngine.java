package app.crypto2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based pseudo-random function; Pbkdf2 uses it by default for deriving
 * keys.
 */
public class HmacEngine implements Prf {
	/**
	 * One Mac is shared by all calls. setKey must run before computeMac, and an instance must not
	 * be used from several threads at once.
	 */
	private Mac mac;
	private int macLength;
	private String algorithm;

	/**
	 * Create an instance of HmacEngine for the specified algorithm.
	 * 
	 * @param algorithm
	 *            A MAC algorithm supported by the JVM.
	 */
	public HmacEngine(String algorithm) {
		this.algorithm = algorithm;
		try {
			mac = Mac.getInstance(algorithm);
			macLength = mac.getMacLength();
		} catch (NoSuchAlgorithmException e) {
			// An unsupported algorithm fails at construction as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] computeMac(byte[] data) {
		// doFinal resets the Mac to its keyed state. Pbkdf2 relies on this to chain iterations
		// with one key.
		return mac.doFinal(data);
	}

	@Override
	public int getMacLength() {
		return macLength;
	}

	@Override
	public void setKey(byte[] key) {
		try {
			mac.init(new SecretKeySpec(key, algorithm));
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Completes the data fed through updateMac and resets the Mac.
	 */
	public byte[] finish() {
		return mac.doFinal();
	}

	public void updateMac(byte[] data, int offset, int length) {
		try {
			mac.update(data, offset, length);
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		}
	}
}
