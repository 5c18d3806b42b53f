/*
 * Pairs each book format with a numeric code and the file extension it uses, and maps a stored
 * code back to its format.
 */
package jp.galnorex.kreader.android.epub.support;

import util001.framework.init.AppStrings;

/**
 * 書籍形式
 */
public enum BookFormat {
	/** 通常形式 */
	NORMAL(0, ".epub"),

	/**
	 * ハイスピード
	 */
	HISPEED(1, AppStrings.hispeedExtension);
	
	private final int code;
	public final String extension;
	
	BookFormat(int code, String extension) {
		this.code = code;
		this.extension = extension;
	}
	
	public int getCode() {
		return code;
	}
	
    /**
     * Scans values() in order; an unknown code returns null, so callers must handle that case.
     */
    public static BookFormat fromCode(int code) {
    	for (BookFormat t : BookFormat.values()) {
    		if(t.getCode() == code) return t;
    	}
    	return null;
    }
}
