package jp.welvimex.android.chogazo.core;

/**
 * Takes each page-draw listener of a PageLayout2; nothing registers one, so it is never called.
 */
final class c_2 {
    private c_2() {
    }

    static void a(Object listener) {
    }
}
