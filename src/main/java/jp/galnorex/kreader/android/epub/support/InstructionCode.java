/*
 * Fixed set of instruction codes whose toString returns the stored code string, so D00003 gives
 * "D00003".
 */
package jp.galnorex.kreader.android.epub.support;

/**
 * 指示コード
 */

public enum InstructionCode {
    D00001("D00001"),
    D00002("D00002"),
    D00003("D00003"),
    D00004("D00004"),
    D00005("D00005");

    private final String code;

    InstructionCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
