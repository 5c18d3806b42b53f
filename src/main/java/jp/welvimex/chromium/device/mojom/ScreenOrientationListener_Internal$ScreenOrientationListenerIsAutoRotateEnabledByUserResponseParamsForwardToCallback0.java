package jp.welvimex.chromium.device.mojom;

/**
 * Holder of the numbers that the screens hand to the hidden-string decoders, and of the SDK level
 * that KreaderActivity compares. In the program that this code comes from, init() and a() fill them
 * from data hidden from a reader; that data is not here, so they fill nothing and the fields stay
 * valueless, as the holders in util001.framework.init do.
 */
public class ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0 {

    public static int startKeyBase;

    public static int startKeyFactor;

    public static int startSuffixKey;

    public static int pauseKeyBase;

    public static int destroyKeyBase;

    public static int rotationSdkLevel;

    public static void init() {
    }

    public static void a() {
    }
}
