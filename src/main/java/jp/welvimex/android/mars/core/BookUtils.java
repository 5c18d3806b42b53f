/*
 * Holds one set of scale and fitting metrics plus a packed flag word. All six values are replaced
 * together by set, and getters read them back. The flag word packs several fields: bits 2 and 3
 * are single booleans, bits 4–6 hold a 3-bit value and bits 7–8 hold a 2-bit value. The stored
 * values are not checked for range.
 */
package jp.welvimex.android.mars.core;

import util001.framework.init.AppStrings;

class BookUtils {
    private float currentScaleFactor = 1.0F;
    private float currentReflowableScaleFactor = 0.0F;
    private float fittingScaleFactor = 1.0F;
    private int fittingWidth = 0;
    private int fittingHeight = 0;
    /**
     * Worked example: flags = 420 (bits 8, 7, 5 and 2 set) gives isBit2Set true, isBit3Set false,
     * getAlignMode (420 >> 4 = 26, 26 & 7) = 2 and getSpreadMode (420 >> 7 = 3, 3 & 3) = 3.
     */
    private int flags = 0;

    boolean isBit2Set() {
        return (flags & 4) != 0;
    }

    boolean isBit3Set() {
        return (flags & 8) != 0;
    }

    void set(
            float currentScaleFactor,
            float currentReflowableScaleFactor,
            float fittingScaleFactor,
            int fittingWidth,
            int fittingHeight,
            int flags) {
        this.currentScaleFactor = currentScaleFactor;
        this.currentReflowableScaleFactor = currentReflowableScaleFactor;
        this.fittingScaleFactor = fittingScaleFactor;
        this.fittingWidth = fittingWidth;
        this.fittingHeight = fittingHeight;
        this.flags = flags;
    }

    int getFlags() {
        return flags;
    }

    /**
     * @return フラグのビット 4〜6 の値
     */
    int getAlignMode() {
        // The mask keeps three bits, so the result is always 0–7, whatever the higher bits hold.
        return (flags >> 4) & 0x7;
    }

    float getFittingScaleFactor() {
        return fittingScaleFactor;
    }

    int getSpreadMode() {
        // Shift by 7 and mask 0x3 keep bits 7 and 8, giving 0–3; bits 9 and above are ignored.
        return (flags >> 7) & 0x3; 
    }

    @Override
    public String toString() {
        return "SpreadMetrics(" +
                "currentScaleFactor=" + currentScaleFactor + ", " +
                "currentReflowableScaleFactor=" + currentReflowableScaleFactor + ", " +
                "fittingScaleFactor=" + fittingScaleFactor + ", " +
                "fittingWidth=" + fittingWidth + ", " +
                "fittingHeight=" + fittingHeight +
                AppStrings.toStringEnd;
    }
}
