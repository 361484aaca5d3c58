/*
 * Runs the live wallpaper end to end under Robolectric through the Wallpaper helper, which yields
 * a renderer and a SkyIslands scene and runs frames for a given number of seconds. The tests read
 * private fields by name to check that launcher offsets, swipes, a new surface size, destroy and
 * preference changes reach the scene. Helpers compute where a parallax layer should rest, send
 * offsets and swipes through the system's entry points, move the local clock by changing the
 * default time zone, and read the sky's drawn colours back from its colour buffer.
 */
package com.garvivo.skyislands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;

import com.zenvero.engine2d.graphics.drawable.ParticleSystem;

import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wallpaper.ShadowWallpaperManager.class)
public class LWPServiceTest {

    private Wallpaper wallpaper;

    private ParallaxLayer layer(String name) throws Exception {
        return (ParallaxLayer) Wallpaper.get(wallpaper.scene(), name);
    }

    /** Where the layer rests for a scroll offset, by its own scroll width. */
    private static float restingX(ParallaxLayer layer, float offset, int surfaceWidth)
            throws Exception {
        // Mirrors the layer's scroll range. Its x runs from the middle less the scroll half-width
        // to the middle plus the half-width less the surface width, and the result is negated.
        // With the half-width equal to half the layer, offset 1 gives -(width - 320).
        float semi = (Float) Wallpaper.get(layer, "mScrollAbsSemiWidth");
        float minX = layer.width * 0.5f - semi;
        float maxX = layer.width * 0.5f + semi - surfaceWidth;
        return -(minX + (maxX - minX) * offset);
    }

    private float offset() throws Exception {
        return (Float) Wallpaper.get(wallpaper.renderer(), "mNewOffset");
    }

    /** The launcher's x offset, as the system hands it to the engine. */
    private void launcherOffset(float x) throws Exception {
        wallpaper.lwpEngine().onOffsetsChanged(x, 0.0f, 0.25f, 0.0f, 0, 0);
    }

    private SharedPreferences prefs() {
        return wallpaper.service.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0);
    }

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock, by the time zone, to that time of day. */
    private static void setLocalTime(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // Shifts the zone by the wanted local minutes less the current UTC minutes, wrapped into
        // -720..719 so the offset stays within twelve hours. For example, wanting 02:00 at 23:00
        // UTC gives 120 - 1380 + 720 = -540, floorMod 900, less 720 = 180, so GMT+03:00.
        int offset = Math.floorMod(hour * 60 + minute - now + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** The sky's top and bottom corner colours as drawn, 0xRRGGBB each. */
    private int[] sky() throws Exception {
        FloatBuffer colors = (FloatBuffer) Wallpaper.get(Wallpaper.get(wallpaper.scene(), "mSky"),
                "mColors");
        int[] sky = new int[2];
        for (int corner = 0; corner < 2; corner++) {
            // In the rectangle's colour buffer, vertex 3 is the top right corner and vertex 0 the
            // bottom left, with four floats each. The three colour floats are scaled back to bytes
            // and packed red first.
            int vertex = corner == 0 ? 3 : 0;
            for (int channel = 0; channel < 3; channel++) {
                sky[corner] = sky[corner] << 8 | Math.round(colors.get(vertex * 4 + channel) * 255);
            }
        }
        return sky;
    }

    private void assertSky(int top, int bottom, int tolerance) throws Exception {
        int[] sky = sky();
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals((top >> shift) & 0xff, (sky[0] >> shift) & 0xff, tolerance);
            assertEquals((bottom >> shift) & 0xff, (sky[1] >> shift) & 0xff, tolerance);
        }
    }

    @Test
    public void startBuildsTheSceneAndFramesMoveIt() throws Exception {
        wallpaper = new Wallpaper(false);
        LWPRenderer renderer = wallpaper.renderer();
        // The default surface loads the res_normal sheet with a base height of 480 and twenty
        // sprites.
        assertEquals(R.xml.res_normal, Wallpaper.get(renderer, "mResXML"));
        assertEquals(480, Wallpaper.get(renderer, "mResBaseHeight"));
        assertEquals(20, ((List<?>) Wallpaper.get(renderer, "mSprite")).size());
        SkyIslands scene = wallpaper.scene();
        assertNotNull(scene);
        HorizontalTraveler cloud = (HorizontalTraveler) Wallpaper.get(scene, "mCloud1");
        float cloudX = ((com.zenvero.engine2d.math.Transform) Wallpaper.get(cloud, "mLocalTr")).x;

        wallpaper.run(2.0);

        // Two seconds of frames advance the scene's flotation clock by about two seconds, move the
        // cloud by more than one unit and start the tree fall particles.
        assertEquals(2.0f, (Float) Wallpaper.get(scene, "mFlotationTime"), 0.1f);
        assertNotEquals(cloudX,
                ((com.zenvero.engine2d.math.Transform) Wallpaper.get(cloud, "mLocalTr")).x, 1.0f);
        ParticleSystem fall = (ParticleSystem) Wallpaper.get(scene, "mTreeFall");
        assertTrue((Integer) Wallpaper.get(fall, "mParticleCount") > 0);

        // The surface's GL set-up, as the GL wallpaper library calls it.
        List<String> calls = new ArrayList<>();
        renderer.onSurfaceCreated(Wallpaper.recordingGl(calls),
                (javax.microedition.khronos.egl.EGLConfig) null);
        // The recorded GL calls show that the surface set-up enables blending, which the sprites'
        // premultiplied colours rely on. They also show it enables 2D textures, which Rectangle
        // turns off and back on around its own draw.
        assertTrue(calls.contains("glEnable[" + GL10.GL_BLEND + "]"));
        assertTrue(calls.contains("glEnable[" + GL10.GL_TEXTURE_2D + "]"));
    }

    @Test
    public void launcherOffsetsScrollEachLayerByItsOwnWidthEased() throws Exception {
        wallpaper = new Wallpaper(false);
        launcherOffset(0.0f);
        wallpaper.run(5.0);
        float layer7 = layer("mLayer7").getScrollAbsolutePosition();
        float layer6 = layer("mLayer6").getScrollAbsolutePosition();

        launcherOffset(1.0f);
        wallpaper.run(0.1);
        ParallaxLayer layer1 = layer("mLayer1");
        float easing = layer1.getScrollAbsolutePosition();
        // Positions are negated, so moving toward offset 1 lowers them. After 0.1 s, layer 1 lies
        // strictly between its two resting points, which shows easing instead of a jump.
        assertTrue(easing < restingX(layer1, 0.0f, 320));
        assertTrue(easing > restingX(layer1, 1.0f, 320));

        wallpaper.run(5.0);
        for (String name : new String[] {"mLayer1", "mLayer2A", "mLayer3", "mLayer4C", "mLayer5",
                "mLayer6"}) {
            ParallaxLayer layer = layer(name);
            assertEquals(name, restingX(layer, 1.0f, 320), layer.getScrollAbsolutePosition(), 0.5f);
        }
        // In portrait layer 1 spans its whole width and layer 6 four tenths of it.
        assertEquals(-(layer1.width - 320), layer1.getScrollAbsolutePosition(), 0.5f);
        // With half-width s, the travel from offset 0 to 1 is 2s - 320 pixels. So layer 6, with s
        // at two tenths of its width, travels 0.4 width - 320, and layer 1, with s at half its
        // width, ends at -(width - 320).
        assertEquals(layer("mLayer6").width * 0.4f - 320,
                layer6 - layer("mLayer6").getScrollAbsolutePosition(), 0.5f);
        assertEquals(layer7, layer("mLayer7").getScrollAbsolutePosition(), 0.0f);
    }

    @Test
    public void previewIsPinnedToTheMiddle() throws Exception {
        wallpaper = new Wallpaper(true);
        launcherOffset(1.0f);
        wallpaper.run(5.0);
        ParallaxLayer layer1 = layer("mLayer1");
        // A preview ignores the launcher's offset of 1 and rests at the middle offset, 0.5.
        assertEquals(restingX(layer1, 0.5f, 320), layer1.getScrollAbsolutePosition(), 0.5f);
    }

    private long eventTime;

    /** Swipes through the system's path, from x to each of the later xs, stepMillis apart. */
    private void swipe(long stepMillis, float... xs) throws Exception {
        long downTime = eventTime;
        for (int i = 0; i < xs.length; i++) {
            // The first x is a down event, the last an up and the ones between moves. They all
            // share downTime, so they form one gesture.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            wallpaper.engine.dispatchPointer(
                    MotionEvent.obtain(downTime, eventTime, action, xs[i], 200.0f, 0));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            eventTime += stepMillis;
        }
        // A gap of one second separates this gesture from the next one, and a 0.1 s run of frames
        // follows before the offset is read.
        eventTime += 1000;
        wallpaper.run(0.1);
    }

    @Test
    public void autoPanMovesOneScreenAtATime() throws Exception {
        wallpaper = new Wallpaper(false);
        prefs().edit().putBoolean("autopan", true).putInt("autopanscreens_screens", 5).commit();
        // With five screens, each screen is 1 / (5 - 1) = 0.25 of the offset, so a fast leftward
        // swipe of 110 pixels moves one screen forward.
        swipe(20, 300, 250, 200, 190);
        assertEquals(0.25f, offset(), 0.0f);
        swipe(500, 300, 250, 200, 200);
        assertEquals("a slow drag under half the width", 0.25f, offset(), 0.0f);
        // At 500 ms per step the gesture counts as a drag, judged by distance against half of the
        // 320-pixel width: 100 pixels stays put, 200 pixels moves.
        swipe(500, 300, 200, 100, 100);
        assertEquals("a slow drag over half the width", 0.5f, offset(), 0.0f);
        launcherOffset(0.0f);
        assertEquals("launcher offsets are ignored", 0.5f, offset(), 0.0f);
        // Three fast rightward swipes from 0.5 would reach -0.25, but the offset stops at 0.
        swipe(20, 100, 150, 200, 210);
        swipe(20, 100, 150, 200, 210);
        swipe(20, 100, 150, 200, 210);
        assertEquals("never before the first screen", 0.0f, offset(), 0.0f);

        prefs().edit().putInt("autopanscreens_screens", 1).commit();
        swipe(20, 300, 250, 200, 190);
        assertEquals("one screen does not move", 0.0f, offset(), 0.0f);
    }

    @Test
    public void aNewSurfaceSizeRebuildsTheSceneAndDestroyReleasesTheRenderer() throws Exception {
        wallpaper = new Wallpaper(false);
        LWPService.LWPEngine engine = wallpaper.lwpEngine();
        launcherOffset(1.0f);
        wallpaper.run(1.0);
        SkyIslands portrait = wallpaper.scene();

        // A 470 x 320 surface is landscape. After the frames, a new scene is in place, the old
        // scene's sky is cleared, layer 1 rests by the 470 width, and its scroll half-width
        // becomes 1.7 times half its width.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 470, 320);
        wallpaper.run(5.0);
        assertNotSame(portrait, wallpaper.scene());
        assertNull("the old scene is released", Wallpaper.get(portrait, "mSky"));
        ParallaxLayer layer1 = layer("mLayer1");
        assertEquals(restingX(layer1, 1.0f, 470), layer1.getScrollAbsolutePosition(), 0.5f);
        assertEquals(1.7f * layer1.width * 0.5f,
                (Float) Wallpaper.get(layer1, "mScrollAbsSemiWidth"), 0.01f);

        LWPRenderer renderer = wallpaper.renderer();
        // After destroy and one second of looper time, the engine drops its renderer, the renderer
        // drops its scene and sprites, and the main looper has no task scheduled.
        wallpaper.engine.destroy();
        Wallpaper.idle(1.0);
        assertNull(engine.mRenderer);
        assertNull(Wallpaper.get(renderer, "mScene"));
        assertNull(Wallpaper.get(renderer, "mSprite"));
        assertEquals(Duration.ZERO,
                Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void settingsReachTheRunningScene() throws Exception {
        wallpaper = new Wallpaper(false);
        wallpaper.run(0.1);
        SkyIslands scene = wallpaper.scene();
        assertNull("sun is no weather", Wallpaper.get(scene, "mCurrentWeatherSystem"));
        String[] skies = {"blueSky", "green", "sunny", "gray", "night", "purple"};
        // Corner colours for each sky as 0xRRGGBB, top then bottom. Purple is expected to draw the
        // same corners as blueSky.
        int[][] colors = {{0xf6fbfc, 0x70d6e8}, {0xeff5f3, 0x6b9f91}, {0xfaf6f0, 0xd8b27a},
                {0xe8e8e5, 0x4b483e}, {0x41575b, 0x000000}, {0xf6fbfc, 0x70d6e8}};
        for (int i = 0; i < skies.length; i++) {
            prefs().edit().putString("bg", skies[i]).commit();
            wallpaper.run(0.02);
            assertSky(colors[i][0], colors[i][1], 0);
        }

        prefs().edit().putString("weather", "snow").commit();
        wallpaper.run(0.02);
        assertEquals(Wallpaper.get(scene, "mSnow"), Wallpaper.get(scene, "mCurrentWeatherSystem"));
        prefs().edit().putString("weather", "rain").commit();
        wallpaper.run(0.02);
        assertEquals(Wallpaper.get(scene, "mRain"), Wallpaper.get(scene, "mCurrentWeatherSystem"));

        String[] toggles = {"clouds", "birds", "leaves", "fog", "waterfalls"};
        String[] flags = {"mCloudsEnabled", "mBirdsEnabled", "mLeavesEnabled", "mFogEnabled",
                "mWaterfallsEnabled"};
        for (int i = 0; i < toggles.length; i++) {
            prefs().edit().putBoolean(toggles[i], false).commit();
            wallpaper.run(0.02);
            // Turning a toggle off clears its scene flag. Afterwards the birds are emptied and
            // stay empty over a second of frames, and the fog's x does not change.
            assertEquals(toggles[i], false, Wallpaper.get(scene, flags[i]));
        }
        ParticleSystem birds = (ParticleSystem) Wallpaper.get(scene, "mIslandBirds");
        assertEquals("the birds are reset and stopped", 0, Wallpaper.get(birds, "mParticleCount"));
        HorizontalTraveler fog = (HorizontalTraveler) Wallpaper.get(scene, "mFog1");
        float fogX = ((com.zenvero.engine2d.math.Transform) Wallpaper.get(fog, "mLocalTr")).x;
        wallpaper.run(1.0);
        assertEquals(0, Wallpaper.get(birds, "mParticleCount"));
        assertEquals(fogX, ((com.zenvero.engine2d.math.Transform) Wallpaper.get(fog, "mLocalTr")).x,
                0.0f);

        // Automatic day and night: sunrise 6 am and sundown 8 pm, over three hours each.
        prefs().edit().putBoolean("auto", true).putString("auto_day", "gray")
                .putString("aurora", "6am").putString("sundown", "8pm").putString("duration", "3h")
                .commit();
        setLocalTime(12, 0);
        wallpaper.run(0.02);
        assertSky(0xe8e8e5, 0x4b483e, 0);
        setLocalTime(2, 0);
        wallpaper.run(21.0);
        assertSky(0x41575b, 0x000000, 0);
        setLocalTime(6, 30);
        wallpaper.run(21.0);
        // Sunrise starts at 6 am and lasts three hours, so 6:30 is one sixth of the way from night
        // to day: top red 0x41 + (0xe8 - 0x41) / 6 is about 0x5d. At 9 pm, one hour into sundown,
        // the sky is one third of the way toward night, giving 0xb0.
        assertSky(0x5d6f72, 0x0c0c0a, 2);
        setLocalTime(21, 0);
        wallpaper.run(21.0);
        assertSky(0xb0b8b7, 0x323029, 2);
    }
}
