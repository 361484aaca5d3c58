package com.zenvero.math;

/**
 * Scalar helpers of the engine. Clamp takes its bounds first and the value last.
 */
public final class Math {

  private Math() {
  }

  /** Interpolates from a to b, with t clamped to 0..1. */
  public static float Lerp(float a, float b, float t) {
    return LerpNoClamp(a, b, Clamp(0.0f, 1.0f, t));
  }

  public static float LerpNoClamp(float a, float b, float t) {
    return a + (b - a) * t;
  }

  /** The t for which Lerp(a, b, t) gives value. */
  public static float InverseLerp(float a, float b, float value) {
    return (value - a) / (b - a);
  }

  public static float Clamp(float min, float max, float value) {
    return value < min ? min : (value > max ? max : value);
  }
}
