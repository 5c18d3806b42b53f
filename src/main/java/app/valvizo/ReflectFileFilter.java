/*
 * Decides whether listFilesByFilter keeps a directory entry, given its wrapper.
 */
package app.valvizo;

public interface ReflectFileFilter {
    boolean accept(ReflectFile pathname);
}
