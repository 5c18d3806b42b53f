package app.epubcfi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for EPUB Canonical Fragment Identifiers (EPUB CFI).
 *
 * <p>{@link #parse} turns a CFI path such as {@code /6/4[chap01ref]!/4/2/1:3}
 * into a list of {@link CfiStep}s. The other helpers work on full
 * {@code epubcfi(...)} strings.
 */
public final class EpubCfi {
    private static final Pattern BANG_ASSERTION_PATTERN =
            Pattern.compile("\\[(\\^.|[^^])*?]!");
    private static final Pattern SEGMENT_PATTERN =
            Pattern.compile("(\\^.|\\[(?:\\^.|[^\\^])*?\\])|,");
    private static final Pattern EPUBCFI_PREFIX_PATTERN =
            Pattern.compile("^epubcfi\\(/6/([2468]|[1-9]\\d*[02468])\\D");

    private final String source;
    private int cursor;

    private EpubCfi(String epubCfi) {
        // Checked up front so parse(null) fails with NullPointerException rather than
        // CfiParseException.
        if (epubCfi == null) throw new NullPointerException();
        this.source = epubCfi;
        this.cursor = 0;
    }

    /**
     * Extracts the 0-based spine index from a CFI of the form
     * {@code epubcfi(/6/ITEM...)} where {@code ITEM} is a positive even
     * number followed by a non-digit. Returns {@code -1} if the input is not
     * in that format.
     */
    public static int parseSpineIndex(String epubCfi) {
        Matcher matcher = EPUBCFI_PREFIX_PATTERN.matcher(epubCfi);
        if (!matcher.find()) {
            return -1;
        }
        // Example: "epubcfi(/6/14!/4)" gives group 1 "14", so the index is 14 / 2 - 1 = 6.
        String itemNumberAsString = matcher.group(1);
        if (itemNumberAsString == null) {
            return -1;
        }
        // Step 2 is the first spine item, step 4 the second, and so on.
        return Integer.parseInt(itemNumberAsString) / 2 - 1;
    }

    /** Returns true if the CFI has exactly three comma-separated parts. */
    public static boolean hasThreeParts(String cfi) {
        return splitParts(cfi).size() == 3;
    }

    private boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    public static boolean isWellFormed(String cfi) {
        return cfi.startsWith("epubcfi(") && cfi.endsWith(")");
    }

    private boolean isOffsetDelimiter(char c) {
        return (c == ':') || (c == '~') || (c == '@');
    }

    private String readBracketed() throws CfiParseException {
        StringBuilder stringBuffer = new StringBuilder();

        // Stops before the closing ']' without consuming it; "^" makes the next character literal,
        // so "^]" adds "]".
        while (cursor < source.length() && source.charAt(cursor) != ']') {
            if (source.charAt(cursor) == '^') {
                cursor++;
                if (cursor >= source.length()) {
                    throw new CfiParseException();
                }
            }

            stringBuffer.append(source.charAt(cursor));
            cursor++;
        }

        return stringBuffer.toString();
    }

    private int readInt() throws CfiParseException {
        int startIndex = cursor;
        while (cursor < source.length() && isDigit(source.charAt(cursor))) {
            cursor++;
        }
        try {
            // No digits read, or a value beyond int range, makes parseInt throw; both surface as
            // CfiParseException.
            return Integer.parseInt(source.substring(startIndex, cursor));
        } catch (NumberFormatException e) {
            throw new CfiParseException(e);
        }
    }

    private CfiStep readStep() throws CfiParseException {
        if (cursor >= source.length() || source.charAt(cursor) != '/') {
            throw new CfiParseException();
        }
        cursor++;

        int index = readInt();
        String idAssertion;
        if (cursor < source.length() && source.charAt(cursor) == '[') {
            cursor++;
            idAssertion = readBracketed();
            if (cursor < source.length()) {
                if (source.charAt(cursor) != ']') {
                    throw new CfiParseException();
                }
                cursor++;
            } else {
                throw new CfiParseException();
            }
        } else {
            idAssertion = null;
        }

        // Index 0 makes CfiStep throw IndexOutOfBoundsException, which is not turned into
        // CfiParseException.
        return new CfiStep(index, idAssertion);
    }

    private List readSteps() throws CfiParseException {
        ArrayList list = new ArrayList();

        while (true) {
            if (cursor > source.length()) {
                throw new CfiParseException();
            }

            // Stop at the end of the input or at an offset
            if (cursor == source.length() || isOffsetDelimiter(source.charAt(cursor))) {
                break;
            }

            // The '!' is skipped, so the next step must start with '/'; a trailing '!' fails in
            // readStep.
            if (source.charAt(cursor) == '!') {
                cursor++;
            }

            // Read one step: '/', an index and an optional bracketed ID
            // assertion.
            list.add(readStep());
        }

        // CFI expression must have at least one step.
        if (list.isEmpty()) {
            throw new CfiParseException();
        }

        int index = 0;
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            CfiStep step = (CfiStep) it.next();

            // Only the last step may have an odd index.
            if ((step.index % 2 != 0) && (index < list.size() - 1)) {
                throw new CfiParseException();
            }

            index++;
        }

        // Any offset such as ":3" is left unread; only the path steps are returned.
        return list;
    }

    /**
     * Parses a CFI path into a list of {@link CfiStep}s.
     *
     * @param epubCfi a CFI path such as {@code "/6/4[chap01ref]!/4/2/1:3"}
     * @return the steps of the CFI, in the order they appear
     * @throws CfiParseException if the CFI is empty or not well-formed
     */
    public static List parse(String epubCfi) throws CfiParseException {
        EpubCfi parser = new EpubCfi(epubCfi);
        return parser.readSteps();
    }

    /**
     * For a range CFI of three comma-separated parts, joins the first part
     * with each of the other two, finds the last {@code '/'} within their
     * longest common prefix and rebuilds the range around that point.
     * Returns the input unchanged unless it has exactly three parts.
     */
    public static String collapseCommonPrefix(String epubCfi) {
        ArrayList commaDelimitedSegments = splitParts(epubCfi);
        if (commaDelimitedSegments.size() != 3) {
            return epubCfi;
        }

        // Example: "epubcfi(/6/4!/4,/10/2,/10/3)" gives point1 "/6/4!/4/10/2" and point2
        // "/6/4!/4/10/3".
        String point1 = (String) commaDelimitedSegments.get(0) + (String) commaDelimitedSegments.get(1);
        String point2 = (String) commaDelimitedSegments.get(0) + (String) commaDelimitedSegments.get(2);

        // Find the last '/' within the longest common prefix
        int endPointIndex = Math.min(point1.length(), point2.length());
        int searchIndex;
        int prefixLen = 0;
        for (searchIndex = 0; searchIndex < endPointIndex; searchIndex++) {
            char char1 = point1.charAt(searchIndex);
            char char2 = point2.charAt(searchIndex);
            if (char1 != char2) {
                break;
            }
            if (char1 == '/' && char2 == '/') {
                // prefixLen points at the '/' itself, which starts each suffix; in the example it
                // is 10, giving "epubcfi(/6/4!/4/10,/2,/3)".
                prefixLen = searchIndex;
            }
        }

        // Final CFI is 3 parts: common prefix, range1 suffix, range2 suffix
        StringBuilder cfi = new StringBuilder("epubcfi(")
            .append(point1.substring(0, prefixLen))
            .append(',')
            .append(point1.substring(prefixLen))
            .append(',')
            .append(point2.substring(prefixLen))
            .append(')');
        return cfi.toString();
    }

    /** Removes the first ID assertion (a bracketed expression ending in {@code !}). */
    public static String removeFirstAssertion(String cfiStr) {
        if (isWellFormed(cfiStr)) {
            Matcher m = BANG_ASSERTION_PATTERN.matcher(cfiStr);
            // The replacement "!" keeps the bang and drops only the bracketed assertion.
            return m.replaceFirst("!");
        } else {
            return cfiStr;
        }
    }

    /** Splits a CFI string into its comma-separated parts, returning them in an {@link ArrayList}. */
    public static ArrayList splitParts(String epubCfi) {
        ArrayList list = new ArrayList();
        if (!isWellFormed(epubCfi)) {
            return list;
        }

        // rem is the text between the parentheses.
        String rem = epubCfi.substring("epubcfi(".length(), epubCfi.length() - 1);
        Matcher comma = SEGMENT_PATTERN.matcher(rem);
        StringBuilder modified = new StringBuilder();

        int lastIdx = 0;
        while (comma.find()) {
            String caretEsc = comma.group(1);
            if (caretEsc == null) {
                modified.append(rem.substring(lastIdx, comma.start()));
                list.add(modified.toString());
                modified.setLength(0);
            } else {
                // Escapes and assertions stay in the current part unchanged, carets included.
                modified.append(rem.substring(lastIdx, comma.end()));
            }
            lastIdx = comma.end();
        }

        int remLen = rem.length();
        if (lastIdx < remLen) {
            modified.append(rem.substring(lastIdx));
        }
        // A trailing empty part is dropped, so "epubcfi(a,b,)" gives two parts; empty parts before
        // a comma are kept.
        if (modified.length() > 0) {
            list.add(modified.toString());
        }
        return list;
    }

}
