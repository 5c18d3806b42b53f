/*
 * Stand-in for the embedded browser engine's library loader (not served, not rebuilt). The engine's
 * native library is not part of this build, so loading it always fails.
 */
package jp.welvimex.chromium.base.library_loader;

public final class LibraryLoader {
    private static final LibraryLoader INSTANCE = new LibraryLoader();

    private LibraryLoader() {
    }

    public static LibraryLoader getInstance() {
        return INSTANCE;
    }

    public void ensureInitialized(int processType) throws ProcessInitException {
        throw new ProcessInitException(new UnsatisfiedLinkError("the viewer engine's native library is not available"));
    }
}
