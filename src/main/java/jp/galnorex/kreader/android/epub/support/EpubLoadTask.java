/*
 * Loads an EPUB book's layout metadata in the background. It reads META-INF/container.xml from the
 * book's zip archive to find the package documents (paths ending in .opf), then scans each one
 * line by line for fixed-layout or omf:version meta tags and records the result on the BookItem.
 * onPreExecute shows a wait dialog, doInBackground runs readPublication, and onPostExecute passes
 * its result to handleResult, which dismisses the dialog and reports success or failure to the
 * callback.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Dialog;
import android.content.Context;

import app.dialog.WaitDialog;
import app.valvizo.ReflectZipFile;
import app.book.storage.BookItem;
import xml.ResponseDocument;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;

public class EpubLoadTask extends AsyncTaskWrapper {

	public static interface ResultCallback {
        public void onSuccess();    
        public void onFailure();
    }

    private BookItem settings;
    private Context context;
    private ResultCallback listener;
    private Dialog dialog;

	public EpubLoadTask(BookItem parameter, Context ctx, ResultCallback cb) {
		settings = parameter;
        context = ctx;
        listener = cb;
	}
    
    /**
     * A null result means readPublication finished without an exception. The dialog check covers
     * the case where onPreExecute never created one.
     */
    protected void handleResult(Exception result) {
        super.onPostExecute(result);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            if (result != null) {
                listener.onFailure();
            } else {
                listener.onSuccess();
            }
        }
    }

	protected Exception readPublication(Void... arg0) {
	    
        InputStream compressed = null;
        InputStream decompressed = null;
        InputStreamReader decoded = null;
        BufferedReader pre = null;
	    try {
	        
            ReflectZipFile zipFile = new ReflectZipFile(settings.getLoader(context));
            ZipEntry containerEntry = zipFile.getEntry("META-INF/container.xml");
            compressed = zipFile.getInputStream(containerEntry);

	        // Collect the package document paths listed in container.xml
	        ResponseDocument container = new ResponseDocument(compressed);
	        List<String> opfFilePaths = new ArrayList<String>();
	        Collection<ResponseDocument.ResponseElement> rootFileElements = container.getRoot()
	                .getChild("rootfiles").getChildren("rootfile");

	        for (ResponseDocument.ResponseElement element : rootFileElements) {
	            // matches needs the whole string to fit the pattern, so "OEBPS/content.opf" is
	            // kept but "content.opf.bak" is dropped.
	            if (element.getAttribute("full-path").matches(".*\\.opf")) {
	                opfFilePaths.add(element.getAttribute("full-path"));
	            }
	        }
	        
            // Look for layout metadata in each package document
            for (String filePath : opfFilePaths) {
                ZipEntry contentEntry = zipFile.getEntry(filePath);
                // Closes the streams of the previous package document before opening the next
                // entry. On the first pass pre is still null and this closes the container.xml
                // stream.
                closeQuietly(pre);
                closeQuietly(compressed);
                compressed = zipFile.getInputStream(contentEntry);
                decoded = new InputStreamReader(compressed);
                pre = new BufferedReader(decoded);
                String l;
                // Each line is tested on its own, so a meta tag split across lines is not
                // detected.
                while ((l = pre.readLine()) != null) {
                    if (l.matches(
                            ".*<meta property=\"rendition:layout\">pre-paginated<\\/meta>.*")
                            || l.matches(
                                    ".*<meta name=\"fixed-layout\" content=\"true\" \\/>.*")
                            || l.matches(
                                    ".*<opf:meta property=\"rendition:layout\">pre-paginated<\\/opf:meta>.*")) {
                        // A fixed-layout marker sets the read flag with omfVersion false. The
                        // break only ends the scan of this package document, so a later package
                        // document in opfFilePaths can overwrite these flags.
                        settings.setRead(true);
                        settings.setOmfVersion(false);
                        break;
                    } else if (l.matches(".*<meta property=\"omf:version\" >.*")) {
                        settings.setRead(true);
                        settings.setOmfVersion(true);
                        break;
                    }
                }
            }

	    } catch (Exception e) {
	        e.printStackTrace();  
	        return e;
        } finally {
            // Closes whatever streams are still open on every exit path. An IOException from close
            // is only printed and does not change the returned result.
            if (compressed != null) {
                try {
                    compressed.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (decompressed != null) {
                try {
                    decompressed.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (decoded != null) {
                try {
                    decoded.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (pre != null) {
                try {
                    pre.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

	/**
	 * Used between package documents so a failed close does not stop the loop.
	 */
	private static void closeQuietly(Closeable c) {
	    if (c != null) {
	        try {
	            c.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	}

	@Override
	protected Object doInBackground(Object[] params) {
	    // Forwards the task parameters to readPublication, which ignores them.
	    return readPublication((Void[]) params);
	}

	@Override
	protected void onPreExecute() {
	    // The dialog is created here and stays in the field until handleResult dismisses it.
	    dialog = new WaitDialog(context);
	    dialog.show();
	    super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object result) {
	    // doInBackground only returns an Exception or null, so this cast holds.
	    handleResult((Exception) result);
	}
}
