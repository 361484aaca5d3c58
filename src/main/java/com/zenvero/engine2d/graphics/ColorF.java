package com.zenvero.engine2d.graphics;

/**
 * A colour with float channels in 0..1.
 */
public class ColorF {

  public float r;
  public float g;
  public float b;
  public float a;

  public ColorF(float r, float g, float b, float a) {
    this.r = r;
    this.g = g;
    this.b = b;
    this.a = a;
  }

  public void copy(ColorF other) {
    r = other.r;
    g = other.g;
    b = other.b;
    a = other.a;
  }

  /** Packs the colour as 0xAARRGGBB, each channel clamped to 0..1 first. */
  public int toColor() {
    return Color.Argb(toByte(a), toByte(r), toByte(g), toByte(b));
  }

  private static int toByte(float channel) {
    return java.lang.Math.round(com.zenvero.math.Math.Clamp(0.0f, 1.0f, channel) * 255.0f);
  }
}
