/*
 * Lists error codes, and each constant carries a code string identical to its own name; toString
 * returns that string, and fromCode maps a string back to its constant by scanning every value.
 */
package jp.galnorex.kreader.android.epub.support;

public enum ErrorCode {
    E01101("E01101"),
    E01102("E01102"),
    E01103("E01103"),
    E01104("E01104"),
    E01105("E01105"),
    E01106("E01106"),
    E01107("E01107"),
    E01108("E01108"),
    E01109("E01109"),
    E01110("E01110"),
    E01111("E01111"),
    E01112("E01112"),
    E01113("E01113"),
    E01201("E01201"),
    E01202("E01202"),
    E01203("E01203"),
    E01204("E01204"),
    E01205("E01205"),
    E01206("E01206"),
    E01207("E01207"),
    E01301("E01301"),
    E01302("E01302"),
    E01303("E01303"),
    E01304("E01304"),
    E01305("E01305"),
    E01306("E01306"),
    API_E0001("API_E0001"),
    API_ES0001("API_ES0001"),
    API_ES0002("API_ES0002"),
    API_ES0003("API_ES0003"),
    API_ES0004("API_ES0004"),
    API_ES0005("API_ES0005"),
    API_ES0006("API_ES0006"),
    API_ES0007("API_ES0007"),
    API_ES0008("API_ES0008"),
    API_ES0009("API_ES0009"),
    API_ES0010("API_ES0010"),
    API_ES0011("API_ES0011"),
    API_ES0012("API_ES0012"),
    API_ES0013("API_ES0013"),
    API_ES0014("API_ES0014"),
    API_ES0015("API_ES0015"),
    API_ES0016("API_ES0016"),
    API_ES0017("API_ES0017");

    /**
     * Returned by toString, so this is the text String.format shows when a constant is passed as
     * an argument.
     */
    private final String code;

    ErrorCode(String code) {
        this.code = code;
    }

    /**
     * Linear scan over values() that compares each toString to the argument; it returns null when
     * nothing matches, including for a null argument, so callers must check the result.
     */
    public static ErrorCode fromCode(String code) {
        ErrorCode[] values = values();
        int length = values.length;
        int i = 0;
        while (i < length) {
            ErrorCode e = values[i];
            boolean matches = e.toString().equals(code);
            if (matches) {
                return e;
            }
            i++;
        }
        return null;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
