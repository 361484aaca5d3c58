package com.zenvero.engine2d;

import android.os.SystemClock;

/**
 * Frame clock of the engine, on the uptime clock.
 */
public final class Time {

  private static long sLastFrameMillis;

  private Time() {
  }

  /** Starts counting again, so the next frame does not include the time spent before. */
  public static void Reset() {
    sLastFrameMillis = SystemClock.uptimeMillis();
  }

  /** Returns the seconds since the last frame started, and starts this one. */
  public static float StartFrame() {
    long now = SystemClock.uptimeMillis();
    float dt = (now - sLastFrameMillis) / 1000.0f;
    sLastFrameMillis = now;
    return dt;
  }
}
