package app.book.storage;

import java.io.Serializable;

/**
 * Serializable holder of one book's identifiers. uuid has no setter here.
 */
public class BookInfo implements Serializable {
	/**
	 * Version labels, kept as plain strings.
	 */
	public static abstract class Versions {
		public static String VERSION_2 = "v2";
		public static String VERSION_1 = "v1";
	}

	private String uuid;
	private String title;
	private String bookId;
	private String revisionDate;
	private String version;
	private String thumbnailUrl;

  /**
   * uuidを返します。
   * @return uuid
   */
	public String getUuid() {
		return uuid;
	}
  /**
   * titleを返します。
   * @return title
   */
	public String getTitle() {
		return title;
	}
  /**
   * bookidを返します。
   * @return bookid
   */
	public String getBookId() {
		return bookId;
	}
  /**
   * revisionDateを返します。
   * @return String
   */
	public String getRevisionDate() {
		return revisionDate;
	}

  /**
   * IDを返します
   * @return id
   */
	public String getId() {
		if(bookId != null) {
			return bookId;
		}

		if(title != null) {
			return title;
		}

		return uuid;
	}

  /**
   * versionを返します
   * @return version
   */
	public String getVersion() {
		return version;
	}

  /**
   * サムネイルのURLを返します
   * @return thumbnailUrl
   */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

  /**
   * タイトルを指定します
   * @param title
   */
	public void setTitle(String title) {
		this.title = title;
	}

  /**
   * bookidを指定します
   * @param bookId
   */
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

  /**
   * revisionDateを指定します
   * @param revisionDate
   */
	public void setRevisionDate(String revisionDate) {
		this.revisionDate = revisionDate;
	}

  /**
   * versionを指定します
   * @param version
   */
	public void setVersion(String version) {
		this.version = version;
	}

  /**
   * thumbnailUrlを指定します
   * @param thumbnailUrl
   */
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
}
