/*
 * Reads a bookshelf skin's layout from an XML design file, taken from the app's assets under
 * "skins/" or from its private files. It also builds the names and paths of a skin's design,
 * bookshelf image, thumbnail and cover files. The constructor pull-parses the design: the
 * BookshelfSkin element gives name, kana and background colour, and each book element becomes a
 * BookPlacement. Read and parse failures are logged when logging is on. applySkin runs a skin's
 * downloads and records its version only when all of them succeed.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Xml;
import android.view.Gravity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.exceptions.AssetException;
import app.db.SkinDao2;
import app.download.DownloadServices;
import app.valvizo.ReflectFile;
import app.sync.BookDownloader;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.xmlpull.v1.XmlPullParser;

import util001.framework.init.CA;

public class BookshelfSkin {
  public static String skinPrefix = "skin-";
  public static String itemPrefix = "item_";

  public static String skinDirectory = "skins/v2/";
  public static String backgroundFileName = "background.jpg";
  public static String skinMappingPath = "skins/v2/skin_mapping.xml";

  /**
   * Holds one BookPlacement per book element parsed; only its size is exposed, through bookCount.
   */
  private final List books;
  private String skinId;
  private boolean fromAssets;
  private int backgroundColor;
  private int bookCount;
  private String name;
  private String kana;
  private Context context;

  public BookshelfSkin(Context context, String skinId, boolean fromAssets) {
    this.books = new ArrayList<>();
    this.context = context;
    this.skinId = skinId;
    this.fromAssets = fromAssets;
    backgroundColor = Color.BLACK;

    // A skin id equal to CA.QB returns before any file is read, leaving no placements, a book
    // count of 0, and null name and kana.
    if (java.util.Objects.equals(CA.QB, skinId)) {
			return;
		}

		InputStream inputStream = null;

    try {
			// For skin id "abc" a bundled skin opens the asset "skins/skin-abc-design.xml", and a
			// downloaded one opens "skin-abc-design.xml" from private files.
			if (fromAssets) {
				inputStream = context.getAssets().open("skins/" + getDesignFileName(skinId));
			} else {
				inputStream = context.openFileInput(getDesignFileName(skinId));
			}

      final XmlPullParser parser = Xml.newPullParser();

      this.skinId = skinId;

      parser.setInput(inputStream, null);

      int type = parser.getEventType();

      while (type != XmlPullParser.END_DOCUMENT) {
				// getName is null for events that are not tags, and only START_TAG events are
				// acted on.
				final String name = parser.getName();
				switch (type) {
					case XmlPullParser.START_TAG:
						if ("BookshelfSkin".equals(name)) {
							setName(parser.getAttributeValue(null, "name"));
							setKana(parser.getAttributeValue(null, "kana"));

              final String value = parser.getAttributeValue(null, "background");
              // Without the attribute, or when it is not valid hex, the colour stays black;
              // "336699" gives 0xFF336699.
              if (value != null) {
								try {
									// hex RGB value; alpha is forced to opaque
									backgroundColor = Integer.parseInt(value, 16) | 0xFF000000;
								} catch (NumberFormatException ignored) {

								}
							}
						} else if ("book".equals(name)) {
                BookPlacement picker = new BookPlacement();
                // A missing or non-numeric x, y, w or h throws into the general catch below, which
                // ends parsing and keeps the books already added.
                picker.x = Integer.parseInt(parser.getAttributeValue(null, "x"));
                picker.y = Integer.parseInt(parser.getAttributeValue(null, "y"));
                picker.width = Integer.parseInt(parser.getAttributeValue(null, "w"));
                picker.height = Integer.parseInt(parser.getAttributeValue(null, "h"));

                // Any xpos other than left or right centres the book horizontally, and the ypos
                // flag is ORed in next, so right and top give END | TOP.
                String aligX = parser.getAttributeValue(null, "xpos");
                if (aligX.equals("left")) {
									picker.gravity |= Gravity.START;
								} else if (aligX.equals("right")) {
									picker.gravity |= Gravity.END;
								} else if (aligX.equals("center")) {
									picker.gravity |= Gravity.CENTER_HORIZONTAL;
								} else {
									picker.gravity |= Gravity.CENTER_HORIZONTAL;
								}

								String aligY = parser.getAttributeValue(null, "ypos");
								if (aligY.equals("top")) {
									picker.gravity |= Gravity.TOP;
								} else if (aligY.equals("bottom")) {
									picker.gravity |= Gravity.BOTTOM;
								} else if (aligY.equals("center")) {
									picker.gravity |= Gravity.CENTER_VERTICAL;
								} else {
									picker.gravity |= Gravity.CENTER_VERTICAL;
								}

                books.add(picker);
              }
						break;
				}

        type = parser.next();
      }
    } catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("failed to read skin design for id=" + skinId, e);
			}
		} catch (Exception e) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("XML Parse Error", e);
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {

				}
			}
		}

    // Runs after success or any caught failure, so the count covers only the book elements read
    // before parsing stopped.
    bookCount = books.size();
  }

  public static void deleteSkinFiles(String skinId, Context context) {
    context.deleteFile(getDesignFileName(skinId));
    context.deleteFile(getBookshelfImageName(skinId));
  }

	public static String getSkinPath(String skinId) {
		return skinDirectory + skinId;
	}

  public static String getBackgroundFileName() {
  	return backgroundFileName;
  }

	public static String getBackgroundPath(String skinId) {
    return skinDirectory + skinId + CA.xa + backgroundFileName;
  }

  /**
   * For id "abc" this gives "skin-abc-bookshelf.png"; getCoverPath uses the same name inside the
   * cover folder of the files directory.
   */
  public static String getBookshelfImageName(String skinId) {
    return skinPrefix + skinId + "-bookshelf.png";
  }

	public static String getCoverPath(String skinId, Context context) {
		return context.getFilesDir().getAbsolutePath() + "/cover/" + skinPrefix + skinId + "-bookshelf.png";
	}

	public static String getSmallCoverPath(String skinId, Context context) {
		return context.getFilesDir().getAbsolutePath() + "/cover/" + skinPrefix + skinId + "-bookshelf-small.png";
	}

  public static String getDesignFileName(String skinId) {
    return skinPrefix + skinId + "-design.xml";
  }

	static String getThumbnailFileName(String skinId) {
		return skinPrefix + skinId + "-thumbnail.png";
	}

	/** Shows the skin's thumbnail: a bundled skin's from the assets, a downloaded one's from the app's files; none when unreadable. */
	public static void loadThumbnail(Context context, boolean bundled, String skinId, ImageView view) {
		// try-with-resources closes the stream; a stream that cannot be decoded gives a null
		// bitmap and clears the view.
		try (InputStream in = bundled ? context.getAssets().open("skins/" + getThumbnailFileName(skinId))
				: context.openFileInput(getThumbnailFileName(skinId))) {
			view.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			view.setImageBitmap(null);
		}
	}

	/**
	 * True only when the version text is non-empty and both the design file and the bookshelf
	 * image exist in private files.
	 */
	public static boolean isSkinCached(Context context, String skinId, String versionText) {
		return !EpubTextUtils.isNullOrEmpty(versionText)
				&& context.getFileStreamPath(BookshelfSkin.getDesignFileName(skinId)).exists()
				&& context.getFileStreamPath(BookshelfSkin.getBookshelfImageName(skinId)).exists();
	}

	/**
	 * Position and size of one book slot; gravity starts at 0 and gets one horizontal and one
	 * vertical Gravity flag.
	 */
	public static class BookPlacement {
		public int x;
		public int y;
		public int width;
		public int height;
		public int gravity;

		BookPlacement() {
		}
	}

	public static void applySkin(final SkinDao2.SkinDetail skinDetail, final SkinDao2 skinDao, final Context context) {
		// A null or empty file version counts as 1, and "3" records version 3.
		int version = (EpubTextUtils.isNullOrEmpty(skinDetail.fileVersion))
				? 1 : Integer.parseInt(skinDetail.fileVersion);

		try {
			// The three downloads run in order, and any caught exception skips the rest, so the
			// stored version changes only after all of them succeed.
			DownloadServices.getInstance().getContentDownloader().downloadBookDefault(
					context, skinDetail.skinId, null);
			ReflectFile reflectFile = DownloadServices.getInstance().getFileDownloader().downloadFile(
					context, skinDetail.skinId, null);
			BookDownloader.download(context, skinDao, skinDetail.skinId, reflectFile.getName());

			skinDao.updateDownloadedVersion(skinDetail.skinId, version);
		} catch (IOException ignored) {

		} catch (BookDownloader.MissingEntryException ignored) {

		} catch (AssetException ignored) {

		}
	}

	public int getBookCount() {
		return bookCount;
	}

	public String getSkinId() {
		return skinId;
	}

	public boolean isFromAssets() {
		return fromAssets;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKana(String kana) {
		this.kana = kana;
	}
}
