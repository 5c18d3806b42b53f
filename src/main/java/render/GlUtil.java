/*
 * Static helpers for OpenGL ES 2.0 resources: compiling shaders, linking programs, uploading a
 * Bitmap as a texture and deleting textures. Failures are logged through Log2 and reported as a
 * return of 0 or an id slot left at 0, not as exceptions. Texture ids live in int arrays owned by
 * the caller, and deletion sets each slot back to 0.
 */
package render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import image.pipeline.Log2;

public abstract class GlUtil {
	public static void checkGlErrors() {
		int error;
		// glGetError returns one flag per call, so the loop drains all of them and a later check
		// sees only new errors.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log2.warn("Clearing pre-existing error: glError 0x"
					+ Integer.toHexString(error));
		}
	}

	/**
	 * Returns 0 on any failure, and a program that fails to link is deleted. The shaders are not
	 * deleted here and remain the caller's to release.
	 */
	public static int createProgram(int vShader, int fShader) {
		int program = 0;
		if (vShader == 0 || fShader == 0) {
			Log2.error("Cannot create program with invalid shaders");
			return 0;
		}

		program = GLES20.glCreateProgram();
		if (program == 0) {
			Log2.error("Could not create program");
			return 0;
		}
		GLES20.glAttachShader(program, vShader);
		GLES20.glAttachShader(program, fShader);
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] == GLES20.GL_FALSE) {
			Log2.error("Could not link program: %s",
					GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}

		return program;
	}

	public static void deleteTexture(int[] textureIdArray, int offset) {
		deleteTextureRange(textureIdArray, offset, 1);
	}

	public static void loadTexture(int[] textureIdArray, int offset,
			Bitmap bitmap) {
		GLES20.glGenTextures(1, textureIdArray, offset);
		int textureId = textureIdArray[offset];
		// An id of 0 means generation failed, and the slot stays 0, so later deletes skip it.
		if (textureId == 0) {
            return;
        }

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Drains older errors so the glGetError right after the upload reports only texImage2D.
		checkGlErrors();
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log2.warn("texImage2D: glError 0x" + Integer.toHexString(error));
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			// On failure the texture is deleted and its slot reset to 0, which is how the caller
			// sees that loading failed.
			deleteTexture(textureIdArray, offset);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
	}

	public static void deleteTextures(int[] textureIdArray) {
		deleteTextureRange(textureIdArray, 0, textureIdArray.length);
	}

	public static void deleteTextureRange(int[] textureIdArray, int offset,
			int count) {
		int end = offset + count;
		// Zero entries are skipped, so deleting twice does nothing more; offset+count must stay
		// within the array length.
		for (int i = offset; i < end; ++i) {
			if (textureIdArray[i] != 0) {
				GLES20.glDeleteTextures(1, textureIdArray, i);
				textureIdArray[i] = 0;
			}
		}

	}

	/**
	 * Returns 0 if creation or compilation fails, and a shader that fails to compile is deleted
	 * first.
	 */
	public static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			Log2.error("Could not create shader, type: %d", type);
			new StringBuilder().append("glCreateShader type=").append(type);
			return 0;
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == GLES20.GL_FALSE) {
			Log2.error("Could not compile shader, type: %d", type);
			Log2.error("Shader Info Log: %s", GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
