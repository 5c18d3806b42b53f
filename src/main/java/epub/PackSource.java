package epub;

/**
 * A loaded publication as a source hands it out; {@link Rendition2} gives its contents.
 */
public interface PackSource {
}
