/*
 * Error correction levels, each paired with a two-bit value.
 */
package app.qr.level;

public enum ErrorCorrectionLevel {
    L(0x01),
    M(0x00),
    Q(0x03),
    H(0x02);

    /**
     * Indexed by bits: M(0) at 0, L(1) at 1, H(2) at 2, Q(3) at 3, so
     * LEVELS_BY_BITS[level.getBits()] gives back that level.
     */
    private static final ErrorCorrectionLevel[] LEVELS_BY_BITS = new ErrorCorrectionLevel[]{
        M, L, H, Q
    };

    private final int bits;

    ErrorCorrectionLevel(int bits) {
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }
}
