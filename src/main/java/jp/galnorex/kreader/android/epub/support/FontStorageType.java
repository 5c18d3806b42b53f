/*
 * Lists the font storage locations that can be set and maps each to a text label through toString
 * and fromString. fromString returns the first match in declaration order, so "EXTERNAL_STORAGE"
 * yields INTERNAL_STORAGE, and an unknown or null label yields null.
 */
package jp.galnorex.kreader.android.epub.support;

import java.io.Serializable;

/**
 * 設定可能なフォントの格納先タイプ
 */
public enum FontStorageType implements Serializable {
    /** システムストレージ */
    SYSTEM_STORAGE("SYSTEM_STORAGE"),
    /** 内部ストレージ(文字列表現は EXTERNAL_STORAGE) */
    INTERNAL_STORAGE("EXTERNAL_STORAGE"),
    /** 外部ストレージ */
    EXTERNAL_STORAGE("EXTERNAL_STORAGE"),
    /** カスタムストレージ */
    CUSTOM_STORAGE("CUSTOM_STORAGE");

    private final String label;

    private FontStorageType(final String aLabel) {
        this.label = aLabel;
    }

    public static FontStorageType fromString(final String aLabel) {
        for (FontStorageType aValue : FontStorageType.values()) {
            if (aValue.toString().equals(aLabel)) {
                return aValue;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
