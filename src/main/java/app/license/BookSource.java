package app.license;

import java.io.Serializable;

/**
 * Where a protected book keeps its package document and its cover, as its DRM unit names them:
 * the package document's path and real name, and the cover image's path and real name. It also
 * names the folders that books and their unpacked files go in.
 */
public class BookSource implements Serializable {
    /** Folder under the app's files folder that holds each book's unpacked package. */
    public static final String CONTENT_DIR = "contents";
    /** Folder under the app's external files folder that books are copied to. */
    public static final String DIR_NAME = CONTENT_DIR;
    /** Folder under the app's files folder that books are copied from. */
    public static final String STORAGE_DIRECTORY = CONTENT_DIR;
    /** Folder, beside a server's files, of the package documents and covers of its books. */
    public static final String PATH_PREFIX = "meta";
    /** Folder, beside a server's files, of its sale and share information. */
    public static final String KEY_SEPARATOR = "sale";
    /** File key of the shared content files, kept as local. */
    public static final String sourceKey = "content";

    private final String metaKey;
    private final String metaValue;
    private final String flagsKey;
    private final String flagsValue;

    public BookSource(String opfPath, String opfName, String coverImagePath, String coverImageName) {
        this.metaKey = opfPath;
        this.metaValue = opfName;
        this.flagsKey = coverImagePath;
        this.flagsValue = coverImageName;
    }

    /** The package document's path in the book. */
    public String getMetaKey() {
        return metaKey;
    }

    /** The package document's real name. */
    public String getMetaValue() {
        return metaValue;
    }

    /** The cover image's path in the book. */
    public String getFlagsKey() {
        return flagsKey;
    }

    /** The cover image's real name. */
    public String getFlagsValue() {
        return flagsValue;
    }

    /** The entry read in place of the cover: the cover image's path. */
    public String getPath() {
        return flagsKey;
    }

    /** Entries that match it are read from the stored package document. */
    public String getPattern() {
        return metaKey;
    }
}
