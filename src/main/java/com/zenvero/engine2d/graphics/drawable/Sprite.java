package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.Texture;
import com.zenvero.engine2d.math.Transform;

import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A region of a texture, drawn at its own size and tinted by its colour.
 */
public class Sprite extends Drawable {

  public String name;
  public Texture texture;
  public int color;
  private FloatBuffer mTexCoords;

  /**
   * width and height are the sprite's size as it is drawn. A rotated sprite lies in the texture
   * turned a quarter clockwise, so its region there is height wide and width tall.
   */
  public Sprite(String name, Texture texture, int x, int y, int width, int height,
      boolean rotated) {
    this.name = name;
    this.texture = texture;
    this.width = width;
    this.height = height;
    color = 0xffffffff;
    float u0 = x / (float) texture.width;
    float v0 = y / (float) texture.height;
    if (rotated) {
      float u1 = (x + height) / (float) texture.width;
      float v1 = (y + width) / (float) texture.height;
      mTexCoords = NewFloatBuffer(u0, v0, u0, v1, u1, v0, u1, v1);
    } else {
      float u1 = (x + width) / (float) texture.width;
      float v1 = (y + height) / (float) texture.height;
      // The image's first row is the top of the texture, v0.
      mTexCoords = NewFloatBuffer(u0, v1, u1, v1, u0, v0, u1, v0);
    }
  }

  /** A copy that shares the texture region, to be scaled or coloured on its own. */
  public Sprite(Sprite other) {
    name = other.name;
    texture = other.texture;
    width = other.width;
    height = other.height;
    color = other.color;
    mTexCoords = other.mTexCoords;
  }

  /** The first sprite of the list with that name, or null. */
  public static Sprite FindSprite(String name, List<Sprite> sprites) {
    for (Sprite sprite : sprites) {
      if (sprite.name.equals(name)) {
        return sprite;
      }
    }
    return null;
  }

  public static Sprite CloneAndScaleSprite(String name, List<Sprite> sprites, float scale) {
    Sprite sprite = new Sprite(FindSprite(name, sprites));
    sprite.scale(scale, scale);
    return sprite;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void resize(float width, float height) {
    this.width = width;
    this.height = height;
  }

  public void scale(float scaleX, float scaleY) {
    width *= scaleX;
    height *= scaleY;
  }

  @Override
  public void release() {
    texture = null;
    mTexCoords = null;
  }

  @Override
  public void draw(Transform world, GL10 gl) {
    // The blending takes colours already multiplied by their alpha.
    float alpha = Color.GetAlpha(color) / 255.0f;
    float scale = alpha / 255.0f;
    gl.glColor4f(Color.GetRed(color) * scale, Color.GetGreen(color) * scale,
        Color.GetBlue(color) * scale, alpha);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
    drawQuad(world, gl);
  }
}
