/*
 * Stand-in for the GLWallpaperService library, which no package registry serves. It hands the
 * renderer its calls as the library does: onSurfaceCreated and onSurfaceChanged with the engine's
 * surface, then onDrawFrame about 60 times a second on the engine's thread while the engine is
 * visible. OpenGL is not rebuilt: the GL10 it hands over draws nothing.
 */
package net.rbgrn.android.glwallpaperservice;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        public static final int RENDERMODE_CONTINUOUSLY = 1;

        private static final long FRAME_MILLIS = 1000 / 60;

        private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        private final Handler mHandler = new Handler();
        private Renderer mRenderer;
        private int mRenderMode;
        private boolean mVisible;

        private final Runnable mDrawFrame = new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(this);
                if (mVisible && mRenderMode == RENDERMODE_CONTINUOUSLY) {
                    mRenderer.onDrawFrame(mGl);
                    mHandler.postDelayed(this, FRAME_MILLIS);
                }
            }
        };

        public void setRenderer(Renderer renderer) {
            mRenderer = renderer;
        }

        public void setRenderMode(int renderMode) {
            mRenderMode = renderMode;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            mRenderer.onSurfaceCreated(mGl, null);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mRenderer.onSurfaceChanged(mGl, width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
            mDrawFrame.run();
        }

        @Override
        public void onDestroy() {
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
            super.onDestroy();
        }
    }
}
