/*
 * Checks PBKDF2 with HmacSHA1 against known password, salt and iteration vectors. Each derived key
 * is compared as lowercase hex.
 */
package app.crypto2;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Pbkdf2Test {

    private static String derive(String password, String salt, int iterations, int keyLength) {
        Pbkdf2Params params = new Pbkdf2Params("HmacSHA1", salt.getBytes(StandardCharsets.UTF_8), iterations);
        byte[] key = new Pbkdf2(params).derivePassword(password.toCharArray(), keyLength);
        // Pads the hex to two digits per byte so leading zero bytes are kept. For example, a
        // 20-byte key gives the format "%040x".
        return String.format("%0" + key.length * 2 + "x", new BigInteger(1, key));
    }

    @Test
    public void derivesTheRfc6070Keys() {
        assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", derive("password", "salt", 1, 20));
        assertEquals("4b26e5f19ecd8cad1b1bff6b7839d8b12183b633", derive("password", "salt", 4096, 20));
        // Two blocks, the second one cut: 25 bytes.
        assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
                derive("passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 25));
    }

    @Test
    public void aKeyLengthOfZeroGivesOneBlock() {
        // A requested length of 0 still yields one whole HMAC-SHA1 block of 20 bytes, which is 40
        // hex digits.
        assertEquals(40, derive("password", "salt", 1, 0).length());
    }
}
