package com.zenvero.engine2d.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * An image resource uploaded as a GL texture. Its size in pixels maps the sprites' regions to
 * texture coordinates. The name only tells textures apart to a reader.
 */
public class Texture {

  public final int glTextureId;
  public final int width;
  public final int height;

  public Texture(GL10 gl, Context context, int resId, String name) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The sprite sheet's coordinates are in the image's own pixels.
    options.inScaled = false;
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
    width = bitmap.getWidth();
    height = bitmap.getHeight();

    int[] ids = new int[1];
    gl.glGenTextures(1, ids, 0);
    glTextureId = ids[0];
    gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    bitmap.recycle();
  }
}
