/*
 * Scrolls a layer of drawables horizontally. Each drawable keeps a fixed position in layer
 * coordinates, and one shared transform holds the scroll offset in its x. setScrollPosition picks
 * a target x, update eases the transform toward it and moves any dragged drawable, and draw
 * offsets the transform by each drawable's position. Touch handlers turn screen x into layer x by
 * removing the current scroll, so a draggable drawable follows the finger even while the layer
 * scrolls.
 */
package com.garvivo.skyislands;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class ParallaxLayer
{
	private static final class ParallaxDrawable
	{
		public boolean isDraggable;
		public float posX;
		public float posY;
		public Drawable drawable;
	}
	
	public float width;
	public float height;
	private float mSurfaceWidth;
	/**
	 * Shared by scrolling and drawing: x is the scroll offset, zero or negative in
	 * setScrollPosition's results, and draw briefly adds each drawable's position to it.
	 */
	private Transform mLocalTr;
	private float mTargetPosX;
	/**
	 * Half of the scrollable span in layer units, computed as width * normalized scroll width / 2.
	 */
	private float mScrollAbsSemiWidth;
	private List<ParallaxDrawable> mDrawableList;
	/**
	 * Index into mDrawableList of the drawable being dragged, or -1 when none.
	 */
	private int mDraggedDrawableIndex;
	private float mDragX;
	private float mDragY;
	private float mDragOffsetX;
	private float mDragOffsetY;
	
	public ParallaxLayer(float width, int surfaceWidth, int surfaceHeight)
	{
		this.width = width;
		height = surfaceHeight;
		mSurfaceWidth = surfaceWidth;
		mLocalTr = new Transform();
		mTargetPosX = 0;
		mDrawableList = new ArrayList<ParallaxLayer.ParallaxDrawable>();
		mDraggedDrawableIndex = -1;
		setNormalizedScrollWidth(0.0f);
	}
	
	/**
	 * Positions the drawable's top edge at the layer top, since y runs upward from 0 at the
	 * bottom.
	 */
	public float topPos(Drawable drawable)
	{
		return (height - drawable.height);
	}
	
	public float bottomPos(Drawable drawable)
	{
		return 0.0f;
	}
	
	public float leftPos(Drawable drawable)
	{
		return 0.0f;
	}
	
	public float rightPos(Drawable drawable)
	{
		return (width - drawable.width);
	}
	
	public void addDrawable(Drawable drawable, float posX, float posY)
	{
		final ParallaxDrawable ps = new ParallaxDrawable();
		ps.drawable = drawable;
		ps.posX = posX;
		ps.posY = posY;
		ps.isDraggable = false;
		mDrawableList.add(ps);
	}
	
	public void addDrawable(Drawable drawable, float posX, float posY, boolean isDraggable)
	{
		final ParallaxDrawable ps = new ParallaxDrawable();
		ps.drawable = drawable;
		ps.posX = posX;
		ps.posY = posY;
		ps.isDraggable = isDraggable;
		mDrawableList.add(ps);
	}
	
	public void setNormalizedScrollWidth(float normalizedScrollWidth)
	{
		mScrollAbsSemiWidth = width * normalizedScrollWidth * 0.5f;
	}
	
	/**
	 * Example with width 2000 and surface 800: scroll width 1 gives minX 0 and maxX 1200, so
	 * position 0.5 targets -600. Scroll width 0 gives maxX 200, below minX 1000, so the layer is
	 * centred at -(1000 - 400) = -600 and jumps there even when animated.
	 */
	public void setScrollPosition(float normalizedPosX, boolean animated)
	{
		final float semiWidth = width * 0.5f;
		final float minX = semiWidth - mScrollAbsSemiWidth;
		float maxX = semiWidth + mScrollAbsSemiWidth;
		maxX -= mSurfaceWidth;
		
		if (maxX <= minX)
		{
			mTargetPosX = -(semiWidth - mSurfaceWidth * 0.5f);
			mLocalTr.x = mTargetPosX;
		}
		else
		{
			mTargetPosX = -1.0f * com.zenvero.math.Math.Lerp(minX, maxX, normalizedPosX);
			if (animated == false)
			{
				mLocalTr.x = mTargetPosX;
			}
		}
	}
	
	public float getScrollAbsolutePosition()
	{
		return mLocalTr.x;
	}
	
	public void onTouchDown(float x, float y)
	{		
		mDraggedDrawableIndex = -1;
		// Subtracting the scroll offset converts screen x into layer x.
		mDragX = -mLocalTr.x + x;
		mDragY = y;
		
		final int size = mDrawableList.size();
		// The first draggable drawable in insertion order whose box contains the point wins, and
		// the stored offset keeps the grab point under the finger.
		for (int i = 0; i < size; ++i)
		{
			final ParallaxDrawable pd = mDrawableList.get(i);
			if (pd.isDraggable && (mDragX >= pd.posX && mDragX < pd.posX + pd.drawable.width) &&
				(mDragY >= pd.posY && mDragY < pd.posY + pd.drawable.height))
			{
				mDraggedDrawableIndex = i;
				mDragOffsetX = mDragX - pd.posX;
				mDragOffsetY = mDragY - pd.posY;
				break;
			}
		}
	}
	
	public void onTouchMove(float x, float y)
	{
		mDragX = -mLocalTr.x + x;
		mDragY = y;
	}
	
	public void onTouchUp(float x, float y)
	{
		mDraggedDrawableIndex = -1;
	}
	
	public void onTouchCancel()
	{
		mDraggedDrawableIndex = -1;
	}
	
	public void update(float deltaTime)
	{
		// Eases toward the target with factor 3 * deltaTime, for example 0.3 at 0.1 s per frame.
		mLocalTr.x = com.zenvero.math.Math.LerpNoClamp(mLocalTr.x, mTargetPosX, 3.0f * deltaTime);
		
		if (mDraggedDrawableIndex >= 0)
		{
			final ParallaxDrawable pd = mDrawableList.get(mDraggedDrawableIndex);
			pd.posX = mDragX - mDragOffsetX;
			pd.posY = mDragY - mDragOffsetY;
		}
	}
	
	public void draw(GL10 gl, float xOffset, float yOffset)
	{
		final int size = mDrawableList.size();
		for (int i = 0; i < size; ++i)
		{
			final ParallaxDrawable pd = mDrawableList.get(i);
			// The same amount is subtracted after drawing so the scroll offset survives; y is
			// simply overwritten.
			mLocalTr.x += pd.posX + xOffset;
			mLocalTr.y = pd.posY + yOffset;
			pd.drawable.draw(mLocalTr, gl);
			mLocalTr.x -= pd.posX + xOffset;
		}
	}
	
	public void setSpritesColor(int a, int r, int g, int b)
	{
		final int color = Color.Argb(a, r, g, b);
		final int size = mDrawableList.size();
		for (int i = 0; i < size; ++i)
		{
			final Drawable dw = mDrawableList.get(i).drawable;
			// Only Sprite instances take the tint; other drawables keep their colour.
			if (dw instanceof Sprite)
			{
				((Sprite)dw).setColor(color);
			}
		}
	}
	
	public void release()
	{
		final int size = mDrawableList.size();
		for (int i = 0; i < size; ++i)
		{
			final ParallaxDrawable pd = mDrawableList.get(i);
			pd.drawable.release();
			pd.drawable = null;
		}
		
		mDrawableList.clear();
		mDrawableList = null;
		mLocalTr = null;
	}
}
