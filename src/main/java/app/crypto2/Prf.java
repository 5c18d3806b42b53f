package app.crypto2;

/**
 * The pseudorandom function that PBKDF2 iterates: a MAC keyed with the password.
 */
public interface Prf {

	void setKey(byte[] key);

	byte[] computeMac(byte[] data);

	int getMacLength();
}
