/*
 * Turns a stored DRM unit file into an EpubContent and manages the unit files kept under the app's
 * private files directory. Loading goes from loadDrmFile or openDrmUnit to loadDrmUnit.
 * readEncryptedBytes reads the whole stream, decryptArchive opens the outer zip with the device
 * private key, and verifyPayload checks the server signature on the inner payload. readZipEntries
 * then keeps only whitelisted entries, and createDrmUnit decrypts the license pieces in an order
 * chosen by the license unit generation. The path helpers build unit_ names, with versioned units
 * inside a unit_<versionId> subdirectory, and several methods delete matching unit files and
 * return a count.
 */
package app.license;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import app.db.ZooDao;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectFileFilter;
import app.exceptions.StorageException;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.ErrorCode;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

/**
 * Every member is static and the only shared state is constant names, so no call order is needed
 * except the load chain that starts at loadDrmUnit.
 */
public abstract class DrmUnitUtils {

    /**
     * Prefix of every unit file name and of every versioned unit directory; the path builders add
     * it, the list filters match on it, and collectUnitNames strips it to get a uuid back.
     */
    public static final String unitPrefix = "unit_";

    /**
     * These private names are logical slots, not zip entry names: buildKeyMap maps each slot to
     * the real entry name for one generation, and createDrmUnit looks entries up only through that
     * map.
     */
    private static final String encryptedSharedKeyPrimaryName = "encryptedSharedKeyPrimary";
    private static final String encryptedSharedKeySecondaryName = "encryptedSharedKeySecondary";
    private static final String encryptedSharedKeyTertiaryName = "encryptedSharedKeyTertiary";
    private static final String undecodedReaderKeyName = "undecodedReaderDeobfuscationKey";
    private static final String undecodedEngineKeyName = "undecodedEngineDeobfuscationKey";
    private static final String opfFilePathName = "OPFFilePath";
    private static final String opfFileEntryName = "OPFFileName";
    private static final String coverImagePathName = "coverImagePath";
    private static final String coverImageEntryName = "coverImageName";
    private static final String epubHeaderName = "epubHeader";
    private static final String epubHeaderPassphrasePrimaryName = "epubHeaderPassphrasePrimary";
    private static final String epubHeaderPassphraseSecondaryName = "epubHeaderPassphraseSecondary";
    private static final String epubHeaderPassphraseTertiaryName = "epubHeaderPassphraseTertiary";
    private static final String epubHeaderPassphraseFourthName = "epubHeaderPassphraseFourth";
    private static final String undecodedContentsKeyName = "undecodedContentsDeobfuscationKey";
    private static final String encryptedSharedKeyFourthName = "encryptedSharedKeyFourth";

    /**
     * Builds the result in one of three shapes. With a non-positive generation it returns only the
     * RSA-decrypted shared key and a false flag. When the fixed sharedContentsKeyFile entry is
     * present it uses fixed entry names. Otherwise it uses a generation-specific key map, and the
     * 8th-generation layout adds an EPUB header and a contents key. The entries map must come from
     * readZipEntries, keyed by entry name.
     */
    private static EpubContent createDrmUnit(Map<String, byte[]> entries, PrivateKey privateKey,
                                             Context context, String bookId)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, DrmException {

        KReaderLog.warn("createDRMUnit - start");

        // A missing license XML fails with E01109 before any key is touched, so no decryption is
        // ever attempted on a unit without license info.
        byte[] drmXmlFile = entries.get(DrmConstants.drmXmlFile);
        if (drmXmlFile == null)
            throw new DrmException(ErrorCode.E01109);

        // A null from LicenseInfo.parse means unparsable license data; the generation read from it
        // drives every later branch, so nothing can continue without it.
        LicenseInfo licenseInfo = LicenseInfo.parse(drmXmlFile);
        if (licenseInfo == null) {
            throw new DrmException(ErrorCode.E01107);
        }

        byte[] sharedKey;
        Map<String, String> keyMap = null;
        // The mere presence of this entry selects the fixed-name layout and leaves keyMap null,
        // which is tested again below to pick the branch.
        byte[] sharedContentsKeyFile = entries.get(DrmConstants.sharedContentsKeyFile);
        if (sharedContentsKeyFile != null) {
            // the shared key is stored as a fixed entry
            sharedKey = sharedContentsKeyFile;
        } else {
            // entry names depend on the license unit generation
            keyMap = buildKeyMap(licenseInfo.getLicenseUnitGeneration());
            // buildKeyMap returns an empty map for any generation not matched by isValue3 through
            // isValue7, so such units fail here with E01110 instead of failing on null lookups
            // later.
            if (keyMap == null || keyMap.isEmpty()) {
                throw new DrmException(ErrorCode.E01110);
            }
            // Same error code as an unknown generation: both mean the primary key piece cannot be
            // found.
            sharedKey = entries.get(keyMap.get(encryptedSharedKeyPrimaryName));
            if (sharedKey == null) {
                throw new DrmException(ErrorCode.E01110);
            }
        }

        // decrypt
        byte[] decryptedSharedKeyPrimary = CryptoUtil.decryptRsa(sharedKey, privateKey);

        // This string is the first piece of the passphrase; later pieces are appended to it in a
        // fixed order, so the order of the decrypt steps below must not change.
        String sharedKeyStr = new String(decryptedSharedKeyPrimary);

        // Only this early return passes false as the third EpubContent argument; every other path
        // passes true.
        if (!ReadingState.isPositive(licenseInfo.getLicenseUnitGeneration())) {
            return new EpubContent(licenseInfo, sharedKeyStr, false, null, null, null, null);
        }

        // keyMap is only null here when the fixed sharedContentsKeyFile entry was found, because
        // an empty map was already rejected above.
        if (keyMap == null || keyMap.isEmpty()) {
            // fixed entry names
            byte[] sharedKeySecondary = entries.get(DrmConstants.sharedContentsSectionF);
            String pass;
            ByteArrayInputStream in = new ByteArrayInputStream(sharedKeySecondary);
            try {
                // Two device-bound passwords are tried: first the one from xorToUuidBase64, and if
                // that yields null, the one from xorToUuid, both combining the book id with the
                // device uuid.
                byte[] key = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuidBase64(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                if (key == null) {
                    key = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuid(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                }
                // Passphrase for this layout is the shared key followed by the decrypted section F
                // piece, e.g. "AB" + "CD" gives "ABCD".
                pass = sharedKeyStr + new String(key);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {}
            }

            if (!ReadingState.isValue2(licenseInfo.getLicenseUnitGeneration())) {
                return new EpubContent(licenseInfo, pass, true, null, null, null, null);
            }

            // Sections G and H carry the reader and engine keys; each missing one has its own
            // error code, E01112 and E01113, the same codes the key-map path uses.
            byte[] readerKeyEntry = entries.get(DrmConstants.sharedContentsSectionG);
            if (readerKeyEntry == null) {
                throw new DrmException(ErrorCode.E01112);
            }
            byte[] engineKeyEntry = entries.get(DrmConstants.sharedContentsSectionH);
            if (engineKeyEntry == null) {
                throw new DrmException(ErrorCode.E01113);
            }
            String decodedReaderDeobfuscationKey = new String(CryptoUtil.decryptRsa(readerKeyEntry, privateKey));
            String decodedEngineDeobfuscationKey = new String(CryptoUtil.decryptRsa(engineKeyEntry, privateKey));
            // Reader and engine keys always travel together in one NamedNumber, reader first, as
            // at the end of the key-map path.
            NamedNumber readerDeobfuscationKey = new NamedNumber(decodedReaderDeobfuscationKey, decodedEngineDeobfuscationKey);
            return new EpubContent(licenseInfo, pass, true, readerDeobfuscationKey, null, null, null);
        }

        // decrypt shared key secondary
        boolean is8thGen = keyMap.get(epubHeaderName) != null;
        // is8thGen is true only when the map has an epubHeader slot, and only the isValue7 branch
        // of buildKeyMap adds one, so it marks the generation-7 layout.
        KReaderLog.warn("is8thGen : " + is8thGen);
        // Read once for the PBE calls; the older stream-based branches below fetch it again
        // through AppInitializer on each attempt.
        final String deviceUuid = AppInitializer.getDeviceUuid(context);
        // The secondary piece is PBE-encrypted with the book id and device uuid in the
        // 8th-generation layout and RSA-encrypted in older ones, so the same slot needs different
        // decryption per generation.
        byte[] sharedKeySecondary = entries.get(keyMap.get(encryptedSharedKeySecondaryName));
        byte[] decryptedSharedKeySecondary;
        if (is8thGen) {
            KReaderLog.warn("*");
            decryptedSharedKeySecondary = CryptoUtil.decryptPbeWithNames(sharedKeySecondary,
                    bookId, deviceUuid, DrmConstants.iterationCount);
            // A byte array concatenated into a string logs its type and identity hash, not its
            // contents.
            KReaderLog.warn("decryptedSharedKeySecondary : " + decryptedSharedKeySecondary);
        } else {
            decryptedSharedKeySecondary = CryptoUtil.decryptRsa(sharedKeySecondary, privateKey);
        }
        // Passphrase is now primary plus secondary.
        sharedKeyStr += new String(decryptedSharedKeySecondary);

        // decrypt shared key tertiary
        byte[] sharedKeyTertiary = entries.get(keyMap.get(encryptedSharedKeyTertiaryName));
        // The roles swap here: the 8th-generation tertiary piece is RSA-encrypted, while older
        // ones use the device-bound stream format.
        if (is8thGen) {
            byte[] decryptedSharedKeyTertiary = CryptoUtil.decryptRsa(sharedKeyTertiary, privateKey);
            sharedKeyStr += new String(decryptedSharedKeyTertiary);
            KReaderLog.warn("pass : ***");
        } else {
            byte[] key;
            {
                // A fresh stream over the same bytes is made before the fallback attempt so that
                // the second password reads the data from its start.
                ByteArrayInputStream in = new ByteArrayInputStream(sharedKeyTertiary);

                try {
                    key = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuidBase64(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                    if (key == null) {
                        in = new ByteArrayInputStream(sharedKeyTertiary);
                        key = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuid(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
            }
            // For older generations the passphrase ends as primary + secondary + tertiary; for
            // example pieces "A", "B", "C" give "ABC".
            sharedKeyStr += new String(key);
        }

        // A fourth piece exists only in the 8th-generation layout, since only the isValue7 map has
        // the encryptedSharedKeyFourth slot; the passphrase then becomes four pieces, e.g. "ABCD".
        if (is8thGen) {
            byte[] sharedKeyFourth = entries.get(keyMap.get(encryptedSharedKeyFourthName));
            byte[] decryptedSharedKeyFourth = CryptoUtil.decryptRsa(sharedKeyFourth, privateKey);
            sharedKeyStr += new String(decryptedSharedKeyFourth);
            KReaderLog.warn("pass : ***");
        }

        // decrypt reader key
        byte[] readerKeyEntry = entries.get(keyMap.get(undecodedReaderKeyName));
        // In the key-map layout a missing reader key fails with the same E01112 as the fixed-name
        // layout.
        if (readerKeyEntry == null) {
            throw new DrmException(ErrorCode.E01112);
        }
        String decodedReaderDeobfuscationKey;
        // The reader key follows the secondary piece's rule: PBE with the book id and device uuid
        // for the 8th generation, RSA otherwise.
        if (is8thGen) {
            byte[] decryptedReaderDeobfuscationKey = CryptoUtil.decryptPbeWithNames(readerKeyEntry,
                    bookId, deviceUuid, DrmConstants.iterationCount);
            decodedReaderDeobfuscationKey = new String(decryptedReaderDeobfuscationKey);
            KReaderLog.warn("decodedReaderDeobfuscationKey : ***");
        } else {
            byte[] section_h = CryptoUtil.decryptRsa(readerKeyEntry, privateKey);
            decodedReaderDeobfuscationKey = new String(section_h);
        }

        // decrypt engine key
        byte[] engineKeyEntry = entries.get(keyMap.get(undecodedEngineKeyName));
        // A missing engine key fails with E01113.
        if (engineKeyEntry == null) {
            throw new DrmException(ErrorCode.E01113);
        }
        String decodedEngineDeobfuscationKey;
        // The engine key follows the tertiary rule for older generations (the device-bound stream
        // with the two-password fallback) but uses PBE in the 8th generation.
        if (is8thGen) {

            byte[] decryptedEngineDeobfuscationKey = CryptoUtil.decryptPbeWithNames(engineKeyEntry, bookId, deviceUuid, DrmConstants.iterationCount);
            decodedEngineDeobfuscationKey = new String(decryptedEngineDeobfuscationKey);
            KReaderLog.warn("decodedEngineDeobfuscationKey : ***");

        } else {
            byte[] decryptedEngineDeobfuscationKey;
            {
                ByteArrayInputStream in = new ByteArrayInputStream(engineKeyEntry);

                try {
                    decryptedEngineDeobfuscationKey = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuidBase64(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                    if (decryptedEngineDeobfuscationKey == null) {
                        in = new ByteArrayInputStream(engineKeyEntry);
                        decryptedEngineDeobfuscationKey = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuid(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
            }
            decodedEngineDeobfuscationKey = new String(decryptedEngineDeobfuscationKey);
        }

        // decrypt opfFilePath
        byte[] opfFilePathEntry = entries.get(keyMap.get(opfFilePathName));
        // The OPF path is RSA-decrypted in every key-map generation.
        byte[] decodedOPFFilePathByte = CryptoUtil.decryptRsa(opfFilePathEntry, privateKey);
        String decodedOPFFilePath = new String(decodedOPFFilePathByte);
        KReaderLog.warn("decodedOPFFilePath : " + decodedOPFFilePath);

        // decrypt opfFileEntry
        byte[] opfFileEntryEntry = entries.get(keyMap.get(opfFileEntryName));
        // The OPF file name is RSA in the 8th generation and the device-bound stream format
        // otherwise.
        String decodedOPFFileName;
        if (is8thGen) {
            byte[] decryptedOPFFileName = CryptoUtil.decryptRsa(opfFileEntryEntry, privateKey);
            decodedOPFFileName = new String(decryptedOPFFileName);
            KReaderLog.warn("decodedOPFFileName : " + decodedOPFFileName);
        } else {

            byte[] decryptedOPFFileName;
            {
                ByteArrayInputStream in = new ByteArrayInputStream(opfFileEntryEntry);

                try {
                    decryptedOPFFileName = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuidBase64(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                    if (decryptedOPFFileName == null) {
                        in = new ByteArrayInputStream(opfFileEntryEntry);
                        decryptedOPFFileName = CryptoUtil.readEncryptedStream(in, CryptoUtil.xorToUuid(bookId, AppInitializer.getDeviceUuid(context)).toCharArray());
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
            }
            decodedOPFFileName = new String(decryptedOPFFileName);

        }

        // decrypt coverImagePath
        byte[] coverImagePathEntry = entries.get(keyMap.get(coverImagePathName));
        // Both cover image values are RSA-decrypted in every key-map generation.
        byte[] decodedCoverImagePathByte = CryptoUtil.decryptRsa(coverImagePathEntry, privateKey);
        String decodedCoverImagePath = new String(decodedCoverImagePathByte);
        KReaderLog.warn("decodedCoverImagePath : " + decodedCoverImagePath);

        // decrypt coverImageName
        byte[] coverImageEntryEntry = entries.get(keyMap.get(coverImageEntryName));
        byte[] decodedCoverImageNameByte = CryptoUtil.decryptRsa(coverImageEntryEntry, privateKey);
        String decodedCoverImageName = new String(decodedCoverImageNameByte);
        KReaderLog.warn("decodedCoverImageName : " + decodedCoverImageName);
        // Arguments go in the order OPF path, OPF file name, cover path, cover file name.
        BookSource source = new BookSource(decodedOPFFilePath, decodedOPFFileName, decodedCoverImagePath, decodedCoverImageName);

        // Both stay null for generations 3 to 6, and the returned EpubContent carries those nulls.
        String contentsDeobfuscationKey = null;
        byte[] epubHeader = null;
        if (is8thGen) {
            byte[][] encryptEpubHeaderPassphrase = new byte[4][];

            byte[] epubHeaderPassphrasePrimaryEntry = entries.get(keyMap.get(epubHeaderPassphrasePrimaryName));
            KReaderLog.warn("epubHeaderPassphrasePrimary : " + epubHeaderPassphrasePrimaryEntry);
            // The header passphrase is built from four RSA-decrypted entries, appended in primary,
            // secondary, tertiary, fourth order; this local variable collects all four even though
            // it is named after the first.
            byte[] decodedEpubHeaderPassphrasePrimaryByte = CryptoUtil.decryptRsa(epubHeaderPassphrasePrimaryEntry, privateKey);
            String decodedEpubHeaderPassphrasePrimaryName = new String(decodedEpubHeaderPassphrasePrimaryByte);
            KReaderLog.warn("epubHeaderPassphrase : ***");

            byte[] epubHeaderPassphraseSecondaryEntry = entries.get(keyMap.get(epubHeaderPassphraseSecondaryName));
            KReaderLog.warn("epubHeaderPassphraseSecondary : " + epubHeaderPassphraseSecondaryEntry);
            decodedEpubHeaderPassphrasePrimaryName += new String(CryptoUtil.decryptRsa(epubHeaderPassphraseSecondaryEntry, privateKey));
            KReaderLog.warn("epubHeaderPassphrase : ***");

            byte[] epubHeaderPassphraseTertiaryEntry = entries.get(keyMap.get(epubHeaderPassphraseTertiaryName));
            KReaderLog.warn("epubHeaderPassphraseTertiary : " + epubHeaderPassphraseTertiaryEntry);
            decodedEpubHeaderPassphrasePrimaryName += new String(CryptoUtil.decryptRsa(epubHeaderPassphraseTertiaryEntry, privateKey));
            KReaderLog.warn("epubHeaderPassphrase : ***");

            byte[] epubHeaderPassphraseFourthEntry = entries.get(keyMap.get(epubHeaderPassphraseFourthName));
            KReaderLog.warn("epubHeaderPassphraseFourth : " + epubHeaderPassphraseFourthEntry);
            decodedEpubHeaderPassphrasePrimaryName += new String(CryptoUtil.decryptRsa(epubHeaderPassphraseFourthEntry, privateKey));
            KReaderLog.warn("epubHeaderPassphrase : ***");

            encryptEpubHeaderPassphrase[0] = entries.get(keyMap.get(epubHeaderPassphrasePrimaryName));
            encryptEpubHeaderPassphrase[1] = entries.get(keyMap.get(epubHeaderPassphraseSecondaryName));
            encryptEpubHeaderPassphrase[2] = entries.get(keyMap.get(epubHeaderPassphraseTertiaryName));
            encryptEpubHeaderPassphrase[3] = entries.get(keyMap.get(epubHeaderPassphraseFourthName));
            KReaderLog.warn("encryptEpubHeaderPassphrase : " + FileUtil.concatBytes(encryptEpubHeaderPassphrase));

            // The header is decrypted by password-based decryption using the concatenated
            // four-piece passphrase and DrmConstants.iterationCount, so all four pieces must
            // decrypt first.
            byte[] epubHeaderEntry = entries.get(keyMap.get(epubHeaderName));
            // decrypt EpubHeader with epubHeaderPassphrase
            epubHeader = CryptoUtil.decryptPbe(epubHeaderEntry, decodedEpubHeaderPassphrasePrimaryName, DrmConstants.iterationCount);

            // The contents key is bound to this book and device the same way as the reader key:
            // PBE with the book id, device uuid and the shared iteration count.
            byte[] decodedContentsDeobfuscationKey = entries.get(keyMap.get(undecodedContentsKeyName));
            // decrypt contents deobfuscation key
            contentsDeobfuscationKey = new String(CryptoUtil.decryptPbeWithNames(decodedContentsDeobfuscationKey, bookId, deviceUuid, DrmConstants.iterationCount));
            KReaderLog.warn("contentsDeobfuscationKey : ***");

        }

        KReaderLog.warn("createDRMUnit - finish");

        // Built only after both keys succeed, so any decrypt failure above leaves no partial
        // result.
        NamedNumber readerDeobfuscationKey = new NamedNumber(decodedReaderDeobfuscationKey, decodedEngineDeobfuscationKey);

        return new EpubContent(licenseInfo, sharedKeyStr, true, readerDeobfuscationKey, source,
                epubHeader, contentsDeobfuscationKey);

    }

    /**
     * Deletes every unit item at the top of the files directory and returns how many were matched.
     * Regular files match when their name starts with unit_, and directories match only when their
     * whole name is unit_ followed by digits.
     */
    public static int countUnits(Context context) {

        File base = context.getFilesDir();

        ReflectFile[] files = ReflectFile.fromFile(base).listFilesByFilter(new ReflectFileFilter() {
            @Override
            public boolean accept(ReflectFile file) {
                if (file.isFile()) {
                    return file.getName().startsWith(unitPrefix);
                } else if (file.isDirectory()) {
                    // matches() tests the whole name: unit_12 is accepted, while unit_12a and
                    // unit_sample are not.
                    return file.getName().matches(unitPrefix + "\\d+");
                } else {
                    return false;
                }
            }
        });

        boolean ok = true;
        int count = 0;
        for (ReflectFile file : files) {
            // Directories are emptied one level deep first, because deleting a directory only
            // succeeds when it is empty.
            if (file.isDirectory()) {
                // empty the directory first
                for (ReflectFile f : file.listFiles()) {
                    f.delete();
                }
            }
            // no further deletions after the first failure
            ok = ok && file.delete();
            // The count rises for every matched item whether or not its deletion succeeded. For
            // example, unit_a plus an unremovable unit_3 directory still returns 2.
            count++;
        }

        return count;
    }

    /**
     * Lists units through listUnitsByVersion and empties every listed directory regardless of the
     * index. count only rises when a deletion is made, so unitIndex 0 deletes the first listed
     * item and returns 1, while a positive unitIndex never equals count and returns 0. A negative
     * index deletes every listed item.
     */
    public static int countUnitsByIndex(Context context, int version, int unitIndex) {

        boolean ok = true;
        int count = 0;
        ReflectFile[] files = listUnitsByVersion(version, context);
        for (ReflectFile file : files) {
            if (file.isDirectory()) {
                // empty the directory first
                for (ReflectFile f : file.listFiles()) {
                    f.delete();
                }
            }

            if (unitIndex >= 0) {
                if (unitIndex == count) {
                    ok = ok && file.delete();
                    count++;
                }
            } else {
                ok = ok && file.delete();
                count++;
            }
        }

        return count;
    }

    /**
     * Collects top-level files, and files inside a directory, whose name starts with unit_
     * plus the version. The series is also included when the book is locked. Matching is by
     * prefix, so version 1 also matches unit_12.
     */
    public static void deleteUnits(Context context, BookInfoSource bookState) {

        // Matches are collected first and deleted after both listing loops, so no file is removed
        // while a directory listing is still being walked.
        List<ReflectFile> collected = new ArrayList<ReflectFile>();
        for (ReflectFile file : ReflectFile.fromFile(context.getFilesDir()).listFiles()) {
            if (file.isFile()) {
                // The name prefix is unit_ plus the version for unlocked books, and unit_ plus the
                // series and the version with no separator for locked ones. For example, series
                // "S" with version 3 gives "unit_S3".
                if (!bookState.isLocked()) {
                    if (file.getName().startsWith(unitPrefix + bookState.getVersion())) {
                        collected.add(file);
                    }
                } else {
                    if (file.getName().startsWith(unitPrefix + bookState.getSeries() + bookState.getVersion())) {
                        collected.add(file);
                    }
                }
            } else if (file.isDirectory()) {
                // the matching files inside a directory are collected
                for (ReflectFile f : file.listFiles()) {
                    if (!bookState.isLocked()) {
                        if (f.getName().startsWith(unitPrefix + bookState.getVersion())) {
                            collected.add(f);
                        }
                    } else {
                        if (f.getName().startsWith(unitPrefix + bookState.getSeries() + bookState.getVersion())) {
                            collected.add(f);
                        }
                    }
                }
            }
        }
        for (ReflectFile file : collected) {
            file.delete();
        }
    }

    /**
     * Works like countUnitsByIndex over listUnitsByVersion, with the same index and count rules,
     * but keeps inner files named unit_sample_ and removes each other inner file's database record
     * as well.
     */
    public static int collectUnitNames(Context context, int version, int unitIndex, ZooDao essayService) {
        ReflectFile[] files = listUnitsByVersion(version, context);
        int count = 0;
        boolean ok = true;
        for (ReflectFile f : files) {
            if (f.isDirectory()) {
                // sample units are kept
                for (ReflectFile ef : f.listFiles()) {
                    if (!ef.getName().startsWith(unitPrefix + "sample_")) {
                        ef.delete();
                        // The uuid is the file name with every "unit_" removed (replaceAll treats
                        // it as a regex, but it holds no special characters), e.g. "unit_abc"
                        // becomes "abc". The record is removed whatever the file deletion
                        // returned.
                        essayService.deleteByUuid(ef.getName().replaceAll(unitPrefix, ""));
                    }
                }
            }
            if (unitIndex >= 0) {
                if (unitIndex == count) {
                    ok = ok && f.delete();
                    count++;
                }
            } else {
                ok = ok && f.delete();
                count++;
            }
        }
        return count;
    }

    private static void collectKnownEntries(Set<Map.Entry<ZipEntry, byte[]>> entries) {

        List<byte[]> enabledList = new ArrayList<>();

        // Returns at once unless KReaderLog.enabled is set, so in normal runs it has no effect on
        // loading.
        if (!KReaderLog.enabled) {
            return;
        }

        for (Map.Entry<ZipEntry, byte[]> e : entries) {
            String name = e.getKey().getName();
            if (DrmConstants.sharedContentsSectionA.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.sharedContentsSectionB.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.sharedContentsSectionC.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.sharedContentsSectionD.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.sharedContentsSectionE.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.sharedContentsSectionF.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.sharedContentsSectionG.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.sharedContentsSectionH.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.mainSecretName.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subASecretName.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subBSecretName.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.mainKeyFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subAKeyFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subBKeyFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.mainSaltFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subASaltFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subBSaltFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subSubKeyFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.subSubSubKeyFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.finalKeyFile.equals(name)) {
                enabledList.add(e.getValue());
            } else if (DrmConstants.initKeyName.equals(name)) {
                enabledList.add(e.getValue());
            }
        }

    }



    /**
     * A unit that is not bookmarked is looked up at the top level (cursor -1 selects the
     * unversioned path). A bookmarked one is looked up inside the directory named after its sync
     * position. For example, position 4 and a BookRecord with version 7 gives unit_4 then unit_7.
     */
    public static boolean unitExists(Context context, BookInfoSource bookState) {

        final ReflectFile unitFile;
        {
            String dirPath;
            int cursor;
            if (!bookState.isBookmarked()) {
                cursor = -1;
            } else {
                cursor = bookState.getSyncState().getPosition();
            }
            dirPath = buildUnitPath(context, bookState, cursor);
            unitFile = new ReflectFile(dirPath);
        }

        return unitFile.exists();
    }

    /**
     * Opens the outer archive: its RSA-encrypted key entry is decrypted with the device key, and
     * the resulting characters become the password for the stream-encrypted inner payload.
     */
    private static byte[] decryptArchive(byte[] bytes, PrivateKey privateKey) throws InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            DrmException {
        try {
            byte[] encryptedAESKey = null;
            byte[] encryptedBytes = null;
            for (Map.Entry<ZipEntry, byte[]> entry : readZip(bytes).entrySet()) {
                String entryName = entry.getKey().getName();
                // Entries are matched by name suffix, so a path prefix inside the zip is ignored.
                // If several names share a suffix, the last one met in HashMap iteration order
                // wins.
                if (entryName.endsWith(DrmConstants.sharedLicenseKeyFile)) {
                    encryptedAESKey = entry.getValue();
                } else if (entryName.endsWith(DrmConstants.licenseZipFile)) {
                    encryptedBytes = entry.getValue();
                }
            }
            // readZip returns partial results on read errors, so a truncated archive also lands
            // here as E01101 rather than as an IOException.
            if (encryptedAESKey == null || encryptedBytes == null) {
                throw new DrmException(ErrorCode.E01101);
            }
            byte[] decryptedKey = CryptoUtil.decryptRsa(encryptedAESKey, privateKey);
            char[] pk = new String(decryptedKey).toCharArray();
            return CryptoUtil.readEncryptedStream(new ByteArrayInputStream(encryptedBytes), pk);
        } catch (IOException e) {
            // An IOException raised inside the try becomes E01102, kept as the cause.
            throw new DrmException(e, ErrorCode.E01102);
        }
    }

    /**
     * Maps each logical slot to the zip entry name used by one generation, testing isValue7 first
     * and then 6, 5, 4 and 3, so the first match wins. Any other generation gets an empty map,
     * which createDrmUnit rejects. Slots move between entries across generations: the primary
     * shared key is secKeyM in 7, finalKeyFile in 6 and 5, mainSaltFile in 4 and subBKeyFile in 3.
     */
    private static HashMap<String, String> buildKeyMap(int generation) {
        HashMap<String, String> keyMap = new HashMap<String, String>();
        // Only generation 7 fills the header, passphrase, contents-key and fourth-piece slots, 16
        // in all; the older branches fill 9 slots.
        if (ReadingState.isValue7(generation)) {
            keyMap.put(encryptedSharedKeyPrimaryName, DrmConstants.secKeyM);
            keyMap.put(encryptedSharedKeySecondaryName, DrmConstants.secKeyE);
            keyMap.put(encryptedSharedKeyTertiaryName, DrmConstants.secKeyN);
            keyMap.put(undecodedReaderKeyName, DrmConstants.secKeyQ);
            keyMap.put(undecodedEngineKeyName, DrmConstants.secKeyJ);
            keyMap.put(opfFilePathName, DrmConstants.secKeyD);
            keyMap.put(opfFileEntryName, DrmConstants.secKeyL);
            keyMap.put(coverImagePathName, DrmConstants.secKeyK);
            keyMap.put(coverImageEntryName, DrmConstants.secKeyH);
            keyMap.put(epubHeaderName, DrmConstants.secKeyO);
            keyMap.put(epubHeaderPassphrasePrimaryName, DrmConstants.secKeyC);
            keyMap.put(epubHeaderPassphraseSecondaryName, DrmConstants.secKeyP);
            keyMap.put(epubHeaderPassphraseTertiaryName, DrmConstants.secKeyG);
            keyMap.put(epubHeaderPassphraseFourthName, DrmConstants.secKeyI);
            keyMap.put(undecodedContentsKeyName, DrmConstants.secKeyF);
            keyMap.put(encryptedSharedKeyFourthName, DrmConstants.secKeyB);
        } else if (ReadingState.isValue6(generation)) {
            keyMap.put(encryptedSharedKeyPrimaryName, DrmConstants.finalKeyFile);
            keyMap.put(encryptedSharedKeySecondaryName, DrmConstants.subBSecretName);
            keyMap.put(encryptedSharedKeyTertiaryName, DrmConstants.subAKeyFile);
            keyMap.put(undecodedReaderKeyName, DrmConstants.mainSecretName);
            keyMap.put(undecodedEngineKeyName, DrmConstants.subBSaltFile);
            keyMap.put(opfFilePathName, DrmConstants.subASecretName);
            keyMap.put(opfFileEntryName, DrmConstants.initKeyName);
            keyMap.put(coverImagePathName, DrmConstants.subSubKeyFile);
            keyMap.put(coverImageEntryName, DrmConstants.mainSaltFile);
        } else if (ReadingState.isValue5(generation)) {
            keyMap.put(encryptedSharedKeyPrimaryName, DrmConstants.finalKeyFile);
            keyMap.put(encryptedSharedKeySecondaryName, DrmConstants.subBSecretName);
            keyMap.put(encryptedSharedKeyTertiaryName, DrmConstants.initKeyName);
            keyMap.put(undecodedReaderKeyName, DrmConstants.mainSecretName);
            keyMap.put(undecodedEngineKeyName, DrmConstants.subBSaltFile);
            keyMap.put(opfFilePathName, DrmConstants.subASecretName);
            keyMap.put(opfFileEntryName, DrmConstants.subAKeyFile);
            keyMap.put(coverImagePathName, DrmConstants.subSubKeyFile);
            keyMap.put(coverImageEntryName, DrmConstants.mainSaltFile);
        } else if (ReadingState.isValue4(generation)) {
            keyMap.put(encryptedSharedKeyPrimaryName, DrmConstants.mainSaltFile);
            keyMap.put(encryptedSharedKeySecondaryName, DrmConstants.subBSecretName);
            keyMap.put(encryptedSharedKeyTertiaryName, DrmConstants.initKeyName);
            keyMap.put(undecodedReaderKeyName, DrmConstants.mainSecretName);
            keyMap.put(undecodedEngineKeyName, DrmConstants.subBSaltFile);
            keyMap.put(opfFilePathName, DrmConstants.subASecretName);
            keyMap.put(opfFileEntryName, DrmConstants.subAKeyFile);
            keyMap.put(coverImagePathName, DrmConstants.subSubKeyFile);
            keyMap.put(coverImageEntryName, DrmConstants.finalKeyFile);
        } else if (ReadingState.isValue3(generation)) {
            keyMap.put(encryptedSharedKeyPrimaryName, DrmConstants.subBKeyFile);
            keyMap.put(encryptedSharedKeySecondaryName, DrmConstants.mainKeyFile);
            keyMap.put(encryptedSharedKeyTertiaryName, DrmConstants.initKeyName);
            keyMap.put(undecodedReaderKeyName, DrmConstants.mainSecretName);
            keyMap.put(undecodedEngineKeyName, DrmConstants.subBSaltFile);
            keyMap.put(opfFilePathName, DrmConstants.subASecretName);
            keyMap.put(opfFileEntryName, DrmConstants.subAKeyFile);
            keyMap.put(coverImagePathName, DrmConstants.subSubKeyFile);
            keyMap.put(coverImageEntryName, DrmConstants.finalKeyFile);
        }
        return keyMap;
    }

    /**
     * Passes its third argument through as loadDrmFile's bookId. An IOException, including
     * FileNotFoundException for an absent file, is wrapped with its cause, and a DrmException
     * becomes a StorageException built from its error code text only.
     */
    public static EpubContent openDrmUnit(Context context, String filePath, String password) throws StorageException {
        try {
            return loadDrmFile(context, filePath, password);
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        } catch (DrmException de) {
            throw new StorageException(de.getErrorCode().toString());
        }
    }

    /**
     * Runs the full load: read, decrypt and verify the bytes, keep the known entries, load the
     * device key, then build the EpubContent. Each checked crypto or I/O failure maps to its own
     * code from E01201 to E01207. A DrmException from inner steps passes through unchanged, and a
     * missing algorithm is rethrown unchecked. The stream is consumed and closed by
     * readEncryptedBytes.
     */
    public static EpubContent loadDrmUnit(InputStream in, Context context, String bookId) throws DrmException {
        try {
            final byte[] encryptedBytes = readEncryptedBytes(in, context);
            Map<String, byte[]> entries = readZipEntries(encryptedBytes);
            PrivateKey deviceKey = DrmKeyFiles.loadPrivateKey(context);
            EpubContent book = createDrmUnit(entries, deviceKey, context, bookId);
            return book;
        } catch (InvalidKeyException ike) {
            if (KReaderLog.enabled) {
                KReaderLog.error(ike.getMessage(), ike);
            }
            throw new DrmException(ike, ErrorCode.E01201);
        } catch (InvalidKeySpecException ikse) {
            if (KReaderLog.enabled) {
                KReaderLog.error(ikse.getMessage(), ikse);
            }
            throw new DrmException(ikse, ErrorCode.E01202);
        } catch (NoSuchPaddingException nspe) {
            if (KReaderLog.enabled) {
                KReaderLog.error(nspe.getMessage(), nspe);
            }
            throw new DrmException(nspe, ErrorCode.E01203);
        } catch (InvalidAlgorithmParameterException iape) {
            if (KReaderLog.enabled) {
                KReaderLog.error(iape.getMessage(), iape);
            }
            throw new DrmException(iape, ErrorCode.E01204);
        } catch (IllegalBlockSizeException ibse) {
            if (KReaderLog.enabled) {
                KReaderLog.error(ibse.getMessage(), ibse);
            }
            throw new DrmException(ibse, ErrorCode.E01205);
        } catch (BadPaddingException bpe) {
            if (KReaderLog.enabled) {
                KReaderLog.error(bpe.getMessage(), bpe);
            }
            throw new DrmException(bpe, ErrorCode.E01206);
        } catch (IOException ioe) {
            if (KReaderLog.enabled) {
                KReaderLog.error(ioe.getMessage(), ioe);
            }
            throw new DrmException(ioe, ErrorCode.E01207);
        } catch (NoSuchAlgorithmException nsae) {
            if (KReaderLog.enabled) {
                KReaderLog.error(nsae.getMessage(), nsae);
            }
            throw new RuntimeException(nsae);
        }
    }

    /**
     * Keys the result by entry name, dropping directories' ZipEntry objects and any name
     * isKnownEntry rejects. If two entries share a name, the one put last in HashMap iteration
     * order remains.
     */
    private static Map<String, byte[]> readZipEntries(byte[] compressedBytes) {
        Map<String, byte[]> map = new HashMap<>();

        Map<ZipEntry, byte[]> entries = readZip(compressedBytes);

        // debug
        collectKnownEntries(entries.entrySet());

        for (Map.Entry<ZipEntry, byte[]> entry : entries.entrySet()) {
            String name = entry.getKey().getName();
            // Filtering here means a name missing from isKnownEntry is invisible to createDrmUnit
            // even if the archive holds it.
            if (isKnownEntry(name)) {
                map.put(name, entry.getValue());
            }
        }
        return map;
    }

    /**
     * The bytes are the inner archive that decryptArchive produced. Its payload and signature
     * entries are found by suffix, and the payload, itself a zip, is returned only after the
     * signature checks out against the server key.
     */
    private static byte[] verifyPayload(byte[] bytes, PublicKey serverPublicKey) throws DrmException {
        byte[] signature = null;
        byte[] payload = null;
        for (Map.Entry<ZipEntry, byte[]> entry : readZip(bytes).entrySet()) {
            String entryName = entry.getKey().getName();
            if (entryName.endsWith(DrmConstants.drmUnitZipFile)) {
                payload = entry.getValue();
            } else if (entryName.endsWith(DrmConstants.drmUnitZipSignatureFile)) {
                signature = entry.getValue();
            }
        }
        // Missing parts fail with E01103 and a bad signature with E01104, so callers can tell an
        // incomplete unit from a tampered one.
        if (payload == null || signature == null) {
            throw new DrmException(ErrorCode.E01103);
        }
        if (!verifySignature(payload, signature, serverPublicKey)) {
            throw new DrmException(ErrorCode.E01104);
        }
        return payload;
    }

    /**
     * Load a drm unit file and create a {@link EpubContent}
     *
     * @param filePath Path of the drm unit file
     * @return {@link EpubContent} read from {@code filePath}
     * @throws FileNotFoundException Throw if unable to locate the unit file
     * @throws DrmException          Throw if unable to load the drm unit
     */
    public static EpubContent loadDrmFile(Context context, String filePath, String bookId) throws FileNotFoundException, DrmException {
        InputStream in = null;
        try {
            ReflectFile file = new ReflectFile(filePath);
            // Checks for the file first so an absent file gives FileNotFoundException instead of a
            // DrmException from an empty read.
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            in = new FileInputStream(filePath);
            return loadDrmUnit(in, context, bookId);
        } finally {
            // readEncryptedBytes has already closed the stream on the normal path; this close
            // covers failures before that point, and closing a FileInputStream twice has no
            // effect.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    if (KReaderLog.enabled) {
                        KReaderLog.info("failed to close file", ioe);
                    }
                }
            }
        }
    }

    private static byte[] readEncryptedBytes(InputStream in, Context context) throws IOException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, DrmException {

        // Both keys are loaded before any bytes are read, so a missing key file fails without
        // consuming the stream.
        PrivateKey deviceKey = DrmKeyFiles.loadPrivateKey(context);
        PublicKey serverKey = DrmKeyFiles.loadServerPublicKey(context);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[DrmConstants.bufferSize];
        int num;
        // The whole file is buffered in memory in bufferSize chunks, because the zip and crypto
        // steps below work on byte arrays.
        while ((num = in.read(chunk)) != -1) {
            out.write(chunk, 0, num);
        }

        try {
            in.close();
        } catch (IOException ignored) {
        }

        byte[] encrypted = out.toByteArray();
        // Decryption comes first: the signature is carried inside the encrypted archive, so it can
        // only be checked after the device key has opened it.
        byte[] compressed = decryptArchive(encrypted, deviceKey);
        byte[] encodedBytes = verifyPayload(compressed, serverKey);

        return encodedBytes;
    }

    /**
     * Returns files/unit_<versionId> for a positive id, and the files directory itself otherwise.
     * A path that is missing, or exists but is not a directory, is removed and recreated; a failed
     * mkdir throws E01306.
     */
    public static ReflectFile getUnitDirectory(Context context, int versionId) throws StorageException {

        final ReflectFile directory;
        {
            final String suffix;
            if (versionId > 0) {
                suffix = AppStrings.pathSeparator + unitPrefix + versionId;
            } else {
                suffix = "";
            }
            directory = new ReflectFile(context.getFilesDir().getAbsolutePath() + suffix);
        }

        boolean rebuild = true;
        if (directory.exists() && directory.isDirectory()) {
            rebuild = false;
        }

        if (rebuild) {

            FileUtil.deleteRecursively(directory);

            // mkdir creates only the last path component, which works because the parent is always
            // the app files directory.
            if (directory.mkdir()) {
                return directory;
            } else {
                throw new StorageException(ErrorCode.E01306.name());
            }
        }

        return directory;

    }

    /**
     * BookRecord instances are named by version alone, and every other BookInfoSource by series
     * followed by version. For example, series "S" and version 12 gives "S12" for a non-BookRecord
     * and "12" for a BookRecord.
     */
    public static String buildUnitPath(Context context, BookInfoSource bookState, int versionId) {
        final StringBuilder fileNameBuilder = new StringBuilder();
        if (!(bookState instanceof BookRecord)) {
            fileNameBuilder.append(bookState.getSeries());
        }
        fileNameBuilder.append(bookState.getVersion());
        String fileName = fileNameBuilder.toString();

        return resolveUnitPath(context, fileName, versionId);
    }

    /**
     * With versionId 3 and fileName "S12" the path is filesDir, pathSeparator, "unit_3",
     * pathSeparator, "unit_S12"; with versionId 0 or below the unit sits directly under filesDir
     * as "unit_S12".
     */
    public static String resolveUnitPath(Context context, String fileName, int versionId) {
        String fileSeparator = AppStrings.pathSeparator;

        if (versionId > 0) {

            return context.getFilesDir().getAbsolutePath() + fileSeparator + unitPrefix + versionId + fileSeparator + unitPrefix + fileName;

        } else {
            return context.getFilesDir().getAbsolutePath() + fileSeparator + unitPrefix + fileName;
        }

    }

    /**
     * Produces the same name form that resolveUnitPath gives a unit file; collectUnitNames strips
     * the prefix to get the uuid back.
     */
    public static String prefixedUnitName(String uuid) {
        return unitPrefix + uuid;
    }

    /**
     * Version 0 selects top-level regular files starting with unit_. A negative version selects
     * nothing. A positive version selects directories whose name starts with unit_ plus the
     * version, a prefix match, so version 1 also selects unit_12.
     */
    private static ReflectFile[] listUnitsByVersion(final int version, final Context context) {

        File base = context.getFilesDir();

        return ReflectFile.fromFile(base).listFilesByFilter(new ReflectFileFilter() {
            @Override
            public boolean accept(ReflectFile file) {
                if (version == 0) {
                    if (file.isFile()) {
                        return file.getName().startsWith(unitPrefix);
                    }
                }

                if (version <= 0) {
                    return false;
                }
                if (file.isDirectory()) {
                    return file.getName().startsWith(unitPrefix + version);
                } else {
                    return false;
                }
            }
        });

    }

    /**
     * Whitelist of entry names kept by readZipEntries. Every name that buildKeyMap maps to, or
     * that createDrmUnit's fixed-name branch reads, is listed here, so a new entry name used there
     * must be added here too or it will read as missing.
     */
    private static boolean isKnownEntry(String entryName) {

        if (DrmConstants.drmXmlFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.sharedContentsKeyFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.sharedContentsSectionF.equals(entryName)) {
            return true;
        }

        if (DrmConstants.sharedContentsSectionG.equals(entryName)) {
            return true;
        }

        if (DrmConstants.sharedContentsSectionH.equals(entryName)) {
            return true;
        }

        if (DrmConstants.mainSecretName.equals(entryName)) {
            return true;
        }

        if (DrmConstants.subASecretName.equals(entryName)) {
            return true;
        }

        if (DrmConstants.mainKeyFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.subAKeyFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.subBKeyFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.subBSaltFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.subSubKeyFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.finalKeyFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.initKeyName.equals(entryName)) {
            return true;
        }

        if (DrmConstants.mainSaltFile.equals(entryName)) {
            return true;
        }

        if (DrmConstants.subBSecretName.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyM.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyE.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyN.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyQ.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyJ.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyD.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyL.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyK.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyH.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyO.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyC.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyP.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyG.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyI.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyF.equals(entryName)) {
            return true;
        }

        if (DrmConstants.secKeyB.equals(entryName)) {
            return true;
        }

        return false;

    }

    /**
     * Read a zipped file to create a map for the contained file entries
     *
     * @param bytes zip data
     * @return a map for the file entries, directories mapped to {@code null}; on a read error the entries read so far
     */
    private static Map<ZipEntry, byte[]> readZip(byte[] bytes) {
        // Map keys are ZipEntry objects, not names, so callers compare names themselves.
        Map<ZipEntry, byte[]> map = new HashMap<>();
        ZipInputStream zipIn = null;
        try {
            zipIn = new ZipInputStream(new ByteArrayInputStream(bytes));
            ZipEntry nextEntry;
            // Each file entry is read to its end into memory before the next entry is requested,
            // since getNextEntry moves the stream on.
            while ((nextEntry = zipIn.getNextEntry()) != null) {
                try {
                    if (!nextEntry.isDirectory()) {

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[DrmConstants.bufferSize];

                        int len;
                        while ((len = zipIn.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }

                        map.put(nextEntry, out.toByteArray());
                        out.close();

                    } else {

                        map.put(nextEntry, null);
                    }
                } finally {
                    // closeEntry runs even when reading fails, leaving the stream positioned for
                    // the next entry.
                    zipIn.closeEntry();
                }
            }

            zipIn.close();
            return map;
        } catch (IOException e) {
            // The exception is logged and not rethrown. Callers see the entries read before the
            // failure and report missing entries, e.g. decryptArchive then throws E01101.
            if (KReaderLog.enabled) {
                KReaderLog.error(e.getMessage(), e);
            }
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException ignored) {
                }
            }
        }
        return map;
    }

    private static boolean verifySignature(byte[] data, byte[] signature, PublicKey serverPublicKey) {
        try {
            // Uses the algorithm named in DrmConstants with the server public key over the whole
            // payload.
            Signature sg = Signature.getInstance(DrmConstants.signatureAlgorithm);
            sg.initVerify(serverPublicKey);
            sg.update(data);
            return sg.verify(signature);
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("", e);
            }
            return false;
        }
    }

}
