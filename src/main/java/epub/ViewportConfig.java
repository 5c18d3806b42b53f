/*
 * Parses the content value of a viewport meta tag into a value object holding width, height, three
 * scale values, a user-scalable flag and a density field, each starting unset as NaN or null.
 * parse creates an instance and scans the string once: parseContent skips delimiters and hands
 * each directive start to parseDirective, which splits out a name and a value and passes them to
 * applyDirective. applyDirective converts the value with parseLength, parseScale or
 * parseUserScalable and stores it, so later directives overwrite earlier ones. equals and hashCode
 * compare the stored fields, treating NaN as equal to NaN.
 */
package epub;

/**
 * `<meta name="viewport">` の `content` 属性値を保持する値オブジェクト。
 * <p>
 * 本クラスは `content` 属性値しか保持せず、パースした後は元の content 値を保持しない。<br>
 * このため、<b>同じ値を持つ `ViewportConfig` オブジェクトは異なる `content`
 * 値から作られている可能性がある。</b><br>
 * <br>
 * <ul>
 * <li>エラーを出力することはなく、解釈可能なディレクティブだけを解釈する。</li>
 * <li>長さ・倍率のディレクティブに負の数値が指定された場合、その指定は無視する。</li>
 * <li>重複したディレクティブ指定があった場合には、後に指定されたものを採用する。</li>
 * </ul>
 *
 * @see #parse(String)
 */
public class ViewportConfig {

	private double width = Double.NaN;

	private double height = Double.NaN;
	/**
	 * `initial-scale`の値。未指定のときは`NaN`。<br>
	 */
	private double initialScale = Double.NaN;
	private double minimumScale = Double.NaN;
	private double maximumScale = Double.NaN;

	private Boolean userScalable = null;

	private double targetDensityDpi = Double.NaN;

	/**
	 * NaN never equals itself under ==, so two unset fields are matched explicitly:
	 * isSameValue(NaN, NaN) is true and isSameValue(NaN, 1) is false.
	 */
	private static boolean isSameValue(double a, double b) {
		if (Double.isNaN(a)) {
			return Double.isNaN(b);
		} else {
			if (Double.isNaN(b)) {
				return false;
			} else {
				return a == b;
			}
		}
	}

	private static boolean isTokenDelimiter(int c) {
		return isListSeparator(c) || isSpaceOrEquals(c);
	}

	/**
	 * ディレクティブ同士の区切り文字 (`;` または `,`) かどうか。
	 */
	private static boolean isListSeparator(int c) {
		return c == ';' || c == ',';
	}

	/**
	 * Ends the gap after a name, so whitespace alone does not; only '=' or a list separator does.
	 */
	private static boolean isKeySeparator(int c) {
		return isListSeparator(c) || c == '=';
	}

	private static boolean isWhitespace(int c) {
		return c == '\t' || c == '\n' || c == '\r' || c == ' ';
	}
	private static boolean isSpaceOrEquals(int c) {
		return isWhitespace(c) || c == '=';
	}

	public static ViewportConfig parse(String content) {
		final ViewportConfig vc = new ViewportConfig();
		vc.parseContent(content);
		return vc;
	}
	/**
	 * content 全体を区切り文字ごとにディレクティブとして読み取り、各値を設定する。
	 */
	private void parseContent(String content) {
		int i = 0;
		outer:
		while (i < content.length()) {
			while (i < content.length() && isTokenDelimiter(content.charAt(i))) {
				++i;
			}
			if (i < content.length()) {
				// content at i is not a delimiter, so the name loop in parseDirective moves at
				// least one character and the outer loop always advances.
				i = parseDirective(content, i);
			} else {
				break outer;
			}
		}
	}

	private int parseDirective(String content, int start) {
		int i = start;

		read_name: {
			while (i < content.length() && !isTokenDelimiter(content.charAt(i))) {
				++i;
			}
			// A name followed directly by the end or by ';' or ',' has no value and is dropped,
			// and the scan resumes at that separator.
			if (i >= content.length() || isListSeparator(content.charAt(i))) {
				return i;
			}
		}
		final String name = content.substring(start, i);

		read_delim: {
			// Any characters up to '=' are skipped here, so "width foo=3" still gives the name
			// width and the value 3.
			while (i < content.length() && !isKeySeparator(content.charAt(i))) {
				++i;
			}
			if (i >= content.length() || isListSeparator(content.charAt(i))) {
				return i;
			}
		}
		read_value: {
			// Skips the '=' and any whitespace or repeated '=' before the value starts.
			while (i < content.length() && isSpaceOrEquals(content.charAt(i))) {
				++i;
			}
			if (i >= content.length() || isListSeparator(content.charAt(i))) {
				return i;
			}
		}
		final int valueStart = i;
		read_value_end: {
			// For "initial-scale = 2.0, width=600" this stops at ',' with the value "2.0", and the
			// outer loop then reads width.
			while (i < content.length() && !isTokenDelimiter(content.charAt(i))) {
				++i;
			}
			applyDirective(name, content.substring(valueStart, i));
		}
		return i;
	}

	/**
	 * Device keywords map to -1 and -2, and numbers are clamped to the range 1 to 10000, so "0.5"
	 * gives 1 and "20000" gives 10000. A negative number gives NaN, which the caller ignores, and
	 * non-numeric text gives 1.
	 */
	private static double parseLength(String s) {
		if ("device-width".equalsIgnoreCase(s)) {
			return -1;
		} else if ("device-height".equalsIgnoreCase(s)) {
			return -2;
		}

		final double value;
		try {
			value = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 1;
		}
		if (value < 0) {
			return Double.NaN;
		}
		return Math.min(
				Math.max(value, 1),
				10000);
	}

	/**
	 * The keywords yes, device-width and device-height give true and no gives false. A number
	 * gives true when its magnitude is at least 1, so "0.5" is false and "-2" is true. Unparseable
	 * text gives false.
	 */
	private static boolean parseUserScalable(String s) {
		if ("yes".equalsIgnoreCase(s)) {
			return true;
		} else if ("device-width".equalsIgnoreCase(s)) {
			return true;
		} else if ("device-height".equalsIgnoreCase(s)) {
			return true;
		} else if ("no".equalsIgnoreCase(s)) {
			return false;
		}

		final double value;
		try {
			value = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return false;
		}
		return (value <= -1 ||
				(1 <= value));
	}

	/**
	 * Scales are clamped to the range 0.1 to 10. "yes" gives 1, device keywords give 10,
	 * unparseable text gives 0.1 and negative numbers give NaN.
	 */
	private static double parseScale(String s) {
		if ("yes".equalsIgnoreCase(s)) {
			return 1;
		} else if ("device-width".equalsIgnoreCase(s)) {
			return 10;
		} else if ("device-height".equalsIgnoreCase(s)) {
			return 10;
		}

		final double value;
		try {
			value = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0.1;
		}
		if (value < 0) {
			return Double.NaN;
		}
		return Math.min(
				Math.max(value, 0.1),
				10);
	}

	/**
	 * Names match case-insensitively and unknown names are ignored. A NaN result returns early, so
	 * an earlier valid value survives a later negative one.
	 */
	private void applyDirective(String name, String value) {
		if ("width".equalsIgnoreCase(name)) {
			final double lengthValue = parseLength(value);
			if (Double.isNaN(lengthValue)) {
				// error
				return;
			} else {
				this.width = lengthValue;
			}
		} else if ("height".equalsIgnoreCase(name)) {
			final double lengthValue = parseLength(value);
			if (Double.isNaN(lengthValue)) {
				// error
				return;
			} else {
				this.height = lengthValue;
			}
		} else if ("initial-scale".equalsIgnoreCase(name)) {
			final double scaleValue = parseScale(value);
			if (Double.isNaN(scaleValue)) {
				// error
				return;
			} else {
				this.initialScale = scaleValue;
			}
		} else if ("minimum-scale".equalsIgnoreCase(name)) {
			final double scaleValue = parseScale(value);
			if (Double.isNaN(scaleValue)) {
				// error
				return;
			} else {
				this.minimumScale = scaleValue;
			}
		} else if ("maximum-scale".equalsIgnoreCase(name)) {
			final double scaleValue = parseScale(value);
			if (Double.isNaN(scaleValue)) {
				// error
				return;
			} else {
				this.maximumScale = scaleValue;
			}
		} else if ("user-scalable".equalsIgnoreCase(name)) {
			final boolean booleanValue = parseUserScalable(value);
			// Always assigned, because parseUserScalable has no rejecting result.
			this.userScalable = booleanValue;
		} else if ("target-densityDpi".equalsIgnoreCase(name)) {
			// TODO implement me! 
		}
	}

	/**
	 * @return `height` の値。`device-width` は -1、`device-height` は -2、未指定のときは `NaN`。
	 */
	public double getHeight() {
		return height;
	}
	/**
	 * @return `width` の値。`device-width` は -1、`device-height` は -2、未指定のときは `NaN`。
	 */
	public double getWidth() {
		return width;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ViewportConfig) {
			final ViewportConfig that = (ViewportConfig) obj;
			return isSameValue(this.width, that.width) &&
					isSameValue(this.height, that.height) &&
					isSameValue(this.initialScale, that.initialScale) &&
					isSameValue(this.minimumScale, that.minimumScale) &&
					isSameValue(this.maximumScale, that.maximumScale) &&
					isSameValue(this.targetDensityDpi, that.targetDensityDpi) &&
					((this.userScalable != null)?
							(this.userScalable.equals(that.userScalable)) :
							(that.userScalable == null));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// userScalable が未指定のときは null
		final Object userScalableHashCode = (this.userScalable == null) ?
				null :
				this.userScalable.hashCode();

		// Each double is folded in through its bit pattern; doubleToLongBits maps every NaN to one
		// pattern, so unset fields hash alike, matching equals.
		long hashCode =
				(((((Double.doubleToLongBits(this.width) * 31) ^
				Double.doubleToLongBits(this.height)) * 31 ^
				Double.doubleToLongBits(this.initialScale)) * 31 ^
				Double.doubleToLongBits(this.minimumScale)) * 31 ^
				Double.doubleToLongBits(this.maximumScale)) * 31 ^
				Double.doubleToLongBits(this.targetDensityDpi);

		// The flag joins the hash only when it has been set.
		if (userScalableHashCode == null) {
			return Long.hashCode(hashCode);
		} else {
			hashCode = (hashCode * 31) ^ userScalableHashCode.hashCode();
			return Long.hashCode(hashCode);
		}
	}

}
