package epub;

/**
 * One spine item of a rendition: its layout properties, its manifest entry, its position in the
 * reading order and whether it is part of the linear reading order.
 */
public interface NavLink {
    Rendition getRendition();

    NavEntry getEntry();

    int getPosition();

    boolean isLinear();
}
