package render;

import android.graphics.Color;
import android.graphics.Rect;

/**
 * Draws a textured rectangle while clipping the source area to the texture bounds.
 *
 * <p>The source rectangle selects which texels to sample and may extend beyond the texture
 * edges. Sampling outside the texture would stretch edge pixels over the overhang. We prevent
 * that by clipping the source rectangle to the texture, and shrinking the destination rectangle
 * by the same proportion so that only valid texels are drawn.
 * </p>
 *
 * <p><b>Terminology</b></p>
 * <ul>
 *   <li><b>Source rectangle</b>: which texels to sample (may overhang).</li>
 *   <li><b>Destination rectangle</b>: where to draw on the screen.</li>
 * </ul>
 */
public class QuadClipper {

  private final Painter shapes = new Painter();
  private GlRenderer renderer;
  private VertexBuffer buffer;
  private int alpha = 255; // 0..255
  private int fillColor = Color.TRANSPARENT; // ARGB (Color.TRANSPARENT no fill)


  /**
   * Draws the textured quad after clipping it to the texture bounds.
   *
   * <p>The left and top of the source rectangle {@code [sU1, sV1, sU2, sV2]} are clamped to 0,
   * the right and bottom to {@code [tW, tH]}. The destination rectangle
   * {@code [dX1, dY1, dX2, dY2]} is shrunk proportionally so that it only covers the clipped
   * source. The clipped source is then drawn into the shrunk destination.</p>
   *
   * <p><b>Parameters</b></p>
   * <ul>
   *   <li>{@code textureId}: OpenGL texture name.</li>
   *   <li>{@code textureWidth, textureHeight}: texture dimensions in pixels.</li>
   *   <li>{@code sU1, sV1, sU2, sV2}: source rectangle in texture space.</li>
   *   <li>{@code dX1, dY1, dX2, dY2}: destination target rectangle.</li>
   * </ul>
   *
   * @return {@code true} if something was drawn; {@code false} if inputs were invalid or the
   *         clipped area became empty.
   */
  public boolean drawClipped(
      int textureId, int textureWidth, int textureHeight,
      float sU1, float sV1, float sU2, float sV2,
      float dX1, float dY1, float dX2, float dY2
                            ) {
    // Both are null before attach and after release, so drawing is refused until attach runs.
    if (renderer == null) return false;
    if (buffer == null) return false;

    // Basic params
    float targetWidth = dX2 - dX1;
    float targetHeight = dY2 - dY1;
    float sourceWidth = sU2 - sU1;
    float sourceHeight = sV2 - sV1;

    // Basic checks
    if (textureId == 0) return false;
    // Rejects empty or reversed rectangles; this also keeps the two scale ratios below from
    // dividing by zero.
    if (sourceWidth <= 0f) return false;
    if (sourceHeight <= 0f) return false;
    if (targetWidth <= 0f) return false;
    if (targetHeight <= 0f) return false;

    // Horizontal scale from source to target
    float sU2_sU1_pixel_ratio = targetWidth / sourceWidth;
    float sV2_sV1_pixel_ratio = targetHeight / sourceHeight;

    // Set target match values
    float dX1_clip = dX1;
    float dY1_clip = dY1;

    // Set source as initial clip values
    float sU1_clip = sU1;
    float sV1_clip = sV1;
    float sU2_clip = sU2;
    float sV2_clip = sV2;

    // Left clamp logic
    if (sU1_clip < 0f) {
      // Moves the destination edge by the overhang times the scale. Example: source [-10..90]
      // drawn to [0..200] gives ratio 2, so dX1 becomes 20 and sU1 becomes 0.
      dX1_clip += (-sU1_clip) * sU2_sU1_pixel_ratio;
      sU1_clip = 0f;
    }

    // Top clamp
    if (sV1_clip < 0f) {
      dY1_clip += (-sV1_clip) * sV2_sV1_pixel_ratio;
      sV1_clip = 0f;
    }

    // Right and bottom clamp
    if (sU2_clip > textureWidth) sU2_clip = textureWidth;
    // Clamping the far edges leaves the destination untouched here; its far edges are recomputed
    // from the clipped source below.
    if (sV2_clip > textureHeight) sV2_clip = textureHeight;

    // Late checks
    if ((sU2_clip - sU1_clip) <= 0f) return false;
    // A source lying wholly outside the texture, such as sU1 >= textureWidth, ends up with no
    // width here.
    if ((sV2_clip - sV1_clip) <= 0f) return false;

    // Update target values
    float dX2_clip = dX1_clip + (sU2_clip - sU1_clip) * sU2_sU1_pixel_ratio;
    // Continuing the example with a 64-pixel-wide texture, sU2 clamps to 64 and dX2 becomes 20 +
    // 64 * 2 = 148.
    float dY2_clip = dY1_clip + (sV2_clip - sV1_clip) * sV2_sV1_pixel_ratio;

    float targetWidth_clip = dX2_clip - dX1_clip;
    float targetHeight_clip = dY2_clip - dY1_clip;

    // Draw fill rectangle at target
    if (fillColor != Color.TRANSPARENT) {
      // The fill covers the clipped destination only, never the overhang.
      shapes.setColor(fillColor);
      shapes.drawRect(
          dX1_clip,
          dY1_clip,
          dX2_clip,
          dY2_clip,
          Painter.PaintStyle.FILL
                     );
    }

    // Update renderer
    renderer.setVertexColorEnabled(false);
    // Vertex colors stay disabled, so the color bytes in the unit quad never need setting.
    renderer.setTextureId(textureId);
    renderer.setTextureRect(
        textureWidth,
        textureHeight,
        sU1_clip,
        sV1_clip,
        sU2_clip,
        sV2_clip
                          );
    renderer.setPrimaryColor(Color.TRANSPARENT);
    renderer.setSecondaryColor(Color.argb(alpha, 0xFF, 0xFF, 0xFF));
    renderer.resetModelMatrix();
    renderer.translate(dX1_clip, dY1_clip, 0f);
    // The unit quad spans 0..1, so translating to the clipped origin and scaling by the clipped
    // size puts it exactly on the clipped destination.
    renderer.scale(targetWidth_clip, targetHeight_clip, 1f);
    // The four vertices from offset 0 are the unit quad uploaded in attach.
    renderer.draw(DrawMode.TRIANGLE_STRIP, buffer, 0, 4);
    return true;
  }

  /**
   * The destination size is the sub-rect size times scale. Example: a 32x16 rect at scale 2 covers
   * 64x32 from (left, top). A zero or negative scale returns false.
   */
  public boolean drawScaledRect(
      int textureId, int textureWidth, int textureHeight,
      Rect sourceSubRect, // texture coords rect inside THE TEXTURE
      float left, float top,
      float scale
    ) {
    float dX1 = left;
    float dY1 = top;

    float dX2 = dX1 + sourceSubRect.width() * scale;
    float dY2 = dY1 + sourceSubRect.height() * scale;

    float sU1 = sourceSubRect.left;
    float sV1 = sourceSubRect.top;

    float sU2 = sourceSubRect.right;
    float sV2 = sourceSubRect.bottom;

    return drawClipped(
        textureId, textureWidth, textureHeight,
        sU1, sV1, sU2, sV2,
        dX1, dY1, dX2, dY2
                      );
  }


  /**
   * Slicing-friendly variant: destination rectangle is expressed relative to a canvas offset
   * and scaled by the slice factor.
   */
  public boolean drawSubRect(
      int textureId, int textureWidth, int textureHeight,
      Rect sourceRect,
      Rect subRect,
      float canvasX, float canvasY,
      float slicingFactor
    ) {

    // The destination comes from subRect and the sampled area from sourceRect, so sourceRect is
    // stretched to fit. Example: canvasX 100, subRect.left 10 and factor 2 give dX1 120.
    float dX1 = canvasX + subRect.left * slicingFactor;
    float dY1 = canvasY + subRect.top * slicingFactor;

    float dX2 = dX1 + subRect.width() * slicingFactor;
    float dY2 = dY1 + subRect.height() * slicingFactor;

    return drawClipped(
        textureId, textureWidth, textureHeight,
        sourceRect.left, sourceRect.top,
        sourceRect.right, sourceRect.bottom,
        dX1, dY1, dX2, dY2
                      );
  }

  /**
   * Binds to a renderer and prepares GPU resources.
   *
   * <p>Uploads a unit quad (positions + UVs) once so it can be reused for every drawn rectangle.</p>
   */
  public void attach(GlRenderer renderer) {
    // Releasing first deletes any previous VBO rather than dropping its handle when re-attaching.
    release();
    this.renderer = renderer;
    shapes.attach(renderer);

    // Needs a current GL context, because the VertexBuffer constructor issues GL calls.
    buffer = new VertexBuffer(4);
    UnitQuadData.fillPositions(buffer);
    UnitQuadData.fillTexCoords(buffer);
    buffer.upload();
  }

  /** Releases GPU resources. Call on surface destruction or before re-attaching. */
  public void release() {
    // A repeated call leaves buffer and renderer null, so drawClipped returns false until the next
    // attach.
    if (buffer != null) {
      buffer.destroy();
      buffer = null;
    }
    shapes.release();
    renderer = null;
  }

  public void setFillColor(int fillColor) {
    // Any fill other than exactly Color.TRANSPARENT becomes fully opaque. Example: 0x80FF0000 and
    // 0x00FF0000 both become 0xFFFF0000.
    if (fillColor != Color.TRANSPARENT) {
      fillColor = Color.argb(
          0xFF,
          Color.red(fillColor),
          Color.green(fillColor),
          Color.blue(fillColor)
                            );
    }
    this.fillColor = fillColor;
  }
}
