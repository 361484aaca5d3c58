/*
 * Moves a wrapped drawable in straight runs from mStartX toward mEndX. Each run gets random start
 * and end heights within [mMinY, mMaxY] and a randomly raised speed, and an idle pause follows
 * each run. update drives a two-state cycle: while moving, the position advances by a fixed
 * velocity until it passes mEndX; then the idle state counts down mIdleTime and starts a fresh run
 * from the start. onTouchDown grabs the entity only when the touch is inside its box, and
 * onTouchMove feeds the pointer position that update copies while it is grabbed. After release,
 * the run continues from the drop point with its old velocity.
 */
package com.garvivo.skyislands;

import android.util.FloatMath;

import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/*
 * Moves an entity horizontally with controlled variance, in a height range and with an idle time
 * for every run. The entity can be dragged around and will keep moving after being released.
 * 
 * A drag starts only when the touch lands inside the entity's bounds.
 */
public class HorizontalTraveler extends Drawable
{
	private final static int STATE_IDLE = 0;
	private final static int STATE_MOVING = 1;
	
	private Random  mRnd = new Random();
	
	private Transform mWorldTr, mLocalTr;

	private Drawable  mDrawable;
	
	/**
	 * Holds either STATE_IDLE or STATE_MOVING.
	 */
	private int   mState;
	private float mStartX, mEndX;
	private float mMinY,   mMaxY;
	private float mScaledSpeed;
	private float mSpeedVariance;
	/**
	 * Velocity per unit of deltaTime, set once per run by initMovingState.
	 */
	private float mDeltaX, mDeltaY;
	
	private float mIdleTime;
	private float mRemainingIdleTime;
	
	private float mDragX, mDragY;
    private float mDragOffsetX, mDragOffsetY;
	private boolean mIsBeingDragged;

	public HorizontalTraveler(Drawable drawable, float speedScaleFactor, float speed, float speedVariance, float startX, float endX, float minY, float maxY, float currentPosition, float idleTime)
	{
		mDrawable = drawable;
		width  = mDrawable.width;
		height = mDrawable.height;
		
		mLocalTr = new Transform();
		mWorldTr = new Transform();
		
		mStartX = startX;
		mEndX   = endX;
		mMinY   = minY;
		mMaxY   = maxY;
		
		mScaledSpeed  = speed * speedScaleFactor;
		mSpeedVariance = speedVariance;
		
		mIdleTime = idleTime;
		mIsBeingDragged = false;
		mState = STATE_MOVING;
	    // currentPosition is the fraction of the first run already covered, so the first run can
	    // begin partway along its path.
	    initMovingState(currentPosition);
	}
	
	public void release()
    {
        mWorldTr = null;
        mLocalTr = null;
		
		mDrawable.release();
        mDrawable = null;
        
        mRnd = null;
    }
	
	public void update(float deltaTime)
	{
		if(mState == STATE_IDLE)
		{
			mRemainingIdleTime -= deltaTime; 
			if(mRemainingIdleTime <= 0.0f)
			{
				mState = STATE_MOVING;
			    // Every later run starts at fraction 0, which is at mStartX.
			    initMovingState(0.0f);
			}
		}
		else
		{
	        if(mIsBeingDragged)
	        {
	            // Keeps the grabbed point under the pointer. The end-of-run check is skipped while
	            // dragging, so a drag past mEndX ends the run only on the first update after
	            // release.
	            mLocalTr.x = mDragX - mDragOffsetX;
	            mLocalTr.y = mDragY - mDragOffsetY;
	        }
	        else
	        {
	            mLocalTr.x += mDeltaX * deltaTime;
	            mLocalTr.y += mDeltaY * deltaTime;
            
	            // The direction comes from the sign of the velocity. With startX 500 and endX
	            // -100, mDeltaX is negative, so the run ends once x drops below -100.
	            if((mDeltaX < 0.0f && mLocalTr.x < mEndX) || (mDeltaX >= 0.0f && mLocalTr.x > mEndX))
	            {
					mState = STATE_IDLE;
					mRemainingIdleTime = mIdleTime;
	            }
	        }
		}
	}
	
	public void draw(Transform parent, GL10 gl)
	{
		// Nothing is drawn while idle, so the pause shows as a gap on screen.
		if(mState == STATE_MOVING)
		{
	       mWorldTr.copy(parent);
	       mWorldTr.concat(mLocalTr);

	       mDrawable.draw(mWorldTr, gl);
		}
	}
	
	// Convenience solely implemented to apply daytime shading to a sprite if possible
	public void setColor(int color)
	{
		if(mDrawable instanceof Sprite)
		{
			((Sprite) mDrawable).setColor(color);
		}
	}
	
    public void onTouchDown(float x, float y)
    {
        mIsBeingDragged = false;
        mDragX = x;
        mDragY = y;
        
        float posX = mLocalTr.x;
        float posY = mLocalTr.y;
        
        // The hit box sits at the local position with this drawable's width and height and is
        // compared directly with the touch point, so touch coordinates must be in the same space
        // as mLocalTr.
        if(mDragX >= posX && mDragX < posX + width && mDragY >= posY && mDragY < posY + height)
        {
            mIsBeingDragged = true;
            mDragOffsetX = mDragX - posX;
            mDragOffsetY = mDragY - posY;
        }
    }
    
    public void onTouchMove(float x, float y)
    {
        mDragX = x;
        mDragY = y;    
    }
    
    public void onTouchUp(float x, float y)
    {
        mIsBeingDragged = false;    
    }
    
    public void onTouchCancel()
    {
        mIsBeingDragged = false;    
    }
    
    private void initMovingState(float initialPos)
    {
	    // Each height is a random fraction passed to Lerp between the bounds; differing startY and
	    // endY give a slanted path.
	    float startY = com.zenvero.math.Math.Lerp(mMinY, mMaxY, mRnd.nextFloat());
	    float endY   = com.zenvero.math.Math.Lerp(mMinY, mMaxY, mRnd.nextFloat());
		mDeltaX = mEndX - mStartX;
		mDeltaY = endY - startY;
		// Normalizing the direction to unit length lets speed alone set how fast the entity moves.
		float length = FloatMath.sqrt(mDeltaX * mDeltaX + mDeltaY * mDeltaY);
		mDeltaX /= length;
		mDeltaY /= length;
		
		float variance = mRnd.nextFloat() * mSpeedVariance * mScaledSpeed;
		// Speed is mScaledSpeed × (1 + r × mSpeedVariance) with r in [0, 1). For example, 100 with
		// variance 0.5 gives a speed from 100 up to 150.
		float speed = mScaledSpeed + variance;
		mDeltaX *= speed;
		mDeltaY *= speed;
		
		// initialPos selects the point on the line between the run's start and end points.
		mLocalTr.x = com.zenvero.math.Math.Lerp(mStartX, mEndX, initialPos);
		mLocalTr.y = com.zenvero.math.Math.Lerp(startY, endY, initialPos);
    }
}
