/*
 * Writes a unit square into vertex slots 0 to 3, with texture coordinates matching positions, so a
 * translate and scale can fit it to any rectangle.
 */
package render;

public abstract class UnitQuadData {

    public static void fillPositions(VertexBuffer buffer) {
        // The zigzag corner order lets a four-vertex triangle strip cover the square.
        buffer.setPosition(0, 0f, 0f, 0f);
        buffer.setPosition(1, 0f, 1f, 0f);
        buffer.setPosition(2, 1f, 0f, 0f);
        buffer.setPosition(3, 1f, 1f, 0f);
    }

    public static void fillTexCoords(VertexBuffer buffer) {
        buffer.setTexCoord(0, 0f, 0f);
        buffer.setTexCoord(1, 0f, 1f);
        buffer.setTexCoord(2, 1f, 0f);
        buffer.setTexCoord(3, 1f, 1f);
    }
}
