package render;

/**
 * Told before and after an indexed draw, so that it can bind and unbind its index buffer.
 */
public interface DrawListener {
    void begin();

    void end();
}
