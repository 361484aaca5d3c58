/*
 * Checks the engine's pure rules: Transform composition and turns about an anchor, colour packing
 * and per-channel interpolation, the scalar clamp and inverse lerp, and how the sprite sheet maps
 * drawn sizes to texture coordinates for upright regions, turned regions and scaled copies.
 */
package com.garvivo.skyislands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.ColorF;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.nio.FloatBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wallpaper.ShadowWallpaperManager.class)
public class EngineRulesTest {

    private static void assertTransform(float x, float y, float rot, Transform t) {
        assertEquals(x, t.x, 1e-4f);
        assertEquals(y, t.y, 1e-4f);
        assertEquals(rot, t.rot, 1e-4f);
    }

    @Test
    public void transformsConcatAndTurnAboutAnAnchor() {
        Transform parent = new Transform(5.0f, 5.0f, 90.0f);
        Transform out = new Transform();
        // With the parent at 90 degrees, cos is 0 and sin is 1, so local (10, 0) lands at (5 - 0,
        // 5 + 10) = (5, 15) and the angles add up to 120.
        Transform.Concat(parent, new Transform(10.0f, 0.0f, 30.0f), out);
        assertTransform(5.0f, 15.0f, 120.0f, out);
        parent.concat(new Transform(0.0f, 10.0f, 0.0f));
        assertTransform(-5.0f, 5.0f, 90.0f, parent);

        Transform motor = new Transform(100.0f, 50.0f, 0.0f);
        // From rot 0 the cos term is cos 0 - cos 90 = 1 and the sin term is sin 0 - sin 90 = -1.
        // So x gains 20 + 10 and y gains -20 + 10, giving (130, 40). The anchor, which lay at
        // (120, 60) before the turn, still maps to (120, 60).
        motor.rotateAroundLocal(90.0f, 20.0f, 10.0f);
        assertTransform(130.0f, 40.0f, 90.0f, motor);
        Transform anchor = new Transform();
        Transform.Concat(motor, new Transform(20.0f, 10.0f, 0.0f), anchor);
        assertTransform(120.0f, 60.0f, 90.0f, anchor);
    }

    @Test
    public void coloursPackAndInterpolatePerChannel() {
        int color = Color.Argb(0x80, 0x12, 0x34, 0x56);
        assertEquals(0x80123456, color);
        assertEquals(0x80, Color.GetAlpha(color));
        assertEquals(0x12, Color.GetRed(color));
        assertEquals(0x34, Color.GetGreen(color));
        assertEquals(0x56, Color.GetBlue(color));
        assertEquals(0xff0000ff, Color.Rgb(0, 0, 0xff));
        // Alpha from 0 to 255 and red from 255 to 0 both reach 127.5 at t = 0.5, which rounds to
        // 0x80. Green becomes 0x40 and blue 0x20. With t = 2 the result is clamped to c2.
        assertEquals(0x80804020, Color.Lerp(0x00ff0000, 0xff008040, 0.5f));
        assertEquals(0xff008040, Color.Lerp(0x00ff0000, 0xff008040, 2.0f));
        assertEquals(0x0000ffff, new ColorF(-0.5f, 1.0f, 2.0f, 0.0f).toColor());
        assertEquals(0.05f, com.zenvero.math.Math.Clamp(0.005f, 0.05f, 3.0f), 0.0f);
        assertEquals(0.25f, com.zenvero.math.Math.InverseLerp(6.0f, 10.0f, 7.0f), 0.0f);
    }

    @Test
    public void spriteSheetLoadsRotatedSpritesTurned() throws Exception {
        @SuppressWarnings("unchecked")
        List<Sprite> sprites = (List<Sprite>) Wallpaper.get(new Wallpaper(false).renderer(),
                "mSprite");
        // res_normal.xml: Layer1 lies at 164,0 as 432x240; Layer7 at 0,0 as 163x288, turned.
        Sprite layer1 = Sprite.FindSprite("Layer1", sprites);
        assertEquals(432.0f, layer1.width, 0.0f);
        assertEquals(240.0f, layer1.height, 0.0f);
        Sprite layer7 = Sprite.FindSprite("Layer7", sprites);
        // Layer7 is turned, so its drawn size of 288 x 163 swaps the 163 x 288 region. The rotated
        // branch puts v1 = 288 / 1024 on the bottom right and top right vertices and u1 = 163 /
        // 1024 on the top two.
        assertEquals(288.0f, layer7.width, 0.0f);
        assertEquals(163.0f, layer7.height, 0.0f);
        assertEquals(1024, layer7.texture.width);
        // Bottom left, bottom right, top left, top right of the quad, in texture coordinates.
        float[] turned = {0, 0, 0, 288 / 1024f, 163 / 1024f, 0, 163 / 1024f, 288 / 1024f};
        float[] upright = {164 / 1024f, 240 / 1024f, 596 / 1024f, 240 / 1024f, 164 / 1024f, 0,
                596 / 1024f, 0};
        for (int i = 0; i < 8; i++) {
            assertEquals(turned[i], ((FloatBuffer) Wallpaper.get(layer7, "mTexCoords")).get(i),
                    1e-6f);
            assertEquals(upright[i], ((FloatBuffer) Wallpaper.get(layer1, "mTexCoords")).get(i),
                    1e-6f);
        }
        Sprite clone = Sprite.CloneAndScaleSprite("Layer7", sprites, 2.0f);
        assertEquals(576.0f, clone.width, 0.0f);
        // The clone's width doubles while the original keeps 288, because the copy constructor
        // copies the size instead of sharing it.
        assertEquals(288.0f, layer7.width, 0.0f);
        assertNull(Sprite.FindSprite("Layer8", sprites));
    }
}
