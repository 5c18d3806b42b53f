package render;

/**
 * What a shader program of {@link GlRenderer} reads besides positions.
 */
enum ShaderFeature {
    TEXTURE,
    VERTEX_COLOR
}
