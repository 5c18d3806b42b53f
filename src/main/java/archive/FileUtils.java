/*
 * Helpers for restoring file metadata after extraction and for naming split archive parts.
 * applyPermissions reads a four-byte mode array. On Windows, byte 0 supplies DOS attribute bits.
 * On macOS or Linux, bytes 2 and 3 supply POSIX permission bits. Other systems get no change.
 * Timestamps pass through CharEncoder.toJavaTime before they are set, and the split-part helpers
 * build and match names around AppStrings.EXTENSION_SEPARATOR.
 */
package archive;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import util001.framework.init.AppStrings;

public abstract class FileUtils {
  private static void addPermission(
      byte b, int bitIndex, Set<PosixFilePermission> _permissions, PosixFilePermission perm) {
    if (BitUtils.isBitSet(b, bitIndex)) {
      _permissions.add(perm);
    }
  }

  private static void applyPosixPermissions(Path p, byte[] mode) {
    // A zero in both POSIX bytes is treated as no mode, and the file's permissions are left
    // unchanged.
    if (mode[2] == 0 && mode[3] == 0) {
      return;
    }
    try {
      Set<PosixFilePermission> _permissions = new HashSet<>();
      // Byte 3 contributes only owner-read, from its lowest bit. Byte 2 holds the other eight
      // bits, from owner-write at bit 7 down to others-execute at bit 0.
      addPermission(mode[3], 0, _permissions, PosixFilePermission.OWNER_READ);
      addPermission(mode[2], 7, _permissions, PosixFilePermission.OWNER_WRITE);
      addPermission(mode[2], 6, _permissions, PosixFilePermission.OWNER_EXECUTE);
      addPermission(mode[2], 5, _permissions, PosixFilePermission.GROUP_READ);
      addPermission(mode[2], 4, _permissions, PosixFilePermission.GROUP_WRITE);
      addPermission(mode[2], 3, _permissions, PosixFilePermission.GROUP_EXECUTE);
      addPermission(mode[2], 2, _permissions, PosixFilePermission.OTHERS_READ);
      addPermission(mode[2], 1, _permissions, PosixFilePermission.OTHERS_WRITE);
      addPermission(mode[2], 0, _permissions, PosixFilePermission.OTHERS_EXECUTE);
      // IOExceptions are ignored and do not reach the caller.
      Files.setPosixFilePermissions(p, _permissions);
    } catch (IOException ignore) {
    }
  }

  private static void applyDosAttributes(Path p, byte[] mode) {
    // A zero byte 0 has no attribute bits set, so nothing is changed.
    if (mode[0] == 0) {
      return;
    }
    DosFileAttributeView dosView =
        Files.getFileAttributeView(p, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);

    try {
      // Bits 0, 1, 2 and 5 map to read-only, hidden, system and archive; bits 3, 4, 6 and 7 are
      // not read.
      dosView.setReadOnly(BitUtils.isBitSet(mode[0], 0));
      dosView.setHidden(BitUtils.isBitSet(mode[0], 1));
      dosView.setSystem(BitUtils.isBitSet(mode[0], 2));
      dosView.setArchive(BitUtils.isBitSet(mode[0], 5));
    } catch (IOException ignore) {
    }
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }

  public static boolean isMac() {
    return System.getProperty("os.name").toLowerCase().contains("mac");
  }

  public static boolean isLinux() {
    return System.getProperty("os.name").toLowerCase().contains("nux");
  }

  public static void applyPermissions(Path path, byte[] mode) {
    // Only null and empty arrays are screened out here. The POSIX branch reads index 3, so a
    // non-empty array needs at least four bytes.
    if (mode == null || mode.length == 0) {
      return;
    }
    if (isWindows()) {
      applyDosAttributes(path, mode);
    } else if (isMac() || isLinux()) {
      applyPosixPermissions(path, mode);
    }
  }

  public static void setPathModifiedTime(Path p, long lastModifiedTime) {
    // Zero or negative times are treated as unset. The file must also exist, and any failure while
    // setting the time is ignored.
    if (lastModifiedTime <= 0) {
      return;
    }
    if (Files.exists(p)) {
      try {
        Files.setLastModifiedTime(p, FileTime.fromMillis(CharEncoder.toJavaTime(lastModifiedTime)));
      } catch (Exception ignore) {
      }
    }
  }

  public static void setFileModifiedTime(File f, long lastModifiedTime) {
    // Unlike setPathModifiedTime, this has no zero or existence check, and the boolean result of
    // setLastModified is not examined.
    f.setLastModified(CharEncoder.toJavaTime(lastModifiedTime));
  }

  public static File[] listSplitFiles(File firstSplitPart) {
    // Sibling parts are found by stripping the last extension from the first part's name and
    // keeping every name in the same directory that starts with that base plus the separator.
    String baseName = stripExtension(firstSplitPart.getName());
    File[] files =
        firstSplitPart
            .getParentFile()
            .listFiles(new FilenameFilter() {
              @Override
              public boolean accept(File dir, String name) {
                return name.startsWith(baseName + AppStrings.EXTENSION_SEPARATOR);
              }
            });
    if (files != null) {
      // Sorting by path puts the zero-padded parts in numeric order. listFiles gives null when the
      // directory can't be listed, and that becomes an empty array.
      Arrays.sort(files);
    }
    return files != null ? files : new File[0];
  }

  // Leading padding so that part numbers are three digits wide
  private static String zeroPad(int i) {
    // The padding is for the number i + 1 that partExtension prints. For example, i below 9 prints
    // numbers 1 to 9 with two zeros, i below 99 prints 10 to 99 with TWO_DIGIT_PAD, and larger i
    // prints no padding.
    return i < 9 ? "00" : i < 99 ? AppStrings.TWO_DIGIT_PAD : "";
  }

  public static String getExtension(File file) {
    String name = file.getName();
    // Returns the text after the last separator, or an empty string when the name has none.
    return name.contains(AppStrings.EXTENSION_SEPARATOR)
        ? name.substring(name.lastIndexOf(AppStrings.EXTENSION_SEPARATOR) + 1)
        : "";
  }

  public static String stripExtension(String path) {
    int dotIndex = path.lastIndexOf(AppStrings.EXTENSION_SEPARATOR);
    return dotIndex == -1 ? path : path.substring(0, dotIndex);
  }

  public static String partExtension(int i) {
    // Index i is zero-based. For example, i = 0 yields the part number 001 and i = 99 yields 100
    // unpadded.
    return AppStrings.EXTENSION_SEPARATOR + zeroPad(i) + (i + 1);
  }

  public static boolean isFirstSplitPart(File file) {
    return file.getName().endsWith(".zip.001");
  }

  /**
   * Mode arrays in the layout applyPermissions reads. Traced through applyPosixPermissions,
   * directory bytes 0xED and 0x41 give rwxr-xr-x, and file bytes 0xA4 and 0x81 give rw-r--r--.
   * Byte 0 is zero in both, so applyDosAttributes leaves Windows attributes alone.
   */
  public static final byte[] DIRECTORY_MODE = new byte[] {0, 0, -19, 65};
  public static final byte[] REGULAR_FILE_MODE = new byte[] {0, 0, -92, -127};
}
