/*
 * Builds one GLSL program from source that varies with two switches. texture adds a UV-transformed
 * texture coordinate and a texture sample, and vertexColor adds a per-vertex colour. It compiles
 * and links the shaders, then looks up each attribute and uniform location once so callers need no
 * name lookups. use makes the program current. release deletes it, after which use passes 0.
 */
package render;

import android.opengl.GLES20;

/**
 * One shader program of {@link GlRenderer} and the locations of its attributes and uniforms; -1
 * marks one the program does not have. A fragment's colour is the primary colour plus the
 * secondary colour times the texture sample and the vertex colour, where the program reads them.
 */
public class VertexLayout {
    public final int position;
    public final int texCoord;
    public final int color;
    public final int mvpLocation;
    public final int primaryColorLocation;
    public final int secondaryColorLocation;
    public final int textureLocation;
    public final int uvMatrixLocation;
    private int program;

    public VertexLayout(boolean texture, boolean vertexColor) {
        // Every variant declares all attributes and varyings; the switches only add the lines that
        // write them. With texture off, vTexCoord is declared but never written.
        String vertex = "uniform mat4 uMvp;\n"
                + "uniform mat3 uUv;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec2 aTexCoord;\n"
                + "attribute vec4 aColor;\n"
                + "varying vec2 vTexCoord;\n"
                + "varying vec4 vColor;\n"
                + "void main() {\n"
                + "  gl_Position = uMvp * aPosition;\n"
                + (texture ? "  vTexCoord = (uUv * vec3(aTexCoord, 1.0)).xy;\n" : "")
                + (vertexColor ? "  vColor = aColor;\n" : "")
                + "}\n";
        // Example: texture on and vertex colour off gives uPrimary plus the texture sample times
        // uSecondary. With both off, the result is uPrimary plus uSecondary.
        String fragment = "precision mediump float;\n"
                + "uniform vec4 uPrimary;\n"
                + "uniform vec4 uSecondary;\n"
                + "uniform sampler2D uTexture;\n"
                + "varying vec2 vTexCoord;\n"
                + "varying vec4 vColor;\n"
                + "void main() {\n"
                + "  vec4 base = vec4(1.0);\n"
                + (texture ? "  base *= texture2D(uTexture, vTexCoord);\n" : "")
                + (vertexColor ? "  base *= vColor;\n" : "")
                + "  gl_FragColor = uPrimary + base * uSecondary;\n"
                + "}\n";
        int vShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        program = GlUtil.createProgram(vShader, fShader);
        // Deleting the shaders after linking is allowed; GL frees them along with the program.
        GLES20.glDeleteShader(vShader);
        GLES20.glDeleteShader(fShader);
        // Every variant reads aPosition, so its location is always looked up.
        position = GLES20.glGetAttribLocation(program, "aPosition");
        // Even a location that is looked up can come back -1 if the GLSL compiler dropped an input
        // the variant does not use.
        texCoord = texture ? GLES20.glGetAttribLocation(program, "aTexCoord") : -1;
        color = vertexColor ? GLES20.glGetAttribLocation(program, "aColor") : -1;
        // uMvp, uPrimary and uSecondary are looked up for every variant.
        mvpLocation = GLES20.glGetUniformLocation(program, "uMvp");
        primaryColorLocation = GLES20.glGetUniformLocation(program, "uPrimary");
        secondaryColorLocation = GLES20.glGetUniformLocation(program, "uSecondary");
        textureLocation = texture ? GLES20.glGetUniformLocation(program, "uTexture") : -1;
        uvMatrixLocation = texture ? GLES20.glGetUniformLocation(program, "uUv") : -1;
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Setting 0 makes a second release do nothing.
            program = 0;
        }
    }
}
