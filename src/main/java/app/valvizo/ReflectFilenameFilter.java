/*
 * Decides, from the directory and an entry's bare name, whether listFilesByName keeps it.
 */
package app.valvizo;

public interface ReflectFilenameFilter {
    boolean accept(ReflectFile dir, String name);
}
