/*
 * Checks storage directories for existence, writability and free space, classifies a configured
 * path, and keeps a generated identifier for the custom storage directory. That directory comes
 * from the "filePath" entry of the package-named SharedPreferences, and its identifier lives in a
 * hidden file named "." plus sdCardDirName inside it. loadSdCardUuid reads that file and, when it
 * is missing, calls saveSdCardUuid, which checks the directory with isCustomStorageUsable, has
 * buildSdCardId write a new file, and records the id in AppPreferences. Both free-space checks
 * multiply blocks by block size and compare strictly against the requested bytes.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import app.valvizo.ReflectFile;

import java.math.BigDecimal;
import java.util.UUID;

public abstract class SdCardUtil {
    /**
     * Names the hidden id file, written as path + "/." + this name.
     */
    private static final String sdCardDirName;

    static {
        sdCardDirName = "sdcard";
    }

    /**
     * True only when the path exists and is writable.
     */
    public static boolean isUsableDir(String path) {
        ReflectFile dir = new ReflectFile(path);
        boolean exists = dir.exists();
        if (!exists) {
            return false;
        }
        boolean writable = dir.canWrite();
        if (!writable) {
            return false;
        }
        return true;
    }

    public static String loadSdCardUuid(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // With no existing base directory the method returns null without writing an id.
        ReflectFile baseDir = new ReflectFile(sharedPreferences.getString("filePath", ""));
        boolean exists = baseDir.exists();
        String uuid = null;
        if (!exists) {
            return null;
        }
        ReflectFile idFile = new ReflectFile(sharedPreferences.getString("filePath", "") + "/." + sdCardDirName);
        boolean idFileExists = idFile.exists();
        if (idFileExists) {
            uuid = FileUtil.readTextFile(idFile);
        } else {
            saveSdCardUuid(context, baseDir.getAbsolutePath());
            idFile = new ReflectFile(sharedPreferences.getString("filePath", "") + "/." + sdCardDirName);
            idFileExists = idFile.exists();
            if (idFileExists) {
                uuid = FileUtil.readTextFile(idFile);
            }
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("found SD CARD UUID: " + uuid + " within file : " + idFile.toString());
        }
        return uuid;
    }

    // 0: empty path or the default external storage, 1: another usable directory, 2: anything else.
    public static int storageTypeOf(String path) {
        if (EpubTextUtils.isNullOrEmpty(path)) {
            return 0;
        }
        boolean isExternal = path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (isExternal) {
            return 0;
        }
        // Paths that are missing or not writable yield 2.
        boolean usable = isUsableDir(path);
        return usable ? 1 : 2;
    }

    public static boolean hasEnoughSpace(long requiredBytes, String path) {
        int comparison = 0;
        ReflectFile dir = new ReflectFile(path);
        try {
            StatFs stat = new StatFs(dir.getPath());
            // Bytes are computed in BigDecimal so blocks times block size cannot overflow; e.g.
            // 1,000 blocks of 4,096 bytes give 4,096,000.
            BigDecimal blockSize = BigDecimal.valueOf(stat.getBlockSize());
            BigDecimal availableBlocks = BigDecimal.valueOf(stat.getAvailableBlocks());
            BigDecimal availableBytes = availableBlocks.multiply(blockSize);
            comparison = availableBytes.compareTo(BigDecimal.valueOf(requiredBytes));
        } catch (Exception e) {
            // Any failure, such as a path StatFs rejects, is logged and counts as not enough
            // space.
            KReaderLog.error("Exception:" + e);
            return false;
        }
        // BigDecimal.compareTo returns -1, 0 or 1, so only strictly more space passes; exactly
        // 4,096,000 available for 4,096,000 required returns false.
        if (comparison == 1) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the directory by type: the data directory, the external storage directory, or the
     * configured "filePath"; other types throw UnsupportedOperationException.
     */
    public static boolean hasSpaceOnStorage(long requiredBytes, FontStorageType storageType, Context context) {
        ReflectFile dir = null;
        switch (storageType) {
            case SYSTEM_STORAGE: {
                dir = ReflectFile.fromFile(Environment.getDataDirectory());
                break;
            }
            case INTERNAL_STORAGE: {
                dir = ReflectFile.fromFile(Environment.getExternalStorageDirectory());
                break;
            }
            case CUSTOM_STORAGE: {
                SharedPreferences preference = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                String path = preference.getString("filePath", "");
                dir = new ReflectFile(path);
                break;
            }
            default:
                throw new UnsupportedOperationException(storageType + " is unsupported value");
        }
        int comparison = 0;
        try {
            StatFs stat = new StatFs(dir.getPath());
            BigDecimal blockSize = BigDecimal.valueOf(stat.getBlockSize());
            BigDecimal availableBlocks = BigDecimal.valueOf(stat.getAvailableBlocks());
            BigDecimal availableBytes = availableBlocks.multiply(blockSize);
            comparison = availableBytes.compareTo(BigDecimal.valueOf(requiredBytes));
        } catch (Exception e) {
            KReaderLog.error("Exception:" + e);
            return false;
        }
        // Same strict check as hasEnoughSpace: equal space is not enough.
        if (comparison > 0) {
            return true;
        }
        return false;
    }

    /**
     * Like isUsableDir, but it also rejects the external storage root itself.
     */
    public static boolean isCustomStorageUsable(String path, Context context) {
        ReflectFile dir = new ReflectFile(path);
        boolean isExternal = path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (isExternal) {
            return false;
        }
        boolean exists = dir.exists();
        if (!exists) {
            return false;
        }
        boolean writable = dir.canWrite();
        if (!writable) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing if the directory fails isCustomStorageUsable or no id was written; otherwise it
     * stores the id as the original entry and clears the exchange entry.
     */
    public static void saveSdCardUuid(Context context, String path) {
        boolean avail = isCustomStorageUsable(path, context);
        if (!avail) {
            return;
        }
        String uuid = buildSdCardId(context, path);
        if (EpubTextUtils.isNullOrEmpty(uuid)) {
            return;
        }
        AppPreferences.setOriginalRemovableSdCard(context, uuid);
        AppPreferences.setExchangeRemovableSdCard(context, null);
    }

    // Builds a random id extended by the UUIDs of all removable volumes and writes it to the hidden file in the directory.
    private static String buildSdCardId(Context context, String path) {
        String uuid = UUID.randomUUID().toString();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Without a StorageManager the id is just the random UUID.
        if (sm != null) {
            // Volumes without a UUID or not removable are skipped; e.g. one removable card turns
            // <random> into <random>_<card uuid>.
            for (StorageVolume volume : sm.getStorageVolumes()) {
                String volumeUuid = volume.getUuid();
                if (EpubTextUtils.isNullOrEmpty(volumeUuid)) {
                    continue;
                }
                boolean isRemovable = volume.isRemovable();
                if (!isRemovable) {
                    continue;
                }
                uuid = uuid + "_" + volumeUuid;
            }
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("save SD CARD UUID: " + uuid + " to file:" + path + "/." + sdCardDirName);
        }
        boolean result = FileUtil.writeTextFile(path, sdCardDirName, uuid, true);
        // On a failed write null is returned, so saveSdCardUuid records nothing.
        if (!result) {
            KReaderLog.error("failed to save external sd card id", new Exception("failed to save external sd card id"));
            return null;
        }
        return uuid;
    }
}
