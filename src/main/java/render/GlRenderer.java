/*
 * Keeps 2D drawing state for OpenGL ES 2.0 and turns it into GL calls at draw time. init builds
 * one VertexLayout for each of the four combinations of texture and vertex color, keyed by an
 * EnumSet of features, and selects the one that matches the current flags. setTextureId,
 * setVertexColorEnabled and reset switch programs when a flag changes, so init must run before
 * them. setViewport sets a pixel-unit orthographic projection, clear resets per-frame state, and
 * translate and scale build up the model matrix. draw and drawMesh upload matrices, colors and
 * texture uniforms, then issue the draw, and they do nothing while no program is selected.
 */
package render;

import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import image.pipeline.Size;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GlRenderer {

	/**
	 * Keyed by the set from featuresFor; EnumSet equality compares contents, so a freshly built
	 * set finds the entry stored by init.
	 */
	private final Map programs = new HashMap();
	private final float[] modelMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	private final float[] tempMatrix = new float[16];
	/**
	 * Column-major 3x3 texture-coordinate transform, rebuilt from textureRect on every textured
	 * draw.
	 */
	private final float[] uvMatrix = new float[9];
	/**
	 * Normalized sub-rectangle of the bound texture; the default covers the whole texture, 0 to 1
	 * on both axes.
	 */
	private final RectF textureRect = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
	/**
	 * Null until init selects a program; drawMesh skips drawing while it is null.
	 */
	private VertexLayout program;
	private Size surfaceSize;
	private int clearColor;
	private int primaryColor;
	private int secondaryColor;
	private boolean vertexColorEnabled;
	private boolean textureEnabled;
	private int textureId;
	private CullMode cullMode;
	private DepthMode depthMode;

	public GlRenderer() {
		// Colors are ARGB ints: opaque black clear, fully transparent primary (0) and opaque white
		// secondary.
		this.clearColor = 0xFF000000;
        this.primaryColor = 0;
        this.secondaryColor = 0xFFFFFFFF;
        this.vertexColorEnabled = false;
        this.textureEnabled = false;
        this.textureId = 0;
        this.cullMode = CullMode.NONE;
        this.depthMode = DepthMode.NONE;
		Matrix.setIdentityM(this.modelMatrix, 0);
		Matrix.setIdentityM(this.viewMatrix, 0);
		Matrix.setIdentityM(this.projectionMatrix, 0);
		Matrix.setIdentityM(this.mvpMatrix, 0);
		setIdentity3x3(this.uvMatrix);
	}

	/**
	 * glUniform calls target the program in use, so this relies on selectProgram having called
	 * use() on the same layout.
	 */
	private void applyUniforms() {
		if (this.program != null) {
			updateMvp();
			GLES20.glUniformMatrix4fv(this.program.mvpLocation, 1, false, this.mvpMatrix, 0);
			// Each 0-255 channel is divided by 255, e.g. 0xFF808080 becomes (0.502, 0.502, 0.502,
			// 1.0).
			GLES20.glUniform4f(this.program.primaryColorLocation, Color.red(this.primaryColor) / 255.0F, Color.green(this.primaryColor) / 255.0F, Color.blue(this.primaryColor) / 255.0F, Color.alpha(this.primaryColor) / 255.0F);
			GLES20.glUniform4f(this.program.secondaryColorLocation, Color.red(this.secondaryColor) / 255.0F, Color.green(this.secondaryColor) / 255.0F, Color.blue(this.secondaryColor) / 255.0F, Color.alpha(this.secondaryColor) / 255.0F);
			// A textureLocation of -1 means the program has no sampler uniform, so texture setup
			// is skipped.
			if (this.textureEnabled && program.textureLocation != -1) {

				float scaleX = this.textureRect.width();
				float scaleY = this.textureRect.height();
				float offsetX = this.textureRect.left;
				float offsetY = this.textureRect.top;
				// Column-major 3x3: scale on the diagonal, offset in the last column
				setIdentity3x3(this.uvMatrix);
				this.uvMatrix[0] = scaleX;
				this.uvMatrix[4] = scaleY;
				this.uvMatrix[6] = offsetX;
				// For example, rect (0.25, 0, 0.75, 0.5) gives scale (0.5, 0.5) and offset (0.25,
				// 0), mapping uv (1, 1) to (0.75, 0.5).
				this.uvMatrix[7] = offsetY;
				GLES20.glUniformMatrix3fv(this.program.uvMatrixLocation, 1, false, this.uvMatrix, 0);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
				// The sampler reads unit 0, the unit made active just above.
				GLES20.glUniform1i(this.program.textureLocation, 0);
			}
		}
	}

	/**
	 * Only back faces are culled; the mode chooses which winding counts as the front.
	 */
	private void applyCullState() {
		switch (this.cullMode) {
			case NONE:
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				break;
			case CW:
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glCullFace(GLES20.GL_BACK);
				GLES20.glFrontFace(GLES20.GL_CW);
				break;
			case CCW:
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glCullFace(GLES20.GL_BACK);
				GLES20.glFrontFace(GLES20.GL_CCW);
		}
	}

	private void applyDepthState() {
		switch (this.depthMode) {
			case NONE:
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				break;
			case TEST_ONLY:
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				// The depth test runs, but depth writes are off, so these draws never block later
				// ones. LEQUAL lets fragments at equal depth pass.
				GLES20.glDepthMask(false);
				GLES20.glDepthFunc(GLES20.GL_LEQUAL);
				break;
			case TEST_AND_WRITE:
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				GLES20.glDepthMask(true);
				GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		}
	}

	private static Set featuresFor(boolean texture, boolean vertexColor) {
		Set<ShaderFeature> features = EnumSet.noneOf(ShaderFeature.class);
		if (texture) {
			features.add(ShaderFeature.TEXTURE);
		}
		if (vertexColor) {
			features.add(ShaderFeature.VERTEX_COLOR);
		}
		return features;
	}

	/**
	 * Throws IllegalStateException if the map has no entry, which is the case before init or after
	 * releasePrograms.
	 */
	private void selectProgram() {
		Set features = featuresFor(this.textureEnabled, this.vertexColorEnabled);
		this.program = (VertexLayout) this.programs.get(features);
		if (this.program == null) {
			throw new IllegalStateException("Shader program for features " + features + " not found.");
		} else {
			this.program.use();
		}
	}

	private static void setIdentity3x3(float[] m) {
		if (m.length != 9) {
			throw new IllegalArgumentException("Matrix must be 3x3 (length 9)");
		} else {
			Arrays.fill(m, 0.0F);
			m[0] = 1.0F;
			m[4] = 1.0F;
			m[8] = 1.0F;
		}
	}

	private void updateMvp() {
		// tempMatrix holds view*model so the output never aliases an input; the result is
		// projection*view*model, so the model transform is applied to vertices first.
		Matrix.multiplyMM(this.tempMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
		Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.tempMatrix, 0);
	}

	public void onCreate() {
	}

	/**
	 * Only acts when texturing is on. It returns to the untextured program with the full-texture
	 * rect and leaves the vertex-color flag as it is.
	 */
	public void reset() {
		if (this.textureEnabled) {
			this.textureEnabled = false;
			this.textureId = 0;
			this.textureRect.set(0.0F, 0.0F, 1.0F, 1.0F);
			this.selectProgram();
		}
	}

	public void draw(DrawMode mode, VertexBuffer buffer, int first,
			int count) {
		drawMesh(mode, buffer, null, first, count);
	}

	public void drawMesh(DrawMode mode, VertexBuffer buffer,
			DrawListener listener, int first, int count) {
		// With a listener, GL_UNSIGNED_SHORT indices are drawn and first is passed as the offset
		// into the bound element array buffer. Without one, glDrawArrays starts at vertex first.
		// begin runs before the uniforms and end runs after the draw.
		if (this.program != null) {
			buffer.enableAttributes(this.program);
			if (listener != null) {
				listener.begin();
			}

			this.applyUniforms();
			if (listener != null) {
				GLES20.glDrawElements(mode.glMode(), count, GLES20.GL_UNSIGNED_SHORT, first);
				listener.end();
			} else {
				GLES20.glDrawArrays(mode.glMode(), first, count);
			}

			buffer.disableAttributes(this.program);
			if (this.textureEnabled && this.program.textureLocation != -1) {
				// Unbinds the texture so later GL calls do not find it still bound.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}

		}
	}

	public void onDestroy() {
	}

	public Size getSurfaceSize() {
		return this.surfaceSize;
	}

	public boolean hasPrograms() {
		return !this.programs.isEmpty();
	}

	public void resetModelMatrix() {
		Matrix.setIdentityM(this.modelMatrix, 0);
	}

	public void setViewport(int width, int height) {
		this.surfaceSize = new Size(width, height);
		GLES20.glViewport(0, 0, width, height);
		// Setting bottom to height and top to 0 puts the origin at the top-left, with y growing
		// downward and one unit per pixel; e.g. at 800x600, (800, 600) maps to clip (1, -1).
		Matrix.orthoM(this.projectionMatrix, 0, 0.0F, (float) width, (float) height, 0.0F, -1.0F, 1.0F);
		// The eye at z=1 looking at the origin with +y up leaves x and y unchanged and only shifts
		// z by -1.
		Matrix.setLookAtM(this.viewMatrix, 0, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
    }

	public void init() {
		// Releases existing layouts before the four combinations (false/true texture by false/true
		// vertex color) are created and stored.
		this.releasePrograms();
		boolean[] textureOptions = { false, true };
		boolean[] vertexColorOptions = { false, true };
		boolean[] textureValues = textureOptions;
		int textureCount = textureOptions.length;
		for (int t = 0; t < textureCount; ++t) {
			boolean texture = textureValues[t];
			boolean[] vertexColorValues = vertexColorOptions;
			int vertexColorCount = vertexColorOptions.length;
			for (int v = 0; v < vertexColorCount; ++v) {
				boolean vertexColor = vertexColorValues[v];
				Set features = featuresFor(texture, vertexColor);
				this.programs.put(features, new VertexLayout(texture, vertexColor));
			}
		}

		this.selectProgram();
		GLES20.glEnable(GLES20.GL_BLEND);
		// Standard alpha blending: result = src*srcAlpha + dst*(1-srcAlpha).
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void clear() {
		GLES20.glClearColor(Color.red(this.clearColor) / 255.0F,
				Color.green(this.clearColor) / 255.0F,
				Color.blue(this.clearColor) / 255.0F,
				Color.alpha(this.clearColor) / 255.0F);
		// Cull and depth state are applied only here. The model matrix is also reset, so
		// transforms from the previous frame do not carry over.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		this.applyCullState();
		this.applyDepthState();
		this.resetModelMatrix();
	}

	public void releasePrograms() {
		// After this the map is empty, hasPrograms returns false, and selectProgram throws until
		// init runs again.
		Iterator iterator = this.programs.values().iterator();

		while (iterator.hasNext()) {
			VertexLayout layout = (VertexLayout) iterator.next();
			layout.release();
		}

		this.programs.clear();
	}

	public void scale(float sx, float sy, float sz) {
		// scaleM and translateM multiply on the right, so later calls act on vertices first; e.g.
		// translate(10,0,0) then scale(2,2,1) maps x=1 to 12.
		Matrix.scaleM(this.modelMatrix, 0, sx, sy, sz);
	}

	/**
	 * Blending is on from init; a draw of opaque content may switch it off.
	 */
	public void setBlendEnabled(boolean enabled) {
		if (enabled) {
			GLES20.glEnable(GLES20.GL_BLEND);
		} else {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	public void setClearColor(int color) {
		this.clearColor = color;
	}

	public void setPrimaryColor(int color) {
		this.primaryColor = color;
	}

	public void setSecondaryColor(int color) {
		this.secondaryColor = color;
	}

	public void setTextureId(int textureId) {
		this.textureId = textureId;
		// Id 0 means no texture; the program is switched only when the enabled state actually
		// changes.
		boolean enabled = textureId != 0;
		if (this.textureEnabled != enabled) {
			this.textureEnabled = enabled;
			this.selectProgram();
		}

	}

	public void setTextureRect(int width, int height, float left, float top,
			float right, float bottom) {
		// Converts a pixel rect in a width x height texture to normalized coordinates; e.g. in
		// 256x128, (64,32)-(128,96) becomes (0.25,0.25)-(0.5,0.75).
		if (width > 0 && height > 0) {
			float spriteWidth = right - left;
			float spriteHeight = bottom - top;
			if (spriteWidth > 0.0F && spriteHeight > 0.0F) {
				this.textureRect.set(left / (float) width, top / (float) height,
						right / (float) width, bottom / (float) height);
			} else {
				throw new IllegalArgumentException(
						"Source rect dimensions must be positive: width="
								+ spriteWidth + ", height=" + spriteHeight);
			}
		} else {
			throw new IllegalArgumentException(
					"Texture dimensions must be positive: width=" + width
							+ ", height=" + height);
		}
	}

	public void setVertexColorEnabled(boolean enabled) {
		boolean was = this.vertexColorEnabled;
		// The program is reselected only on a real change, so repeated calls with the same value
		// cost nothing.
		if (was != enabled) {
			this.vertexColorEnabled = enabled;
			this.selectProgram();
		}

	}

	public void translate(float tx, float ty, float tz) {
		Matrix.translateM(this.modelMatrix, 0, tx, ty, tz);
	}

	private static enum ShaderFeature {
		TEXTURE, VERTEX_COLOR;
	}
}
