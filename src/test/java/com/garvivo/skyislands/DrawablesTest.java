/*
 * Checks three timed scene parts against the real sprite sheet: a Fader's alpha over time, a
 * Motor's angle when it turns endlessly and when it swings, and which elements a Sequencer draws
 * on each step. Each test drives its part with update(dt) in seconds and reads private state back
 * through Wallpaper.get. Before each test the sheet is loaded again from the renderer of a new
 * Wallpaper(false).
 */
package com.garvivo.skyislands;

import static org.junit.Assert.assertEquals;

import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wallpaper.ShadowWallpaperManager.class)
public class DrawablesTest {

    private List<Sprite> sprites;

    @Before
    @SuppressWarnings("unchecked")
    public void loadSheet() throws Exception {
        sprites = (List<Sprite>) Wallpaper.get(new Wallpaper(false).renderer(), "mSprite");
    }

    @Test
    public void faderFadesOverOnePeriodAndKeepsItsColour() throws Exception {
        Fader fader = new Fader("Birds", sprites, 1.0f, 0.2f, 1.0f, 2.0f, 0.0f);
        Sprite sprite = (Sprite) Wallpaper.get(fader, "mSpr");
        // setColor sets only the red, green and blue that the sprite keeps. The asserts see alpha
        // rise from 0x36 after 0.01 s to full at 1 s, then fall through 0xc3 at 1.5 s and back to
        // 0x36 at 1.99 s.
        fader.setColor(0xff102030);
        fader.update(0.01f);
        assertEquals(0x36102030, sprite.color);
        fader.update(0.99f);
        assertEquals(0xff102030, sprite.color);
        fader.update(0.5f);
        assertEquals(0xc3102030, sprite.color);
        fader.update(0.49f);
        assertEquals(0x36102030, sprite.color);
    }

    private static float angle(Motor motor) throws Exception {
        return ((Transform) Wallpaper.get(motor, "mLocalTr")).rot;
    }

    @Test
    public void motorTurnsEndlesslyOrSwingsBetweenItsLimits() throws Exception {
        Sprite sprite = Sprite.FindSprite("Fall", sprites);
        // Four one-second updates take the angle from 90 to 450 degrees, so an endless motor keeps
        // adding instead of wrapping to 0..360. The anchor at local (5, 5) must still map to (5,
        // 5).
        Motor endless = new Motor(new Sprite(sprite), 5.0f, 5.0f, 90.0f, 0.0f, 0.0f, 0.0f, 0.25f);
        assertEquals(90.0f, angle(endless), 1e-3f);
        for (int i = 0; i < 4; i++) {
            endless.update(1.0f);
        }
        assertEquals(450.0f, angle(endless), 1e-3f);
        Transform anchor = new Transform();
        Transform.Concat((Transform) Wallpaper.get(endless, "mLocalTr"), new Transform(5.0f, 5.0f, 0.0f), anchor);
        assertEquals("the anchor stays put", 5.0f, anchor.x, 1e-3f);
        assertEquals(5.0f, anchor.y, 1e-3f);

        // The swing motor's asserted angles, 30 then 15, and later -30 then -15, show its
        // direction reversing once it has gone past each limit.
        Motor swing = new Motor(new Sprite(sprite), 5.0f, 5.0f, 30.0f, -20.0f, 20.0f, 0.0f, 0.5f);
        swing.update(0.5f);
        swing.update(0.5f);
        assertEquals(30.0f, angle(swing), 1e-3f);
        swing.update(0.5f);
        assertEquals("turned at the upper limit", 15.0f, angle(swing), 1e-3f);
        for (int i = 0; i < 3; i++) {
            swing.update(0.5f);
        }
        assertEquals(-30.0f, angle(swing), 1e-3f);
        swing.update(0.5f);
        assertEquals("turned at the lower limit", -15.0f, angle(swing), 1e-3f);

        Motor eased = new Motor(new Sprite(sprite), 5.0f, 5.0f, 30.0f, -20.0f, 20.0f, 10.0f, 0.875f);
        eased.update(0.5f);
        assertEquals("half speed half way into the ease angle", 22.5f, angle(eased), 1e-3f);
    }

    @Test
    public void sequencerDrawsEachElementOnItsSteps() {
        List<String> calls = new ArrayList<>();
        GL10 gl = Wallpaper.recordingGl(calls);
        Sequencer sequencer = new Sequencer(4, 10.0f, 2);
        sequencer.addElement(new Sprite(Sprite.FindSprite("Rain", sprites)),
                new Transform(1.0f, 0.0f, 0.0f), 0b0101);
        sequencer.addElement(new Sprite(Sprite.FindSprite("Snow", sprites)),
                new Transform(2.0f, 0.0f, 0.0f), 0b0110);
        List<List<String>> steps = new ArrayList<>();
        // Steps 0, 1 and 2, then a long frame that advances two steps, back to step 0.
        float[] frames = {0.0f, 0.1f, 0.1f, 0.25f};
        // Filtering to glTranslatef leaves one entry per drawn element. Its x is the element's
        // local x because the parent is Transform.Identity. Masks 0b0101 and 0b0110 put the first
        // element on steps 0 and 2 and the second on steps 1 and 2.
        for (float dt : frames) {
            sequencer.update(dt);
            calls.clear();
            sequencer.draw(Transform.Identity, gl);
            calls.removeIf(call -> !call.startsWith("glTranslatef"));
            steps.add(new ArrayList<>(calls));
        }
        String first = "glTranslatef[1.0, 0.0, 0.0]";
        String second = "glTranslatef[2.0, 0.0, 0.0]";
        assertEquals(List.of(List.of(first), List.of(second), List.of(first, second),
                List.of(first)), steps);
    }
}
