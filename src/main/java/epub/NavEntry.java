package epub;

/**
 * Exposes an entry's id, its href and an untyped content object.
 */
public interface NavEntry {

    public String getHref();

    public Object getContent();

    public String getId();
}
