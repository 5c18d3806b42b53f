package jp.galnorex.kreader.android.epub.viewer.comicviewer;

import epub.PackSource;
import epub.PageDisplayMode;
import epub.PublicationHandle;
import epub.PublicationSource;

import android.content.Context;
import android.net.Uri;

import app.valvizo.ReflectFile;
import app.license.NamedNumber;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.galnorex.kreader.android.epub.support.UriSource;

public class ComicContent extends UriSource {

    private PublicationHandle viewer;

    private Context context;
    private String filePath;
    private NamedNumber archive;

    ComicContent(Uri uri, Context context, NamedNumber bookPath, String imageDirPath, ErrorListener listener) {
        super(uri, listener);

        this.context = context;
        this.archive = bookPath;
        this.filePath = imageDirPath;
        super.listener = listener;
        // Fields are assigned before openContent runs, because the viewer it builds reads context,
        // filePath and archive.
        openContent();
    }

    private void openContent() {
        ReflectFile file = new ReflectFile(getFilePath());
        boolean isFile = file.isFile();

        // Neither a file nor a directory: nothing to open.
        if (!isFile) {
            if (!file.isDirectory()) {
                return;
            }
        }

        // A regular file is opened as an encrypted zip and a directory as loose images. If the
        // path is neither, viewer stays null.
        if (isFile) {
            createFallbackViewer(file);
        } else {
            createImageViewer(file);
        }
    }

    /**
     * Creates a comic viewer from an image directory.
     */
    private void createImageViewer(ReflectFile rootDir) {
        viewer = new ComicContentSource(context, rootDir.getAbsolutePath(), filePath, archive);
    }

    /**
     * Creates a comic viewer from a single file; a missing or unreadable file is reported to the
     * listener.
     */
    private void createFallbackViewer(ReflectFile file) {
        try {
            viewer = new EncryptedZipContentSource(file, filePath, archive);
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onError(errorType = ErrorType.FILE_NOT_FOUND, e);
            }
        } catch (IOException e) {
            // Any other I/O failure is reported to the listener as an I/O error.
            if (listener != null) {
                listener.onError(errorType = ErrorType.IO_ERROR, e);
            }
        }
    }

    @Override
    public PublicationSource createReader() {
        // Null when openContent built no viewer.
        return viewer;
    }

    @Override
    public PackSource createWriter() {
        return viewer.getRendition();
    }

    @Override
    public void setListener(PageDisplayMode listener) {
        viewer.setDisplayMode(listener);
    }

}
