/*
 * Provides the wallpaper service whose engine owns one LWPRenderer and forwards to it the
 * launcher's scroll offsets, touch events and changes to the skyislandspreferences settings file.
 * The engine sets up continuous rendering and listens to that file from construction until
 * onDestroy, where it stops listening and releases the renderer.
 */
package com.garvivo.skyislands;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LWPService extends GLWallpaperService {

	public static final String SHARED_PREFS_NAME = "skyislandspreferences";
	
    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new LWPEngine();
    }

    class LWPEngine extends GLEngine 
        implements SharedPreferences.OnSharedPreferenceChangeListener {

        LWPRenderer mRenderer;

        private SharedPreferences mPrefs;

        public LWPEngine() {
            super();

            // Needed so onTouchEvent receives touches for the renderer's auto-pan.
            setTouchEventsEnabled(true);

            // Initialize renderer
            mRenderer = new LWPRenderer(LWPService.this);
            setRenderer(mRenderer);
            setRenderMode(RENDERMODE_CONTINUOUSLY);

            // Initialize shared preferences
            mPrefs = LWPService.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // Pushes the current settings once, with a null key, so the renderer starts with them
            // without waiting for a change.
            onSharedPreferenceChanged(mPrefs, null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops listening before the renderer is released so no settings callback reaches it
            // afterwards.
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            if (mRenderer != null) {
                mRenderer.release();
            }
            mRenderer = null;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // In the preview the offset is pinned to 0.5, so the preview shows the middle of the
            // scene.
            float fakeXOffset = isPreview() ? 0.5f : xOffset;
            mRenderer.onOffsetsChanged(fakeXOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            mRenderer.onTouchEvent(event);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            mRenderer.onPreferencesChanged(prefs, key);
        }

    }

}
