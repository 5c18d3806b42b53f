/*
 * Static helpers that build display text: joining author names, and choosing a label string by
 * type code and build variant.
 */
package app.books.api;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.FormatUtils;

public abstract class TextFormatter {

	public static String joinNames(List authors) {
		StringBuilder s = new StringBuilder();
		s.setLength(0);
		int len;
		// The loop's update step appends each name after the body adds the separator, so [A, B]
		// gives A / B and an empty list gives an empty string.
		for (Iterator iterator = authors.iterator(); iterator.hasNext(); s.append(((AuthorInfo)iterator.next()).getAuthorName())){
			len = s.length();
			if (len > 0) {
				s.append(" / ");
			}
		}
		return s.toString();
	}

	public static String resolveLabel(int typeCode, int value, String text, int altValue, Context context){
		if (typeCode == 1) {
			if (BuildVariant.isTwBuild()) {
				return FormatUtils.formatYuan(value);
			}
			if (BuildVariant.isThBuild()) {
				return FormatUtils.formatBaht(value);
			}
			// 文言が無い場合は値から生成する
			if (text == null) {
				return FormatUtils.formatWithPattern(value, context);
			}
			return text;
		}
		// When isTwBuild or isThBuild is true, value is formatted as for code 1. Otherwise one
		// fixed string resource is returned, and unlisted codes fall through to null.
		if (typeCode == 2 || typeCode == 3 || typeCode == 5) {
			if (BuildVariant.isTwBuild()) {
				return FormatUtils.formatYuan(value);
			}
			if (BuildVariant.isThBuild()) {
				return FormatUtils.formatBaht(value);
			}
			return context.getString(2131755472);
		}
		if (typeCode == 4) {
			return FormatUtils.formatCount(altValue, context);
		}
		return null;
	}
}
