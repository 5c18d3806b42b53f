package epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An EPUB that is not encrypted: a zip file, or a folder that holds the EPUB's files unpacked.
 * Entries are read as they are stored.
 */
public class PlainStreamReader extends EpubPublication {
    private final File root;
    private final ZipFile zip;

    /**
     * @param path the EPUB file or folder
     * @throws FileNotFoundException when nothing stands at the path
     */
    public PlainStreamReader(String path) throws IOException {
        root = new File(path);
        if (!root.exists()) {
            throw new FileNotFoundException(path);
        }
        zip = root.isDirectory() ? null : new ZipFile(root);
    }

    @Override
    public InputStream open(String epubRelativePath) throws IOException {
        if (zip == null) {
            return new FileInputStream(new File(root, epubRelativePath));
        }
        ZipEntry entry = zip.getEntry(epubRelativePath);
        if (entry == null) {
            throw new FileNotFoundException(epubRelativePath);
        }
        return zip.getInputStream(entry);
    }

    /**
     * The stored size of the entry; 0 when there is none.
     */
    @Override
    public long getEntrySize(String href) {
        if (zip == null) {
            return new File(root, href).length();
        }
        ZipEntry entry = zip.getEntry(href);
        return (entry == null) ? 0 : entry.getSize();
    }

    @Override
    public PackSource getPublication() {
        return getRendition();
    }

    @Override
    public void close() throws IOException {
        if (zip != null) {
            zip.close();
        }
    }
}
