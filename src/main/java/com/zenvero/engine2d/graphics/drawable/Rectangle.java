package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.math.Transform;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An untextured rectangle with a colour at each corner, blended across it.
 */
public class Rectangle extends Drawable {

  /** Red, green, blue and alpha of each vertex of the unit quad, in its order. */
  private FloatBuffer mColors;

  /** The colours go clockwise from the top left corner. */
  public Rectangle(String name, int width, int height, int topLeftColor, int topRightColor,
      int bottomRightColor, int bottomLeftColor) {
    this.width = width;
    this.height = height;
    mColors = NewFloatBuffer(new float[16]);
    setColor(topLeftColor, topRightColor, bottomRightColor, bottomLeftColor);
  }

  public void setColor(int topLeftColor, int topRightColor, int bottomRightColor,
      int bottomLeftColor) {
    int[] colors = {bottomLeftColor, bottomRightColor, topLeftColor, topRightColor};
    for (int i = 0; i < 4; i++) {
      mColors.put(i * 4, Color.GetRed(colors[i]) / 255.0f);
      mColors.put(i * 4 + 1, Color.GetGreen(colors[i]) / 255.0f);
      mColors.put(i * 4 + 2, Color.GetBlue(colors[i]) / 255.0f);
      mColors.put(i * 4 + 3, Color.GetAlpha(colors[i]) / 255.0f);
    }
  }

  @Override
  public void release() {
    mColors = null;
  }

  @Override
  public void draw(Transform world, GL10 gl) {
    gl.glDisable(GL10.GL_TEXTURE_2D);
    gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColors);
    drawQuad(world, gl);
    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    gl.glEnable(GL10.GL_TEXTURE_2D);
  }
}
