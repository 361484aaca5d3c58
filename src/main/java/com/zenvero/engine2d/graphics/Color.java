/*
 * Packs four 0..255 channels into one int as 0xAARRGGBB and reads them back out. Lerp unpacks both
 * colours, interpolates each channel with the clamped scalar Lerp, rounds the result and packs it
 * again.
 */
package com.zenvero.engine2d.graphics;

/**
 * Colours packed in an int as 0xAARRGGBB.
 */
public final class Color {

  private Color() {
  }

  public static int Argb(int a, int r, int g, int b) {
    return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
  }

  public static int Rgb(int r, int g, int b) {
    return Argb(0xff, r, g, b);
  }

  public static int GetAlpha(int color) {
    // The unsigned shift keeps alpha in 0..255 even when its top bit makes the int negative, so no
    // mask is needed.
    return color >>> 24;
  }

  public static int GetRed(int color) {
    return (color >> 16) & 0xff;
  }

  public static int GetGreen(int color) {
    return (color >> 8) & 0xff;
  }

  public static int GetBlue(int color) {
    return color & 0xff;
  }

  /** Interpolates each channel from c1 to c2, with t clamped to 0..1. */
  public static int Lerp(int c1, int c2, float t) {
    return Argb(lerpChannel(GetAlpha(c1), GetAlpha(c2), t), lerpChannel(GetRed(c1), GetRed(c2), t),
        lerpChannel(GetGreen(c1), GetGreen(c2), t), lerpChannel(GetBlue(c1), GetBlue(c2), t));
  }

  private static int lerpChannel(int from, int to, float t) {
    return java.lang.Math.round(com.zenvero.math.Math.Lerp(from, to, t));
  }
}
