package com.garvivo.skyislands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.zenvero.engine2d.graphics.drawable.Sprite;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wallpaper.ShadowWallpaperManager.class)
public class LWPServiceTest {

    @Test
    public void startBuildsTheSceneAndFramesMoveIt() throws Exception {
        Wallpaper wallpaper = new Wallpaper(false);
        LWPRenderer renderer = wallpaper.renderer();
        assertEquals(R.xml.res_normal, Wallpaper.get(renderer, "mResXML"));
        List<?> sprites = (List<?>) Wallpaper.get(renderer, "mSprite");
        assertEquals(20, sprites.size());
        SkyIslands scene = wallpaper.scene();
        assertNotNull(scene);
        float flotation = (Float) Wallpaper.get(scene, "mFlotationTime");
        wallpaper.run(2.0);
        assertNotEquals(flotation, (Float) Wallpaper.get(scene, "mFlotationTime"), 0.0f);
    }
}
