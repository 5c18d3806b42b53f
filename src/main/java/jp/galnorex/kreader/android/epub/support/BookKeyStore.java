/*
 * Stores and checks per-book key data in two places: an encrypted text file in a per-book
 * directory, and an AES-encrypted value with its IV in SharedPreferences. storeBookKey writes the
 * file, and parseVolumeNumber and verifyKeyFile read it back and check its fields against the book
 * and the current layout mode. encryptAndStore writes the preference pair, decryptAndVerify and
 * verifyWithFallback read it back, and clearPreferenceKeys removes it. Both preference paths
 * derive the same AES key from the license member id loaded from the DRM unit, so that load must
 * succeed for either to work.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import app.license.CryptoUtil;
import app.license.DrmException;
import app.license.DrmUnitUtils;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectFilenameFilter;
import app.dialog.LayoutModes;
import util001.framework.init.AppStrings;

/**
 * Utility for encrypted storage and verification of book keys.
 */
public abstract class BookKeyStore {

    /** Name of the key file. */
    public static final String keyPrefix = "galnorex";

    /**
     * Remove a single key preference entry and its IV entry.
     * @param _keyname the preference key name (typically the book keyword)
     * @param sp target SharedPreferences
     * @return true if the editor commit succeeded
     */
    public static boolean clearPreferenceKeys(String _keyname, SharedPreferences sp) {
        // Both removals go into one editor, so a single commit drops the value and its IV
        // together, matching the pair encryptAndStore writes under the same two names.
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(_keyname);
        editor.remove("iv_" + _keyname);
        // commit writes synchronously and reports whether it succeeded; that result is returned as
        // is.
        return editor.commit();
    }

    /**
     * Writes the encrypted key file for the given book, deleting older ones first.
     * Returns true if successful, false otherwise.
     */
    public static boolean storeBookKey(BookInfoSource _info, String _keyname, Context _c) {
        String DrmSpliterSep = AppStrings.pathSeparator;
        try {

            // A result of -1 means no layout mode is set; any other value is used directly as the
            // last field of the key material.
            int _opt_pageVersion = LayoutModes.getLayoutMode(_c);

            // Fall back to the value stored in the DRM unit when no layout mode is set
            if (-1 == _opt_pageVersion) {
                ReadingState syncState = _info.getSyncState();
                // The sync position selects the DRM unit path; -1 is passed when the book has no
                // sync state.
                int position = -1;
                if (syncState != null) {
                    position = _info.getSyncState().getPosition();
                }
                // The member id is parsed as an integer; a non-numeric id throws
                // NumberFormatException, which none of the catch clauses below names, so it leaves
                // this method.
                _opt_pageVersion = Integer.valueOf(
                        DrmUnitUtils.loadDrmFile(_c, DrmUnitUtils.buildUnitPath(_c, _info, position), _info.getVersion())
                        .getLicense().getMemberId());
            }

            Integer Version;
            // High-speed BookRecords take their version from getMinVersion, and every other source
            // uses getPageNumber. A null result returns false before anything on disk is touched.
            if (_info instanceof BookRecord && ((BookRecord) _info).isHispeedMode()) {
                Version = ((BookRecord) _info).getMinVersion();
            } else {
                Version = _info.getPageNumber();
            }
            if(Version == null) return false;

            // The cover URL is both part of the key material and the last segment of the target
            // directory path, so an empty one returns false.
            if(EpubTextUtils.isNullOrEmpty(_info.getCoverUrl())) return false;

            // Build key material string from multiple fields
            StringBuilder builder = new StringBuilder();
            // Example: cover URL "c", version 5 and layout mode 2 give the material "c_5_2".
            builder.append(_info.getCoverUrl()).append("_").append(Version);
            builder.append("_").append(String.valueOf(_opt_pageVersion));

            // The directory path is the key name, the path separator and the cover URL; the write
            // below uses the same path.
            ReflectFile files = new ReflectFile(_keyname + DrmSpliterSep +_info.getCoverUrl());

            // Entries whose names start with AppStrings.filePrefix are deleted first, so an older
            // key file does not remain beside the new one; when the directory does not exist
            // nothing is deleted.
            if(files.exists()) {
                ReflectFile[] oldfiles = files.listFilesByName(createStartsWithFilter());
                int fileslength = oldfiles.length;
                for (int i = 0; i < fileslength; i++) {
                    FileUtil.deleteRecursively(oldfiles[i]);
                }
            }

            // The material is encrypted by CryptoUtil and then URL-encoded as UTF-8, so the stored
            // text survives the URLDecoder step the readers apply before decrypting.
            return FileUtil.writeTextFile(_keyname + DrmSpliterSep +_info.getCoverUrl(), keyPrefix,
                    URLEncoder.encode(CryptoUtil.encryptStringAlt(builder.toString()), "UTF-8"), true);


        } catch (NoSuchPaddingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (InvalidKeyException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch ( IllegalBlockSizeException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (BadPaddingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (UnsupportedEncodingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (FileNotFoundException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (DrmException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (InvalidAlgorithmParameterException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (IOException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        }
        // Each caught exception is logged only when KReaderLog is enabled, and the method then
        // reports false.
        return false;
    }

    /**
     * Filename filter that accepts files starting with the configured filename start string.
     */
    private static ReflectFilenameFilter createStartsWithFilter() {
        // Tests the same prefix the readers check, so storeBookKey clears the kind of names
        // parseVolumeNumber and verifyKeyFile look at.
        return new ReflectFilenameFilter() {

            @Override
            public boolean accept(ReflectFile dir, String filename) {
                return filename.startsWith(AppStrings.filePrefix);
            }
        };
    }

    /**
     * Reads the key file in the given directory and returns the number stored in it
     * when it matches the book and the current layout mode, or -1 otherwise.
     */
    public static int parseVolumeNumber(BookInfoSource book, ReflectFile _base, Context _c) {
        int notFound = -1;
        int expectedEntryCount = 2;
        // The directory must hold exactly two entries; any other count, including an empty
        // directory, gives -1 without reading any file.
        if (expectedEntryCount != _base.listFiles().length) {
            return notFound;
        }
        try {
            ReflectFile[] entries = _base.listFiles();
            StringBuilder strippedName = null;
            String[] identifierSegments = null;
            // If several names pass the checks, the last one read wins. strippedName is set by
            // any prefixed name, even when it is not the key file.
            for (int counter = 0; counter < entries.length; counter++) {
                ReflectFile entry = entries[counter];
                String entryName = entry.getName();

                if (entryName.startsWith(AppStrings.filePrefix)) {

                    strippedName = new StringBuilder(entry.getName());
                    // Dropping the first character leaves the bare name that is compared with
                    // keyPrefix.
                    strippedName.delete(0, 1);

                    if (keyPrefix.equals(strippedName.toString())) {
                        // The file text is URL-decoded and then decrypted, the reverse of the
                        // order storeBookKey applies when writing.
                        String decrypted = CryptoUtil.decryptStringSafe(URLDecoder.decode(FileUtil.readTextFile(entry), "UTF-8"));
                        identifierSegments = decrypted.split("_");
                    }
                }
            }
            // Splitting on underscore must give exactly four parts; no key file, or material with
            // more or fewer separators, gives -1.
            if (strippedName == null || identifierSegments == null || 4 != identifierSegments.length) {
                return notFound;
            }

            // Expected fields: "book", book version, stored number, layout mode
            String bookReference = identifierSegments[0];
            // Appending an underscore and comparing with "book_" passes only when the first part
            // is exactly "book".
            if (EpubTextUtils.isNullOrEmpty(bookReference) || !"book_".equals(bookReference + "_")) {
                return notFound;
            }
            // The second part must equal the version string returned by the book's getVersion.
            if (EpubTextUtils.isNullOrEmpty(identifierSegments[1]) || !book.getVersion().equals(identifierSegments[1])) {
                return notFound;
            }
            if (EpubTextUtils.isNullOrEmpty(identifierSegments[2])) {
                return notFound;
            }
            // The book must be a BookRecord here, since it is cast without a check; high-speed
            // books compare against getSubLevel and others against getChapterCount.
            Integer expected = ((BookRecord) book).isHispeedMode()
                    ? ((BookRecord) book).getSubLevel() : book.getChapterCount();
            // A non-numeric third part throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it is caught below and ends in -1.
            if (!Integer.valueOf(identifierSegments[2]).equals(expected)) {
                return notFound;
            }
            if (EpubTextUtils.isNullOrEmpty(identifierSegments[3])) {
                return notFound;
            }
            // The fourth part must match the layout mode as it is now, so a key stored under
            // another mode no longer matches.
            if (!identifierSegments[3].equals(String.valueOf(LayoutModes.getLayoutMode(_c)))) {
                return notFound;
            }
            // Example: parts "book", "3", "12", "1", with book version "3", expected count 12 and
            // current layout mode 1, pass every check and return 12.
            return Integer.valueOf(identifierSegments[2]);
        } catch (UnsupportedEncodingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception",  e);
        } catch (IllegalArgumentException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception",  e);
        }

        return notFound;
    }

    /**
     * Returns true when the key file in the given directory matches the book
     * and the current layout mode.
     */
    public static boolean verifyKeyFile(BookInfoSource book, ReflectFile _base, Context _c) {
        // Applies the same checks as parseVolumeNumber in the same order, and differs only in
        // returning a boolean instead of the stored number.
        int expectedEntryCount = 2;
        if (expectedEntryCount != _base.listFiles().length) {
            return false;
        }
        try {
            ReflectFile[] entries = _base.listFiles();
            StringBuilder strippedName = null;
            String[] identifierSegments = null;
            for (int counter = 0; counter < entries.length; counter++) {
                ReflectFile entry = entries[counter];
                String entryName = entry.getName();

                if (entryName.startsWith(AppStrings.filePrefix)) {

                    strippedName = new StringBuilder(entry.getName());
                    strippedName.delete(0, 1);

                    if (keyPrefix.equals(strippedName.toString())) {
                        String decrypted = CryptoUtil.decryptStringSafe(URLDecoder.decode(FileUtil.readTextFile(entry), "UTF-8"));
                        identifierSegments = decrypted.split("_");
                    }
                }
            }
            if (strippedName == null || identifierSegments == null || 4 != identifierSegments.length) {
                return false;
            }

            // Expected fields: "book", book version, stored number, layout mode
            String bookReference = identifierSegments[0];
            if (EpubTextUtils.isNullOrEmpty(bookReference) || !"book_".equals(bookReference + "_")) {
                return false;
            }
            if (EpubTextUtils.isNullOrEmpty(identifierSegments[1]) || !book.getVersion().equals(identifierSegments[1])) {
                return false;
            }
            if (EpubTextUtils.isNullOrEmpty(identifierSegments[2])) {
                return false;
            }
            Integer expected = ((BookRecord) book).isHispeedMode()
                    ? ((BookRecord) book).getSubLevel() : book.getChapterCount();
            if (!Integer.valueOf(identifierSegments[2]).equals(expected)) {
                return false;
            }
            if (EpubTextUtils.isNullOrEmpty(identifierSegments[3])) {
                return false;
            }
            // The last check is the result itself: true only when the stored layout mode equals
            // the current one.
            return identifierSegments[3].equals(String.valueOf(LayoutModes.getLayoutMode(_c)));
        } catch (UnsupportedEncodingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception",  e);
        } catch (IllegalArgumentException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception",  e);
        }

        return false;
    }

    /**
     * Decrypts the value stored under the book keyword with the IV stored beside it and reports
     * whether the plaintext equals value. Each listed exception, such as a wrong key or damaged
     * ciphertext raising BadPaddingException, is logged and gives false.
     */
    private static boolean decryptAndVerify(String value, Context _c, BookInfoSource _info, SharedPreferences _sp) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            String memberId = DrmUnitUtils.loadDrmFile(_c, DrmUnitUtils.buildUnitPath(_c, _info, _info.getSyncState() != null ? _info.getSyncState().getPosition() : -1),
                    _info.getVersion()).getLicense().getMemberId();
            // The key seed, the license's member id, becomes a name-based UUID, and its 36-character text form is cut to the
            // first 32 bytes, giving a 256-bit AES key. encryptAndStore derives the key the same
            // way, so the two must change together.
            byte[] key = UUID.nameUUIDFromBytes(memberId.getBytes()).toString().getBytes();
            byte[] aesKey = new byte[32];

            for (int i = 0; i < 32; i++) {
                aesKey[i] = key[i];
            }

            Key keySpec = new SecretKeySpec(aesKey, "AES");

            // The IV comes from the entry encryptAndStore wrote under the "iv_" name; CBC
            // decryption needs the same IV that encryption produced.
            String ivString = _sp.getString("iv_" + _info.getKeyword(), "");
            byte[] ivBytes = android.util.Base64.decode(ivString, Base64.DEFAULT);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            String base64String = _sp.getString(_info.getKeyword(), "");

            byte[] base64Bytes = android.util.Base64.decode(base64String, Base64.DEFAULT);
            byte[] decryptedBytes = cipher.doFinal(base64Bytes);
            // The bytes become a String with the platform default charset, the same one getBytes
            // uses in encryptAndStore.
            if (value.equals(new String(decryptedBytes))) {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (NoSuchPaddingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (InvalidKeyException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (InvalidAlgorithmParameterException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (IllegalBlockSizeException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (BadPaddingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (FileNotFoundException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (DrmException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        }

        return false;
    }

    /**
     * Verifies the stored value against the primary one and, if that matches,
     * re-stores it as the secondary value; otherwise verifies against the secondary value.
     */
    public static boolean verifyWithFallback(String primary, String secondary, Context context,
                                             BookInfoSource book, SharedPreferences prefs) {
        // When the primary value does not match, the result is only the check against the
        // secondary value, and nothing is written.
        if (!decryptAndVerify(primary, context, book, prefs)) {
            return decryptAndVerify(secondary, context, book, prefs);
        }
        // A primary match rewrites the stored value as the secondary one and then reads it back to
        // confirm it; a failed commit gives false.
        if (encryptAndStore(secondary, book, context, prefs)) {
            return decryptAndVerify(secondary, context, book, prefs);
        }
        return false;
    }

    /**
     * Encrypt the given value using the DRM context data and store in SharedPreferences as base64.
     * Returns true when the preference was successfully committed.
     */
    public static boolean encryptAndStore(String value, BookInfoSource book, Context context, SharedPreferences prefs) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            String memberId = DrmUnitUtils.loadDrmFile(context,
                    DrmUnitUtils.buildUnitPath(context, book, book.getSyncState() != null ? book.getSyncState().getPosition() : -1),
                    book.getVersion()).getLicense().getMemberId();
            // The key is built the same way as in decryptAndVerify, so a value stored here can
            // only be read back while the license has the same member id.
            byte[] key = UUID.nameUUIDFromBytes(memberId.getBytes()).toString().getBytes();
            byte[] aesKey = new byte[32];

            for (int i = 0; i < 32; i++) {
                aesKey[i] = key[i];
            }

            Key keySpec = new SecretKeySpec(aesKey, "AES");

            // No IV is passed, so the cipher generates one for CBC; it is read back with getIV and
            // stored, so each call stores a fresh ciphertext and IV pair.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encryptedValue = cipher.doFinal(value.getBytes());

            SharedPreferences.Editor editor = prefs.edit();

            // The Base64 ciphertext is stored under the book keyword and the IV under the same
            // keyword with the "iv_" prefix, the two names clearPreferenceKeys removes.
            editor.putString(book.getKeyword(), new String(new String(android.util.Base64.encode(encryptedValue, Base64.DEFAULT), "UTF-8")));
            editor.putString("iv_" + book.getKeyword(), new String(android.util.Base64.encode(cipher.getIV(), Base64.DEFAULT), "UTF-8"));
            // One commit covers both entries, and its result is returned.
            return editor.commit();
        } catch (NoSuchAlgorithmException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (NoSuchPaddingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (InvalidKeyException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (IllegalBlockSizeException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (BadPaddingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (UnsupportedEncodingException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (FileNotFoundException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        } catch (DrmException e) {
            if (KReaderLog.enabled) KReaderLog.error("Exception", e);
        }
        return false;
    }
}
