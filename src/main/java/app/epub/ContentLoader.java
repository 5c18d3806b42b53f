/*
 * Opens a book file as soon as the object is constructed, picking a loading path from the
 * password, content and encrypted strings. The resulting reader then serves the PublicationSource,
 * PackSource and display-mode calls. If ApplicationStatus is not ready, or a path yields nothing,
 * reader stays null. Failures are passed to the listener along with an error type instead of being
 * thrown.
 */
package app.epub;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import epub.PackSource;
import epub.PageDisplayMode;
import epub.PlainStreamReader;
import epub.PublicationSource;
import epub.Rendition2;
import epub.TocListener;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.UriSource;

import app.valvizo.ReflectFile;
import app.license.BookSource;
import app.license.CryptoUtil;

public class ContentLoader extends UriSource {

	private TocListener reader;
	private String password;
	private final String content;
	private final String encrypted;
	private BookSource keySource;
	private String options;
	private HashMap properties;

	/**
	 * Create loader
	 * 
	 * @param uri Document URI
	 * @param callback Callback
	 */
	public ContentLoader(Uri uri, UriSource.ErrorListener callback, String password, String content, String encrypted) {
		// Delegates with no book source, options or properties.
		this(uri, callback, password, content, encrypted, null, null, null);
	}

	public ContentLoader(Uri uri, ErrorListener callback, String password, String content, String encrypted, BookSource source, String options, HashMap properties) {
		super(uri, callback);
		this.listener = callback;
		this.password = password;
		this.content = content;
		this.encrypted = encrypted;
		this.keySource = source;
		this.options = options;
		this.properties = properties;
		load();
	}

	/**
	 * A null or empty password opens the file unencrypted. A non-empty password with null content
	 * decrypts the encrypted string first. Otherwise the content bytes go straight to the
	 * encrypted container.
	 */
	private void load() {
		if (password == null) {
			loadUnencrypted();
			return;
		}
		int passwordLength = password.length();
		if (passwordLength > 0) {
			if (content == null) {
				loadWithPassword();
				return;
			}
			loadWithKey();
			return;
		}
		loadUnencrypted();
	}

	private void loadWithKey() {
		boolean ready = ApplicationStatus.isReady();
		if (!ready) {
			return;
		}

		try {
			ReflectFile file = new ReflectFile(getFilePath());
			// content.getBytes() uses the platform default charset.
			reader = new EncryptedEpubContainer(file, content.getBytes(), password, keySource, options, properties);
		} catch (FileNotFoundException e) {
			if (listener == null) {
				return;
			}
			errorType = ErrorType.FILE_NOT_FOUND;
			listener.onError(errorType, e);
		} catch (IOException e) {
			// Any other I/O failure is reported to the listener as an I/O error.
			if (listener == null) {
				return;
			}
			errorType = ErrorType.IO_ERROR;
			listener.onError(errorType, e);
		}
	}

	private void loadUnencrypted() {
		boolean ready = ApplicationStatus.isReady();
		if (!ready) {
			return;
		}
		try {
			ReflectFile file = new ReflectFile(getFilePath());
			// isFile is true when the path is not a regular file. A directory then also gets a
			// PlainStreamReader, and any other path returns with reader left null.
			boolean isFile = !file.isFile();
			if (isFile) {
				isFile = file.isDirectory();
				if (!isFile) {
					return;
				}
				reader = new PlainStreamReader(getFilePath());
				return;
			}
			reader = new PlainStreamReader(getFilePath());
			return;
		} catch (FileNotFoundException e) {
			if (listener == null) {
				return;
			}
			errorType = ErrorType.FILE_NOT_FOUND;
			listener.onError(errorType, e);
		} catch (IOException e) {
			if (listener == null) {
				return;
			}
			errorType = ErrorType.IO_ERROR;
			listener.onError(errorType, e);
		}
	}

	private void loadWithPassword() {
		boolean ready = ApplicationStatus.isReady();
		if (!ready) {
			return;
		}
		try {
			ReflectFile file = new ReflectFile(getFilePath());
			// ISO-8859-1 maps each char up to 255 to a single byte. The recovered bytes are then
			// decrypted with the password before the container is built.
			InputStream input = new ByteArrayInputStream(encrypted.getBytes("iso-8859-1"));
			byte[] bytes = CryptoUtil.readEncryptedStream(input, password.toCharArray());
			reader = new EncryptedEpubContainer(file, bytes, password, keySource, options, null);
		} catch (FileNotFoundException e) {
			if (listener == null) {
				return;
			}
			errorType = ErrorType.FILE_NOT_FOUND;
			listener.onError(errorType, e);
		} catch (IOException e) {
			if (listener == null) {
				return;
			}
			errorType = ErrorType.IO_ERROR;
			listener.onError(errorType, e);
		}
	}

	public TocListener getReader() {
		return reader;
	}

	/**
	 * Both getSource and createWriter return the rendition of the current reader.
	 */
	public Rendition2 getSource() {
		return getReader().getRendition();
	}

	@Override
	public PublicationSource createReader() {
		return getReader();
	}

	@Override
	public PackSource createWriter() {
		return getSource();
	}

	@Override
	public void setListener(PageDisplayMode mode) {
		getReader().setDisplayMode(mode);
	}
}
