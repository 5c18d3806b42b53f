package render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An OpenGL ES 2 surface that draws on demand through a {@link RenderCallback}, which hears on the
 * render thread when the surface is created, resized, drawn and destroyed.
 */
public class RenderView extends GLSurfaceView {

    /**
     * Called on the render thread.
     */
    public interface RenderCallback {
        void onSurfaceCreated(EGLConfig config);

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        /**
         * @param contextLost true when the GL context went away with the surface
         */
        void onSurfaceDestroyed(boolean contextLost);
    }

    private RenderCallback callback;
    private boolean created;

    public RenderView(Context context) {
        this(context, null);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    public void setRenderer(final RenderCallback callback) {
        this.callback = callback;
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // A second creation means the earlier context was lost with its resources.
                if (created) {
                    callback.onSurfaceDestroyed(true);
                }
                created = true;
                callback.onSurfaceCreated(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                callback.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                callback.onDrawFrame();
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Runs the task on the render thread.
     */
    public void queueOnRenderer(Runnable task) {
        queueEvent(task);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (callback != null && created) {
            created = false;
            queueEvent(() -> callback.onSurfaceDestroyed(false));
        }
        super.surfaceDestroyed(holder);
    }
}
