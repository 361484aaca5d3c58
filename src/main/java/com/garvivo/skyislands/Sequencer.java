/*
 * Acts as a Drawable that steps through up to 32 frames at a fixed rate and draws only the
 * children whose bit mask enables the current step. update advances the step from elapsed time.
 * draw combines the caller's transform with each visible child's own transform into one shared
 * scratch transform, then draws the child with it.
 */
package com.garvivo.skyislands;

import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class Sequencer extends Drawable
{
	private static final class SequencerDrawable
	{
		private SequencerDrawable(Drawable drawable, Transform localTr, int sequence)
		{
			mDrawable = drawable;
			mLocalTr = localTr;
			mSequence = sequence;
		}
		
		private void release()
		{
			mDrawable.release();
			mDrawable = null;
			mLocalTr = null;
		}
		
		private boolean isEnabledForStep(int stepIndex)
		{
			// Bit stepIndex of the mask selects the step, so mask 0b101 shows the child on steps 0
			// and 2.
			return ((mSequence >>> stepIndex) & 1) == 1;
		}
		
		private Drawable mDrawable;
		private Transform mLocalTr;
		private int mSequence;
	}
	
	private float mFPS;
	private float mFramePeriod;
	private int mNumSteps;
	private int mCurrentStep;
	private float mAccumTime;
	
	Transform mWorldTr;
	
	SequencerDrawable[] mElements;
	private int mNumElements;
	private int mMaxElements;
	
	public Sequencer(int numSteps, float FPS, int maxElements)
	{
		super();
		mWorldTr = new Transform();
		mFPS = FPS;
		mAccumTime = 0;
		
		// Zero or negative FPS gives a period of 0, and update then never changes the step.
		if (mFPS > Float.MIN_VALUE)
		{
			mFramePeriod = 1.0f / mFPS;
		}
		else
		{
			mFramePeriod = 0.0f;
		}
		
		// Capped at 32 because each child's mask is a 32-bit int.
		mNumSteps = (numSteps < 0 || numSteps > 32) ? 32 : numSteps;
		mCurrentStep = 0;
		mNumElements = 0;
		mMaxElements = maxElements;
		mElements = new SequencerDrawable[maxElements];
	}
	
	@Override
	public void release()
	{
		for (int i = 0; i < mNumElements; ++i)
		{
			mElements[i].release();
			mElements[i] = null;
		}
		mElements = null;	
		mWorldTr = null;
	}
	
	public void update(float deltaTime)
	{
		if (mFramePeriod > 0.0f)
		{
			mAccumTime += deltaTime;
			// Loops so that a long frame can skip several steps, keeping the remainder for the
			// next call.
			while (mAccumTime >= mFramePeriod)
			{
				mAccumTime -= mFramePeriod;
				++mCurrentStep;
				if (mCurrentStep >= mNumSteps)
				{
					mCurrentStep = 0;
				}
			}
		}
	}
	
	@Override
	public void draw(Transform localTr, GL10 gl)
	{
		for (int i = 0; i < mNumElements; ++i)
		{
			if (mElements[i].isEnabledForStep(mCurrentStep))
			{
				Transform.Concat(localTr, mElements[i].mLocalTr, mWorldTr);
				mElements[i].mDrawable.draw(mWorldTr, gl);
			}
		}
	}

	public void addElement(Drawable drawable, Transform localTr, int sequence)
	{
		// Elements past maxElements are silently dropped.
		if (mNumElements < mMaxElements)
			mElements[mNumElements++] = new SequencerDrawable(drawable, localTr, sequence);
	}
}
