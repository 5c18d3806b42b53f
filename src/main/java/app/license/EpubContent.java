/*
 * Bundles a book's bytes, hash, title, version and metadata with the LicenseInfo they were loaded
 * under, and only the license field is non-final. isAllowed combines two metadata checks, and each
 * check needs a non-null BookSource whose paired key and value strings are both non-empty.
 * getEncryptGeneration reads its number from the license.
 */
package app.license;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class EpubContent
{
    /**
     * Parsed once at class load to 10240; it is static and non-final, so there is one shared value
     * that any caller can reassign.
     */
    public static int bufferSize = Integer.parseInt("10240");
    private final byte data[];
  private final String hash;
  private final BookSource meta;
    private final String title;
    private final NamedNumber versionInfo;
  private final boolean encrypted;
  private LicenseInfo license;

    public EpubContent(LicenseInfo licenseinfo, String title, boolean encrypted, NamedNumber namednumber, BookSource booksource, byte abyte0[], String s)
    {
        license = licenseinfo;
        this.title = title;
        this.encrypted = encrypted;
        versionInfo = namednumber;
        meta = booksource;
        data = abyte0;
        hash = s;
    }

    public String getHash()
    {
        return hash;
    }

    public int getEncryptGeneration()
    {
        // Delegates to the license, so it throws NullPointerException when the content was built
        // with a null LicenseInfo.
        return getLicense().getEpubContentsEncryptGeneration();
    }

    public NamedNumber getVersionInfo()
    {
        return versionInfo;
    }

    public byte[] getData()
    {
        return data;
    }

    public BookSource getMeta()
    {
        return meta;
    }

    public final LicenseInfo getLicense()
    {
        return license;
    }

    public String getTitle()
    {
        return title;
    }

  // True when meta is present and both of its first two values are non-empty.
  public boolean hasInvalidMeta() {
    if (this.meta == null) {
      return false;
    }
    if (EpubTextUtils.isNullOrEmpty(this.meta.getMetaKey())) {
      return false;
    }
    if (EpubTextUtils.isNullOrEmpty(this.meta.getMetaValue())) {
      return false;
    }
    return true;
  }

    // True when meta is present and both of its last two values are non-empty.
    public boolean hasInvalidMetaFlags()
    {
        boolean flag = false;
        if(meta != null) {
            if(!EpubTextUtils.isNullOrEmpty(meta.getFlagsKey()))
                if(!EpubTextUtils.isNullOrEmpty(meta.getFlagsValue()))
                    flag = true;
        }
        return flag;
    }

    /**
     * True when either check passes; false only when both the flags pair and the key/value pair
     * are missing or empty, so a null meta gives false.
     */
    public boolean isAllowed()
    {
        boolean flag = true;
        if(!hasInvalidMetaFlags()) {
            if(!hasInvalidMeta())
                flag = false;
        }
        return flag;
    }
}
