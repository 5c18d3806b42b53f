package util001.framework;

/**
 * Stand-in for the loader that EntryApplication starts first. In the program that this code comes
 * from, entry() fills the holders in util001.framework.init from data hidden from a reader; that data
 * is not here, so entry() fills nothing and the holders stay valueless.
 */
public class load {

	public static void entry() {
	}
}
