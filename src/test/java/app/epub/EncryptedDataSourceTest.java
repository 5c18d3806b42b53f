/*
 * Builds a method-1 encrypted page by hand and checks that EncryptedDataSource reads it back. The
 * page is AES-CBC encrypted in the OpenSSL salted layout, that layout is XORed with a repeating
 * key, and a leading byte of 1 is put in front.
 */
package app.epub;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedDataSourceTest {

    /** A method-1 file shorter than the tag size is decrypted whole: its leading byte, then the salted data XORed with the key. */
    @Test
    public void aFileShorterThanTheTagSizeIsDecrypted() throws Exception {
        util001.framework.init.TestTokens.give();
        String password = "book-1";
        byte[] salt = new byte[8];
        byte[] keyIv = new byte[48];
        byte[] digest = new byte[0];
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        // Each round hashes the previous digest, the password and the salt; SHA-1 gives 20 bytes,
        // so the rounds at n = 0, 20 and 40 copy 20, 20 and 8 bytes to fill 48: the first 32 are
        // the AES key and the last 16 the IV.
        for (int n = 0; n < keyIv.length; n += digest.length) {
            sha1.update(digest);
            sha1.update(password.getBytes());
            sha1.update(salt);
            digest = sha1.digest();
            System.arraycopy(digest, 0, keyIv, n, Math.min(digest.length, keyIv.length - n));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
        ByteArrayOutputStream salted = new ByteArrayOutputStream();
        salted.write("Salted__".getBytes());
        salted.write(salt);
        salted.write(cipher.doFinal("<html>a short page</html>".getBytes()));
        byte[] key = "xor-key".getBytes();
        // The 25-byte page pads to 32 bytes of ciphertext, so salted holds 8 + 8 + 32 = 48 bytes
        // and content 49; salted byte i is XORed with key[i % 7].
        byte[] content = new byte[salted.size() + 1];
        content[0] = 1;
        for (int i = 0; i < salted.size(); i++) {
            content[i + 1] = (byte) (salted.toByteArray()[i] ^ key[i % key.length]);
        }
        File file = File.createTempFile("page", ".xhtml");
        Files.write(file.toPath(), content);

        EncryptedDataSource source = new EncryptedDataSource(file.getPath(), password, key, 1);
        source.decryptToSize(EncryptedDataSource.TAG_START);
        assertEquals("<html>a short page</html>", new String(source.openStream().readAllBytes()));
    }
}
