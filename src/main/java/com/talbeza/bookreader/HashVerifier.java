/*
 * Keeps a fixed table that maps a key to an expected SHA-256 digest, plus a table of keys that
 * have passed. verify hashes the UTF-8 bytes of a value, compares the result with the entry for
 * the key, and on a match records the key as passed. isVerified reads that record. Both maps are
 * static and shared by every caller.
 */
package com.talbeza.bookreader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class HashVerifier {
    private static final Map expectedHashes = new HashMap();
    private static final Map verifiedKeys = new HashMap();

    static {
        expectedHashes.put("TEXT_SCALE",
                new byte[]{-45,-55,-9,100,-31,52,-109,-119,18,-68,-77,-128,-117,111,41,96,41,-16,68,-109,67,50,-72,-33,-9,26,-110,120,49,-110,85,-76});
    }

    private static byte[] sha256(String message) {
        byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return sha256.digest(messageBytes);
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires SHA-256 support, so this branch is treated as impossible.
            throw new AssertionError(e);
        }
    }

    /** keyがまだ検証されていなければtrueを、検証済みならfalseを返す。 */
    static boolean isVerified(String key) {
        Object verification = verifiedKeys.get(key);
        // The identity check with Boolean.TRUE works because verify stores only that object; an
        // absent key gives true.
        return verification != Boolean.TRUE;
    }

    /** valueのSHA-256がkeyの期待値と一致すれば、keyを検証済みにしてtrueを返す。 */
    public static boolean verify(String key, String value) {
        byte[] expectedHash = (byte[])expectedHashes.get(key);
        // A key with no expected digest returns false without hashing.
        if (expectedHash != null) {
            byte[] actualHash = sha256(value);
            boolean verified = Arrays.equals(expectedHash, actualHash);
            if(verified) verifiedKeys.put(key, Boolean.TRUE);
            return verified;
        } else {
            return false;
        }
    }
}
