/*
 * Moves particles under a constant gravity vector, plus optional radial and tangential
 * acceleration measured from each particle's offset to the emitter source. The base update emits
 * new particles through initParticle and removes dead ones. This class then runs one of four
 * motion loops, chosen by two flags that the acceleration setters keep current. initParticle draws
 * each particle's direction, speed and acceleration magnitudes as a base value plus or minus its
 * variance. Each loop updates velocity first and then moves position with the new velocity
 * (semi-implicit Euler).
 */
package com.zenvero.engine2d.graphics.drawable;

import android.util.FloatMath;

public final class GravityParticleSystem extends ParticleSystem {
  // Gravity mode (A).
  private float mGravityX, mGravityY;

  // Speed of particles (A)
  private float mEmitSpeed;
  private float mEmitSpeedVariance;

  // The angle (direction) of the particles emitted (A)
  private float mEmitAngle;
  private float mEmitAngleVariance;

  // Radial acceleration (A)
  private float mRadialAccl;
  private float mRadialAcclVariance;

  // Tangential acceleration (A)
  private float mTangentialAccl;
  private float mTangentialAcclVariance;

  // If true the particles have radial acceleration
  private boolean mHasRadialAccl;

  // If true the particles have tangential acceleration
  private boolean mHasTangentialAccl;

  /**
   * Same array object as the base mParticle (see the constructor), typed so the motion loops can
   * read velocity fields without casts; the base kill loop's swaps reorder it in place, which both
   * views see.
   */
  protected GravityParticle[] mGravityParticle;

  /**
   * Every slot is allocated here, so emission later only reinitializes existing GravityParticle
   * objects in place.
   */
  public GravityParticleSystem(int particleCount, Sprite particleSpr) {
    super(particleSpr);

    mMaxParticles = particleCount;

    mGravityParticle = new GravityParticle[mMaxParticles];
    // Base emission, drawing and kill loops index mParticle, so it must point at this same pool.
    mParticle = mGravityParticle;

    for (int i = 0; i < mMaxParticles; i++) {
      mGravityParticle[i] = new GravityParticle();
    }

    mHasRadialAccl = false;
    mHasTangentialAccl = false;
  }

  @Override
  public void release() {
    // After this, mParticle is null, so update or draw must not be called on a system that still
    // has live particles.
    for (int i = 0; i < mMaxParticles; i++) {
      mGravityParticle[i].release();
      mGravityParticle[i] = null;
    }
    mGravityParticle = null;
    mParticle = null;
    super.release();
  }

  @Override
  public void update(float dt) {
    // Runs first so that particles emitted this frame are already initialized and dead ones are
    // already removed; the motion loop below then covers exactly the first mParticleCount slots,
    // and a new particle moves by dt in its birth frame.
    super.update(dt);

    // Each branch skips the vector math for any acceleration that is off; with both flags false,
    // only gravity is applied.
    if (mHasRadialAccl && mHasTangentialAccl) {
      updateWithRadialAndTangential(dt);
    }
    else if (mHasRadialAccl && !mHasTangentialAccl) {
      updateWithRadial(dt);
    }
    else if (!mHasRadialAccl && mHasTangentialAccl) {
      updateWithTangential(dt);
    }
    else {
      updateWithoutRadialOrTangential(dt);
    }
  }

  public void setEmitAngle(float emitAngle, float emitAngleVariance) {
    mEmitAngle = emitAngle;
    mEmitAngleVariance = emitAngleVariance;
  }

  public void setEmitSpeed(float emitSpeed, float emitSpeedVariance) {
    mEmitSpeed = emitSpeed;
    mEmitSpeedVariance = emitSpeedVariance;
  }

  public void setGravity(float x, float y) {
    mGravityX = x;
    mGravityY = y;
  }

  /**
   * The flag is true unless both values are exactly zero; for example (0, 5) still enables radial
   * acceleration, because the variance alone can yield nonzero per-particle values.
   */
  public void setRadialAcceleration(float acceleration, float accelVariance) {
    mRadialAccl = acceleration;
    mRadialAcclVariance = accelVariance;

    if (mRadialAccl == 0.0f && accelVariance == 0.0f) {
      mHasRadialAccl = false;
    }
    else {
      mHasRadialAccl = true;
    }
  }

  public void setTangentialAcceleration(float acceleration, float accelVariance) {
    mTangentialAccl = acceleration;
    mTangentialAcclVariance = accelVariance;

    if (mTangentialAccl == 0.0f && mTangentialAcclVariance == 0.0f) {
      mHasTangentialAccl = false;
    }
    else {
      mHasTangentialAccl = true;
    }
  }

  @Override
  protected void initParticle(int particleIndex) {
    super.initParticle(particleIndex);

    GravityParticle p = mGravityParticle[particleIndex];
    // Angle is given in degrees and converted to radians.
    float emitAngle = 0.017453292f * (mEmitAngle + mEmitAngleVariance * randomMinus1To1());
    // Speed lies in mEmitSpeed plus or minus the variance; a negative result reverses the emit
    // direction.
    float speed = mEmitSpeed + mEmitSpeedVariance * randomMinus1To1();

    p.velocityX = FloatMath.cos(emitAngle) * speed;
    p.velocityY = FloatMath.sin(emitAngle) * speed;

    // Zeros are written when the flag is off, so a recycled slot carries no acceleration from its
    // previous life.
    if (mHasRadialAccl) {
      p.radialAccel = mRadialAccl + mRadialAcclVariance * randomMinus1To1();
    }
    else {
      p.radialAccel = 0.0f;
    }

    if (mHasTangentialAccl) {
      p.tangentialAccel = mTangentialAccl + mTangentialAcclVariance * randomMinus1To1();
    }
    else {
      p.tangentialAccel = 0.0f;
    }
  }

  private void updateWithRadialAndTangential(float dt) {
    float normX = 0.0f, normY = 0.0f;
    float tmp = 0.0f;
    float accelX = 0.0f, accelY = 0.0f;

    for (int particleIdx = 0; particleIdx < mParticleCount; particleIdx++) {
      GravityParticle p = mGravityParticle[particleIdx];

      // Normalize current P into normX, normY
      if (p.posX > Float.MIN_VALUE || p.posX < -Float.MIN_VALUE || p.posY > Float.MIN_VALUE
          || p.posY < -Float.MIN_VALUE) {
        // posX/posY hold the offset from the emitter source, so this unit vector points away from
        // the source. A position of exactly zero skips the division, which would otherwise be by a
        // zero length, and gives no radial or tangential push.
        tmp = 1.0f / FloatMath.sqrt(p.posX * p.posX + p.posY * p.posY);
        normX = p.posX * tmp;
        normY = p.posY * tmp;
      }
      else {
        normX = 0;
        normY = 0;
      }

      // When computing tangential have to use a second normalized, because the first
      // one will be changed by the radial computation
      float tangX = normX;
      // The unit vector is copied before the radial scaling below overwrites normX/normY.
      float tangY = normY;

      // Put the radial acceleration into normX, normY
      normX *= p.radialAccel;
      normY *= p.radialAccel;

      // Now the tangential acceleration is put into tangX, tangY
      tmp = tangX;
      // Rotates the unit vector by 90 degrees, (x, y) to (-y, x); for example the normal (1, 0)
      // becomes the tangent (0, 1).
      tangX = -tangY;
      tangY = tmp;

      tangX *= p.tangentialAccel;
      tangY *= p.tangentialAccel;

      // Acceleration times dt is this frame's velocity change; for example gravity (0, -10) with
      // dt 0.1 lowers velocityY by 1.
      accelX = (mGravityX + normX + tangX) * dt;
      accelY = (mGravityY + normY + tangY) * dt;

      p.velocityX += accelX;
      p.velocityY += accelY;

      // Position uses the velocity already updated above.
      p.posX += p.velocityX * dt;
      p.posY += p.velocityY * dt;
    }
  }

  private void updateWithRadial(float dt) {
    float normX = 0.0f, normY = 0.0f;
    float tmp = 0.0f;
    float accelX = 0.0f, accelY = 0.0f;

    for (int particleIdx = 0; particleIdx < mParticleCount; particleIdx++) {
      GravityParticle p = mGravityParticle[particleIdx];

      // Normalize current P into normX, normY
      if (p.posX > Float.MIN_VALUE || p.posX < -Float.MIN_VALUE || p.posY > Float.MIN_VALUE
          || p.posY < -Float.MIN_VALUE) {
        // Same normalization as in the combined loop; the radial scaling happens inside the
        // branch, so the origin case leaves zero.
        tmp = 1.0f / FloatMath.sqrt(p.posX * p.posX + p.posY * p.posY);
        normX = p.posX * tmp;
        normY = p.posY * tmp;

        // Put the radial acceleration into normX, normY
        normX *= p.radialAccel;
        normY *= p.radialAccel;
      }
      else {
        normX = 0;
        normY = 0;
      }

      accelX = (normX + mGravityX) * dt;
      accelY = (normY + mGravityY) * dt;

      p.velocityX += accelX;
      p.velocityY += accelY;

      p.posX += p.velocityX * dt;
      p.posY += p.velocityY * dt;
    }
  }

  private void updateWithTangential(float dt) {
    float tangX = 0.0f, tangY = 0.0f;
    float tmp = 0.0f;
    float accelX = 0.0f, accelY = 0.0f;

    for (int particleIdx = 0; particleIdx < mParticleCount; particleIdx++) {
      GravityParticle p = mGravityParticle[particleIdx];

      // Normalize current P and rotate it into tangX, tangY
      if (p.posX > Float.MIN_VALUE || p.posX < -Float.MIN_VALUE || p.posY > Float.MIN_VALUE
          || p.posY < -Float.MIN_VALUE) {
        tmp = 1.0f / FloatMath.sqrt(p.posX * p.posX + p.posY * p.posY);
        // The 90-degree rotation is applied directly while normalizing, because no radial vector
        // is needed here.
        tangX = -p.posY * tmp;
        tangY = p.posX * tmp;

        // Now the tangential acceleration is put into tangX, tangY
        tangX *= p.tangentialAccel;
        tangY *= p.tangentialAccel;
      }
      else {
        tangX = 0;
        tangY = 0;
      }

      accelX = (tangX + mGravityX) * dt;
      accelY = (tangY + mGravityY) * dt;

      p.velocityX += accelX;
      p.velocityY += accelY;

      p.posX += p.velocityX * dt;
      p.posY += p.velocityY * dt;
    }
  }

  private void updateWithoutRadialOrTangential(float dt) {
    // With gravity alone, the velocity change is the same for every particle, so it is computed
    // once outside the loop.
    float accelX = mGravityX * dt;
    float accelY = mGravityY * dt;

    for (int particleIdx = 0; particleIdx < mParticleCount; particleIdx++) {
      GravityParticle p = mGravityParticle[particleIdx];

      p.velocityX += accelX;
      p.velocityY += accelY;

      p.posX += p.velocityX * dt;
      p.posY += p.velocityY * dt;
    }
  }

  /**
   * Extends the base particle with a velocity and the per-particle acceleration magnitudes chosen
   * in initParticle; release only delegates to the base.
   */
  protected static class GravityParticle extends Particle {
    public float velocityX, velocityY;
    public float radialAccel;
    public float tangentialAccel;

    @Override
    public void release() {
      super.release();
    }
  }
}
