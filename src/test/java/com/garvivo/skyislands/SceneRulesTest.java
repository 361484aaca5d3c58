/*
 * Exercises three pieces of scene logic under Robolectric: the renderer's packing of preferences
 * into one int, a parallax layer's clamped and eased scroll offset, and the particle pool's
 * filling, recycling and emptying. Wallpaper.get returns fields boxed, so int literals are
 * compared with Integers.
 */
package com.garvivo.skyislands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvero.engine2d.graphics.drawable.GravityParticleSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {

    @Test
    public void preferencesPackIntoDisjointBits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0);
        LWPRenderer renderer = new LWPRenderer(context);
        assertEquals(404689440, Wallpaper.get(renderer, "mNewPreferencesValue"));

        prefs.edit().putString("bg", "night").putString("weather", "snow").putBoolean("auto", true)
                .putString("aurora", "8am").putString("sundown", "7pm").putString("auto_day", "gray")
                .putString("duration", "30m").putBoolean("clouds", false).putBoolean("birds", false)
                .putBoolean("leaves", false).putBoolean("fog", false).putBoolean("waterfalls", false)
                .commit();
        renderer.onPreferencesChanged(prefs, null);
        // Each term is a small value at its own shift, so no two overlap; together they come to
        // 184559380.
        assertEquals(4 + (1 << 4) + (1 << 8) + (3 << 9) + (2 << 12) + (3 << 24) + (1 << 27),
                Wallpaper.get(renderer, "mNewPreferencesValue"));

        // Unknown values add nothing: blue sky, rain, 5 am, 5 pm, ten minutes.
        prefs.edit().putString("bg", "purple").putString("weather", "hail")
                .putBoolean("auto", false).putString("aurora", "9am").putString("sundown", "9pm")
                .putString("auto_day", "night").putString("duration", "4h").commit();
        // The five booleans set false above stay false, so with every string unrecognised and auto
        // off, nothing sets a bit.
        renderer.onPreferencesChanged(prefs, null);
        assertEquals(0, Wallpaper.get(renderer, "mNewPreferencesValue"));
    }

    @Test
    public void layerScrollsWithinItsRangeAndCentresWhenNarrow() {
        ParallaxLayer layer = new ParallaxLayer(1000.0f, 400, 300);
        layer.setNormalizedScrollWidth(0.5f);
        layer.setScrollPosition(0.0f, false);
        assertEquals(-250.0f, layer.getScrollAbsolutePosition(), 0.0f);
        layer.setScrollPosition(2.0f, false);
        // Position 2 lies past the range, so the offset stops at -350 rather than going further.
        assertEquals(-350.0f, layer.getScrollAbsolutePosition(), 0.0f);
        layer.setScrollPosition(0.5f, true);
        assertEquals(-350.0f, layer.getScrollAbsolutePosition(), 0.0f);
        layer.update(0.1f);
        // One 0.1 s step moves the offset 15 units from -350 toward the target for position 0.5.
        assertEquals(-335.0f, layer.getScrollAbsolutePosition(), 1e-3f);

        layer.setNormalizedScrollWidth(0.3f);
        layer.setScrollPosition(1.0f, true);
        // At width 0.3 the layer sits at -300 at once, even for an animated move and with no
        // update.
        assertEquals(-300.0f, layer.getScrollAbsolutePosition(), 0.0f);
    }

    @Test
    public void particlePoolReusesDeadParticles() throws Exception {
        GravityParticleSystem system = new GravityParticleSystem(4, null);
        system.setParticlesLifespan(1.0f, 0.5f);
        system.setGravity(0.0f, -10.0f);
        system.update(0.25f);
        assertEquals(1, Wallpaper.get(system, "mParticleCount"));
        int most = 0;
        for (int frame = 0; frame < 200; frame++) {
            system.update(0.05f);
            int count = (Integer) Wallpaper.get(system, "mParticleCount");
            Object[] pool = (Object[]) Wallpaper.get(system, "mParticle");
            // Only the first mParticleCount slots are live; each must still have time to live and
            // be falling under the negative gravity.
            for (int i = 0; i < count; i++) {
                assertTrue((Float) Wallpaper.get(pool[i], "timeToLive") > 0.0f);
                assertTrue((Float) Wallpaper.get(pool[i], "velocityY") < 0.0f);
            }
            most = Math.max(most, count);
        }
        // Over 10 s of frames, the live count peaks at the 4 passed to the constructor.
        assertEquals(4, most);

        system.reset();
        assertEquals(0, Wallpaper.get(system, "mParticleCount"));
        system.stop();
        system.update(1.0f);
        // After stop, a full second of updates emits nothing.
        assertEquals(0, Wallpaper.get(system, "mParticleCount"));
    }
}
