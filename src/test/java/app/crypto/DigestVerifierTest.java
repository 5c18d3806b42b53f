package app.crypto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.Test;

/** The digest that heads a downloaded content, read from a stream that hands it over in pieces. */
public class DigestVerifierTest {

    @Test
    public void readsTheWholeDigestFromAStreamThatGivesItInPieces() throws Exception {
        InputStream input = new ByteArrayInputStream(new byte[32]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 8));
            }
        };
        assertEquals(16, new DigestVerifier.Md5Verifier().readExpectedDigest(input));
    }
}
