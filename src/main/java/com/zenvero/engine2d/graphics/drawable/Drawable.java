package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.engine2d.math.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Something of a given size that draws itself at a transform. Everything is drawn as the unit
 * quad, scaled to its size.
 */
public abstract class Drawable {

  /** The unit quad as a triangle strip: bottom left, bottom right, top left, top right. */
  protected static final FloatBuffer QUAD_VERTICES = NewFloatBuffer(0, 0, 1, 0, 0, 1, 1, 1);

  public float width;
  public float height;

  public abstract void draw(Transform world, GL10 gl);

  public abstract void release();

  /** Points the vertex array at the unit quad that every drawable shares. */
  public static void SetGLArrays(GL10 gl) {
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, QUAD_VERTICES);
  }

  /** Draws the unit quad, with the arrays set, scaled to this size and placed at world. */
  protected void drawQuad(Transform world, GL10 gl) {
    gl.glPushMatrix();
    gl.glTranslatef(world.x, world.y, 0.0f);
    gl.glRotatef(world.rot, 0.0f, 0.0f, 1.0f);
    gl.glScalef(width, height, 1.0f);
    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    gl.glPopMatrix();
  }

  protected static FloatBuffer NewFloatBuffer(float... values) {
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values).position(0);
    return buffer;
  }
}
