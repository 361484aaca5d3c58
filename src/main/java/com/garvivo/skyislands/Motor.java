/*
 * Rotates a sprite about an anchor point as a child drawable: update advances the local rotation
 * each frame, and draw combines it with the parent's transform before drawing the sprite. Rotation
 * either runs continuously at a fixed angular velocity or swings back and forth between a minimum
 * and a maximum angle, slowing near each limit. The motor owns the sprite and releases it in
 * release.
 */
package com.garvivo.skyislands;

import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class Motor extends Drawable {

	private Sprite mSprite;
	private float mAnchorX;
	private float mAnchorY;
	private Transform mLocalTr;
	private Transform mWorldTr;
	private float mAngularVelocity;
	private boolean mPingpongRotation;
	private float mMaxAngle;
	private float mMinAngle;
	private float mEaseAngle;
	private boolean mRotatingUpwards;
	
	public Motor(Sprite spr,
	             float anchorX, float anchorY,
	             float angularVelocity,
	             float minAngle, float maxAngle, float easeAngle, float initialAngle) {
		mSprite = spr;
		width = spr.width;
		height = spr.height;
		mAnchorX = anchorX;
		mAnchorY = anchorY;
		mLocalTr = new Transform();
		mWorldTr = new Transform();
		mAngularVelocity = angularVelocity;
		
		// Equal limits select continuous rotation; for example, initialAngle 0.25 starts it at 90.
		if (maxAngle == minAngle)
		{
			mPingpongRotation = false;
			
			// Continuous rotation. initialAngle is a parameterized value [0, 1]
			mLocalTr.rotateAroundLocal(360 * initialAngle, mAnchorX, mAnchorY);
		}
		else
		{
			mPingpongRotation = true;
			mMaxAngle = maxAngle;
			mMinAngle = minAngle;
			mEaseAngle = easeAngle;
	
			// Controlled rotation. initialAngle is a parameterized value [0, 1]
			float angle = com.zenvero.math.Math.Lerp(minAngle, maxAngle, initialAngle);
			mLocalTr.rotateAroundLocal(angle, mAnchorX, mAnchorY);
			if (angularVelocity > 0.0f)
				mRotatingUpwards = true;
			else
				mRotatingUpwards = false;
		}
	}
	
	@Override
	public void release() {
		mSprite.release();
		mSprite = null;
		mWorldTr = null;
		mLocalTr = null;
	}
	
	public void update(float dt) {
		if (mPingpongRotation) // Controlled ping-pong rotation
		{
			// Update direction (ping pong)
			if (mRotatingUpwards) {
				// The direction flips on the first update at or past a limit, so the angle can
				// overshoot by up to one step.
				if (mLocalTr.rot >= mMaxAngle) {
					mAngularVelocity = -mAngularVelocity;
					mRotatingUpwards = false;
				}
			} else {
				if (mLocalTr.rot <= mMinAngle) {
					mAngularVelocity = -mAngularVelocity;
					mRotatingUpwards = true;
				}
			}
			// Easing near the angle limits
			float easeCoeff = 1.0f;
			// Any positive ease angle turns easing on: within that distance of a limit the step
			// scales with the remaining distance, e.g. max 30, ease 10 and angle 27 give 0.3. The
			// 0.1 floor keeps the motor moving at and past a limit, where the ratio drops to zero
			// or below.
			if (mEaseAngle > Float.MIN_VALUE) {
				if (mMaxAngle - mLocalTr.rot < mEaseAngle) {
					easeCoeff *= (mMaxAngle - mLocalTr.rot) / mEaseAngle;
				}
				if (mLocalTr.rot - mMinAngle < mEaseAngle) {
					easeCoeff *= (mLocalTr.rot - mMinAngle) / mEaseAngle;
				}
				if (easeCoeff < 0.1f) {
					easeCoeff = 0.1f;
				}
			}
			mLocalTr.rotateAroundLocal(mAngularVelocity * dt * easeCoeff, mAnchorX, mAnchorY);
		}
		else // Continuous rotation
		{
			mLocalTr.rotateAroundLocal(mAngularVelocity * dt, mAnchorX, mAnchorY);
		}
	}

	@Override
	public void draw(Transform parentTr, GL10 gl) {
		Transform.Concat(parentTr, mLocalTr, mWorldTr);
		mSprite.draw(mWorldTr, gl);
	}
	
	public void setColor(int color) {
		mSprite.setColor(color);
	}
}
