/*
 * Base emitter that keeps a fixed pool in mParticle, with the first mParticleCount entries alive.
 * update adds frame time to mEmitCounter and emits one particle per 1/mEmissionRate seconds
 * through the overridable initParticle, then stops once mDuration passes. It then ages every live
 * particle, removes dead ones by swapping them past the live range, and moves size and color
 * linearly by per-second deltas. draw renders each live particle with one shared Sprite that is
 * resized and recolored per particle. A subclass constructor must set mMaxParticles and mParticle
 * before setParticlesLifespan derives the emission rate from the pool size.
 */
package com.zenvero.engine2d.graphics.drawable;

import android.os.SystemClock;

import com.zenvero.engine2d.graphics.ColorF;
import com.zenvero.engine2d.math.Transform;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public abstract class ParticleSystem extends Drawable {
  /** Positions of the particles are relative to the drawing box of the system */
  public static final int POSITION_TYPE_GROUPED = 0;

  /** Position of the particles is absolute in the world */
  public static final int POSITION_TYPE_FREE = 1;

  // System Variables
  protected boolean mActive;

  // Duration of the system.
  // Use -1 for infinite.
  protected float mDuration;
  /**
   * Seconds spent emitting since play or reset; update compares it with mDuration.
   */
  protected float mElapsedTime;

  // Number of particles that should be emitted
  // each second.
  protected float mEmissionRate;
  /**
   * Time not yet turned into emissions; any fractional remainder carries over between frames.
   */
  protected float mEmitCounter;
  /**
   * Live particles occupy indices 0 to mParticleCount - 1; slots past that are dead and are reused
   * by initParticle.
   */
  protected int mParticleCount;
  protected int mMaxParticles;

  /**
   * Any value other than POSITION_TYPE_FREE is drawn as grouped.
   */
  protected int mPositionType;
  protected Particle[] mParticle;
  /**
   * Scales world units to pixels in draw; the constructor sets it to 1.
   */
  protected float mPixelsPerUnit;

  // Source Position Variables
  protected float mSourcePosX;
  protected float mSourcePosY;
  protected float mSourcePosXVariance;
  protected float mSourcePosYVariance;

  // Particle Life Span (A)
  protected float mLifespan;
  protected float mLifespanVariance;

  // Particle Start Size (A)
  protected float mStartSize;
  protected float mStartSizeVariance;

  // Particle Finish Size (A)
  protected float mFinishSize;
  protected float mFinishSizeVariance;
  /**
   * When true, size interpolation is off and deltaSize is 0.
   */
  protected boolean mParticleStartSizeEqualToEndSize;

  // Particles start color (A)
  protected ColorF mStartColor;
  protected ColorF mStartColorVariance;

  // Particle Finish color (A)
  protected ColorF mFinishColor;
  protected ColorF mFinishColorVariance;
  /**
   * When true, color interpolation is off and deltaColor is 0.
   */
  protected boolean mParticleStartColorEqualToEndColor;

  // Blend Functions
  protected int mBlendSource;
  /**
   * Blend factors passed to glBlendFunc at the start of draw; both stay 0 until setBlendFunction
   * is called.
   */
  protected int mBlendDestination;

  protected Random mRandom;

  private Sprite mSprite;
  /**
   * Reused for every particle in draw rather than allocating a transform each time.
   */
  private Transform mSpriteTransform;

  /**
   * The system starts active with infinite duration but an emission rate of 0, so nothing is
   * emitted until setParticlesLifespan sets a positive rate.
   */
  public ParticleSystem(Sprite particleSpr) {
    mActive = true;

    mDuration = -1;
    mElapsedTime = 0;

    mEmissionRate = 0;
    mEmitCounter = 0;
    mParticleCount = 0;
    mPixelsPerUnit = 1;

    mPositionType = POSITION_TYPE_GROUPED;

    mSprite = particleSpr;
    mSpriteTransform = new Transform();

    mParticleStartSizeEqualToEndSize = true;

    mStartColor = new ColorF(0, 0, 0, 0);
    mStartColorVariance = new ColorF(0, 0, 0, 0);
    mFinishColor = new ColorF(0, 0, 0, 0);
    mFinishColorVariance = new ColorF(0, 0, 0, 0);
    mParticleStartColorEqualToEndColor = true;

    mRandom = new Random();
    // Seeded from uptime so the random sequences differ between runs.
    mRandom.setSeed(SystemClock.uptimeMillis());
  }

  @Override
  public void release() {
    mRandom = null;
    mStartColor = null;
    mStartColorVariance = null;
    mFinishColor = null;
    mFinishColorVariance = null;

    mSpriteTransform = null;
    // The shared sprite is released here; particles are released by the subclass that created the
    // pool.
    mSprite.release();
    mSprite = null;
  }

  @Override
  public void draw(Transform trans, GL10 gl) {
    // One blend mode covers all particles; the end of draw restores white color and (ONE,
    // ONE_MINUS_SRC_ALPHA).
    gl.glBlendFunc(mBlendSource, mBlendDestination);

    if (mPositionType == POSITION_TYPE_FREE) {
      for (int i = 0; i < mParticleCount; i++) {
        Particle p = mParticle[i];
        // Subtracting semiSize centers the sprite on the particle; for example pos 10, size 4 and
        // scale 2 give a sprite 8 pixels wide at offset (10 - 2) * 2 = 16.
        float size = p.size * mPixelsPerUnit;

        mSprite.resize(size, size);
        mSprite.setColor(p.color.toColor());

        mSpriteTransform.rot = trans.rot;
        // Free mode adds the source recorded at birth, so moving the source later leaves
        // already-emitted particles where they are.
        mSpriteTransform.x = trans.x + ((p.posX + p.startPosX - p.semiSize) * mPixelsPerUnit);
        mSpriteTransform.y = trans.y + ((p.posY + p.startPosY - p.semiSize) * mPixelsPerUnit);
        mSprite.draw(mSpriteTransform, gl);
      }
    }
    else {
      for (int i = 0; i < mParticleCount; i++) {
        Particle p = mParticle[i];
        float size = p.size * mPixelsPerUnit;

        mSprite.resize(size, size);
        mSprite.setColor(p.color.toColor());

        mSpriteTransform.rot = trans.rot;
        // Grouped mode adds the current source, so all live particles follow it when it moves.
        mSpriteTransform.x = trans.x + ((mSourcePosX + p.posX - p.semiSize) * mPixelsPerUnit);
        mSpriteTransform.y = trans.y + ((mSourcePosY + p.posY - p.semiSize) * mPixelsPerUnit);
        mSprite.draw(mSpriteTransform, gl);
      }
    }

    gl.glColor4f(1, 1, 1, 1);
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
  }

  /**
   * Only emission halts; existing particles keep aging and dying in update. play restarts emission
   * but keeps live particles; reset also discards them by zeroing the count.
   */
  public void stop() {
    mActive = false;
    mElapsedTime = mDuration;
    mEmitCounter = 0;
  }

  public void play() {
    mElapsedTime = 0;
    mActive = true;
  }

  public void reset() {
    mElapsedTime = 0;
    mEmitCounter = 0;
    mParticleCount = 0;
    mActive = true;
  }

  public boolean isFull() {
    return (mParticleCount >= mMaxParticles);
  }

  public void update(float dt) {
    // Emit new particules?
    if (mActive && mEmissionRate > 0) {
      // Seconds between emissions; for example a rate of 50 gives 0.02, so a 0.05 frame emits two
      // particles and carries 0.01 to the next frame.
      float rate = 1f / mEmissionRate;
      mEmitCounter += dt;

      // While the pool is full the counter keeps growing, so a burst can be emitted once slots
      // free up.
      while (mParticleCount < mMaxParticles && mEmitCounter >= rate) {
        initParticle(mParticleCount);
        mParticleCount++;
        mEmitCounter -= rate;
      }

      // Increase system time (for updating particules)
      mElapsedTime += dt;

      // Deactivate system?
      if (mDuration >= 0 && mElapsedTime > mDuration) {
        // Runs only for a non-negative duration; the default of -1 never stops.
        stop();
      }
    }

    // Update particules (with kill checks).
    if (!mParticleStartColorEqualToEndColor && !mParticleStartSizeEqualToEndSize) {
      // Each branch skips any interpolation that is off; all four remove dead particles the same
      // way.
      updateWithSizeAndColor(dt);
    }
    else if (!mParticleStartColorEqualToEndColor && mParticleStartSizeEqualToEndSize) {
      updateWithColor(dt);
    }
    else if (mParticleStartColorEqualToEndColor && !mParticleStartSizeEqualToEndSize) {
      updateWithSize(dt);
    }
    else {
      updateWithoutSizeOrColor(dt);
    }
  }

  public void setSystemScale(float ppu) {
    mPixelsPerUnit = ppu;
  }

  public float getSystemScale() {
    return mPixelsPerUnit;
  }

  /**
   * This is the duration of this system in seconds.
   * 
   * @param seconds
   */
  public void setSystemDuration(float seconds) {
    // A negative value means infinite, because update only stops when mDuration >= 0.
    mDuration = seconds;
  }

  public void setParticlesLifespan(float lifespan, float lifespanVariance) {
    mLifespan = lifespan;
    mLifespanVariance = lifespanVariance;

    // The rate is chosen so the pool stays about full at steady state; for example 100 particles
    // with a 2 s lifespan gives 50 per second. A lifespan below Float.MIN_VALUE (zero or negative)
    // disables emission.
    mEmitCounter = 0;

    // Per Second = Total Particles / Particle Life Span.
    if (mLifespan >= Float.MIN_VALUE) {
      mEmissionRate = mMaxParticles / mLifespan;
    }
    else {
      mEmissionRate = 0f;
    }
  }

  public void setPositionType(int positionType) {
    mPositionType = positionType;
  }

  public void setSourcePosition(float x, float xVariance, float y, float yVariance) {
    mSourcePosX = x;
    mSourcePosXVariance = xVariance;

    mSourcePosY = y;
    mSourcePosYVariance = yVariance;
  }

  /**
   * The variances set by the four-argument overload stay unchanged.
   */
  public void setSourcePosition(float x, float y) {
    mSourcePosX = x;
    mSourcePosY = y;
  }

  /**
   * Divides by the current scale, so setSystemScale must be called first for the conversion to
   * match.
   */
  public void setSourcePositionInPixels(float x, float y) {
    mSourcePosX = x / mPixelsPerUnit;
    mSourcePosY = y / mPixelsPerUnit;
  }

  public void setParticlesSize(float startSize, float startSizeVariance) {
    mStartSize = startSize;
    mStartSizeVariance = startSizeVariance;

    // Turns off size interpolation without touching the stored finish size.
    mParticleStartSizeEqualToEndSize = true;
  }

  public void setParticlesSize(float startSize, float startSizeVariance, float finishSize,
      float finishSizeVariance) {
    mStartSize = startSize;
    mStartSizeVariance = startSizeVariance;

    mFinishSize = finishSize;
    mFinishSizeVariance = finishSizeVariance;

    // A negative finish size means the particle keeps its start size; a finish of 0 or more turns
    // interpolation on.
    mParticleStartSizeEqualToEndSize = mFinishSize < 0.0f;
  }

  public void setParticlesColor(ColorF startColor, ColorF startColorVariance) {
    mStartColor.copy(startColor);
    mStartColorVariance.copy(startColorVariance);

    mParticleStartColorEqualToEndColor = true;
  }

  public void setParticlesColor(ColorF startColor, ColorF startColorVariance, ColorF endColor,
      ColorF endColorVariance) {
    mStartColor.copy(startColor);
    mStartColorVariance.copy(startColorVariance);

    mFinishColor.copy(endColor);
    mFinishColorVariance.copy(endColorVariance);

    // This overload always turns color interpolation on, even if the start and end colors are
    // equal.
    mParticleStartColorEqualToEndColor = false;
  }

  public void setBlendFunction(int src, int dst) {
    mBlendSource = src;
    mBlendDestination = dst;
  }

  protected void initParticle(int particleIndex) {
    // timeToLive is floored at Float.MIN_VALUE, so the delta divisions below never divide by zero;
    // a negative roll, such as lifespan 1 with variance 2, makes a particle that dies on the next
    // update.
    Particle p = mParticle[particleIndex];

    // Init the life span
    p.timeToLive = Math.max(Float.MIN_VALUE, mLifespan + mLifespanVariance
        * randomMinus1To1());

    // Init the position
    p.posX = mSourcePosXVariance * randomMinus1To1();
    // Only the variance offset is stored; the source itself is added at draw time.
    p.posY = mSourcePosYVariance * randomMinus1To1();
    // The birth source is read only by free-mode drawing.
    p.startPosX = mSourcePosX;
    p.startPosY = mSourcePosY;

    // Init the size
    float startSize = Math.max(0.0f, mStartSize + mStartSizeVariance * randomMinus1To1());

    p.size = startSize;
    p.semiSize = p.size * 0.5f;

    // Calculate the particle size delta.
    if (!mParticleStartSizeEqualToEndSize) {
      if (mFinishSize < 0.0f) {
        p.deltaSize = 0.0f;
      }
      else {
        float finishSize = Math.max(0.0f, mFinishSize + mFinishSizeVariance * randomMinus1To1());
        // A per-second rate, so size reaches its finish value as timeToLive hits zero; for example
        // start 10, finish 2 and life 4 give -2 per second.
        p.deltaSize = (finishSize - startSize) / p.timeToLive;
      }
    }
    else {
      p.deltaSize = 0.0f;
    }

    // Calculate the color
    ColorF color = p.color;
    // Each channel is clamped to [0, 1] after its variance is added.
    color.r = Math.min(1.0f, Math.max(0f, mStartColor.r + mStartColorVariance.r * randomMinus1To1()));
    color.g = Math.min(1.0f, Math.max(0f, mStartColor.g + mStartColorVariance.g * randomMinus1To1()));
    color.b = Math.min(1.0f, Math.max(0f, mStartColor.b + mStartColorVariance.b * randomMinus1To1()));
    color.a = Math.min(1.0f, Math.max(0f, mStartColor.a + mStartColorVariance.a * randomMinus1To1()));

    // Calculate the particle color delta.
    ColorF dc = p.deltaColor;
    if (!mParticleStartColorEqualToEndColor) {
      dc.r = Math.min(1.0f, Math.max(0f, mFinishColor.r + mFinishColorVariance.r * randomMinus1To1()));
      dc.g = Math.min(1.0f, Math.max(0f, mFinishColor.g + mFinishColorVariance.g * randomMinus1To1()));
      dc.b = Math.min(1.0f, Math.max(0f, mFinishColor.b + mFinishColorVariance.b * randomMinus1To1()));
      dc.a = Math.min(1.0f, Math.max(0f, mFinishColor.a + mFinishColorVariance.a * randomMinus1To1()));

      // dc first holds the finish color and is then turned into a per-second rate; for example
      // alpha 1 to 0 over 2 s gives -0.5 per second.
      dc.r = (dc.r - color.r) / p.timeToLive;
      dc.g = (dc.g - color.g) / p.timeToLive;
      dc.b = (dc.b - color.b) / p.timeToLive;
      dc.a = (dc.a - color.a) / p.timeToLive;
    }
    else {
      dc.r = 0.0f;
      dc.g = 0.0f;
      dc.b = 0.0f;
      dc.a = 0.0f;
    }
  }

  /**
   * Uniform in [-1, 1), because nextFloat returns a value in [0, 1).
   */
  protected float randomMinus1To1() {
    return mRandom.nextFloat() * 2f - 1f;
  }

  private void updateWithSizeAndColor(float dt) {
    // The index is not advanced after a kill, because the particle swapped into that slot must
    // still be processed; the order of live particles is not kept.
    for (int particleIdx = 0; particleIdx < mParticleCount;) {
      Particle p = mParticle[particleIdx];

      // Decrease the life span.
      p.timeToLive -= dt;

      // Has the particle dead?
      if (p.timeToLive <= 0.0f) {
        mParticleCount--;
        // Swapping rather than overwriting keeps the dead object in the pool for reuse; when the
        // dead particle is already the last live one, nothing moves.
        if (particleIdx != mParticleCount) {
          Particle temp = mParticle[particleIdx];
          mParticle[particleIdx] = mParticle[mParticleCount];
          mParticle[mParticleCount] = temp;
        }
        continue;
      }

      p.size += (p.deltaSize * dt);
      // Size is clamped at 0 each frame in case deltaSize overshoots.
      p.size = Math.max(0.0f, p.size);
      p.semiSize = p.size * 0.5f;

      p.color.r += (p.deltaColor.r * dt);
      p.color.g += (p.deltaColor.g * dt);
      p.color.b += (p.deltaColor.b * dt);
      p.color.a += (p.deltaColor.a * dt);

      ++particleIdx;
    }
  }

  private void updateWithSize(float dt) {
    for (int particleIdx = 0; particleIdx < mParticleCount;) {
      Particle p = mParticle[particleIdx];

      // Decrease the life span.
      p.timeToLive -= dt;

      // Has the particle dead?
      if (p.timeToLive <= 0.0f) {
        mParticleCount--;
        if (particleIdx != mParticleCount) {
          Particle temp = mParticle[particleIdx];
          mParticle[particleIdx] = mParticle[mParticleCount];
          mParticle[mParticleCount] = temp;
        }
        continue;
      }

      p.size += (p.deltaSize * dt);
      p.size = Math.max(0.0f, p.size);
      p.semiSize = p.size * 0.5f;

      ++particleIdx;
    }
  }

  private void updateWithColor(float dt) {
    for (int particleIdx = 0; particleIdx < mParticleCount;) {
      Particle p = mParticle[particleIdx];

      // Decrease the life span.
      p.timeToLive -= dt;

      // Has the particle dead?
      if (p.timeToLive <= 0.0f) {
        mParticleCount--;
        if (particleIdx != mParticleCount) {
          Particle temp = mParticle[particleIdx];
          mParticle[particleIdx] = mParticle[mParticleCount];
          mParticle[mParticleCount] = temp;
        }
        continue;
      }

      p.color.r += (p.deltaColor.r * dt);
      p.color.g += (p.deltaColor.g * dt);
      p.color.b += (p.deltaColor.b * dt);
      p.color.a += (p.deltaColor.a * dt);

      ++particleIdx;
    }
  }

  private void updateWithoutSizeOrColor(float dt) {
    for (int particleIdx = 0; particleIdx < mParticleCount;) {
      Particle p = mParticle[particleIdx];

      // Decrease the life span
      p.timeToLive -= dt;

      // Has the particle dead?
      if (p.timeToLive <= 0.0f) {
        mParticleCount--;
        if (particleIdx != mParticleCount) {
          Particle temp = mParticle[particleIdx];
          mParticle[particleIdx] = mParticle[mParticleCount];
          mParticle[mParticleCount] = temp;
        }
        continue;
      }

      ++particleIdx;
    }
  }

  /**
   * A pooled particle whose ColorF objects are allocated once and then rewritten on each reuse;
   * deltaSize and deltaColor are per-second rates.
   */
  protected static class Particle {
    public ColorF color, deltaColor;
    public float posX, posY;
    public float startPosX, startPosY;
    public float size, deltaSize, semiSize;
    public float timeToLive;

    public Particle() {
      color = new ColorF(0, 0, 0, 0);
      deltaColor = new ColorF(0, 0, 0, 0);
    }

    public void release() {
      deltaColor = null;
      color = null;
    }
  }
}
