/*
 * Draws the background sky as a rotated square rectangle with a two-colour gradient. The colours
 * are either fixed or blended between day and night by the device's local time. A dynamic gradient
 * recolours itself in update at most once per 20 seconds of accumulated time, and the setters call
 * forceRefresh so the next update recolours at once. draw always uses the gradient's own
 * transform.
 */
package com.garvivo.skyislands;

import android.util.FloatMath;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Rectangle;
import com.zenvero.engine2d.math.Transform;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

public class SkyGradient extends Rectangle
{
	private Transform mGradientTr;
	private int mDayTopColor;
	private int mDayBottomColor;
	private int mNightTopColor;
	private int mNightBottomColor;
	private float mAuroraStart;
	private float mAuroraDuration;
	private float mSundownStart;
	private float mSundownDuration;
	private boolean mIsDynamic;
	private float mElapsedTime;
	
	public SkyGradient(int surfaceWidth, int surfaceHeight, int topColor, int bottomColor)
	{
		// The square's side is 1.25 times the longer surface side, for example 1000 on an 800 x
		// 480 surface. Two corners get the midpoint blend, one gets the top colour and one the
		// bottom colour.
		super("Sky Gradient", 
				(int)((surfaceWidth > surfaceHeight ? surfaceWidth : surfaceHeight) * 1.25f), 
				(int)((surfaceWidth > surfaceHeight ? surfaceWidth : surfaceHeight) * 1.25f), 
					Color.Lerp(topColor, bottomColor, 0.5f), topColor, 
					Color.Lerp(topColor, bottomColor, 0.5f), bottomColor);
		
		// This is the square's diagonal, 1414 for a side of 1000. The transform centres x on the
		// surface, lowers y by half the diagonal (240 - 707 = -467 at height 480) and turns the
		// square 45 degrees.
		final int gradientSize = (int)FloatMath.sqrt(width*width + width*width); 
		mGradientTr = new Transform(surfaceWidth >> 1, (surfaceHeight >> 1) - (gradientSize >> 1), 45.0f);
		
		mDayTopColor = topColor;
		mDayBottomColor = bottomColor; 
		
		// this are not used, but initialized anyways
		mNightTopColor = topColor;
		mNightBottomColor = bottomColor;
		mAuroraStart = 6.0f;
		mAuroraDuration = 2.0f;
		mSundownStart = 18.0f;
		mSundownDuration = 2.0f;

		mIsDynamic = false;
		forceRefresh();
	}
	
	public SkyGradient(int surfaceWidth, int surfaceHeight, 
			int dayTopColor, int dayBottomColor, 
			int nightTopColor, int nightBottomColor)
	{
		// Colours start at zero here and are first set by the update that forceRefresh makes
		// immediate.
		super("Sky Gradient", 
				(int)((surfaceWidth > surfaceHeight ? surfaceWidth : surfaceHeight) * 1.25f), 
				(int)((surfaceWidth > surfaceHeight ? surfaceWidth : surfaceHeight) * 1.25f), 
					0, 0, 0, 0);
		
		final int gradientSize = (int)FloatMath.sqrt(width*width + width*width); 
		mGradientTr = new Transform(surfaceWidth >> 1, (surfaceHeight >> 1) - (gradientSize >> 1), 45.0f);

		mDayTopColor = dayTopColor;
		mDayBottomColor = dayBottomColor;
		mNightTopColor = nightTopColor;
		mNightBottomColor = nightBottomColor;
		mAuroraStart = 6.0f;
		mAuroraDuration = 2.0f;
		mSundownStart = 18.0f;
		mSundownDuration = 2.0f;

		mIsDynamic = true;
		forceRefresh();
	}

	public void release()
	{
		mGradientTr = null;
		super.release();
	}
	
	public void update(float deltaTime)
	{
		if (mIsDynamic)
		{
			mElapsedTime += deltaTime;
			// After a forced refresh mElapsedTime is Float.MAX_VALUE, so adding deltaTime still
			// passes this check.
			if (mElapsedTime > 20.0f)
			{
				mElapsedTime = 0.0f;
				
				final Calendar calendar = Calendar.getInstance();
				final int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
				final int minute = calendar.get(java.util.Calendar.MINUTE);
				final int second = calendar.get(java.util.Calendar.SECOND);
				// Time of day in fractional hours, so 19:30 gives 19.5.
				final float timeOfDay = hour + minute / 60.0f + second / 3600.0f;
				
				// 0 means full day colours and 1 full night; times between the end of aurora and
				// the start of sundown keep 0. Periods do not wrap past midnight, so any time
				// before the aurora start counts as night.
				float interpolator = 0.0f;
				
				final float auroraEnd = mAuroraStart + mAuroraDuration;
				final float sundownEnd = mSundownStart + mSundownDuration;
				
				// With the default aurora from 6 to 8, 6:30 gives an inverse lerp of 0.25 and an
				// interpolator of 0.75, still mostly night. Where the windows overlap, aurora is
				// checked first and wins.
				if (timeOfDay >= mAuroraStart && timeOfDay < auroraEnd)
				{
					// lerp from night time to day time
					interpolator = 1.0f - com.zenvero.math.Math.InverseLerp(mAuroraStart, auroraEnd, timeOfDay);
				}
				else if (timeOfDay >= mSundownStart && timeOfDay < sundownEnd)
				{
					// lerp from day time to night time
					interpolator = com.zenvero.math.Math.InverseLerp(mSundownStart, sundownEnd, timeOfDay);
				}
				else if (timeOfDay >= sundownEnd || timeOfDay < mAuroraStart)
				{
					// night time
					interpolator = 1.0f;
				}
				
				final int currentTopColor = Color.Lerp(mDayTopColor, mNightTopColor, interpolator); 
				final int currentBottomColor = Color.Lerp(mDayBottomColor, mNightBottomColor, interpolator); 
				super.setColor(Color.Lerp(currentTopColor, currentBottomColor, 0.5f), currentTopColor, 
							   Color.Lerp(currentTopColor, currentBottomColor, 0.5f), currentBottomColor);
			}
		}
	}
	
	public void draw(GL10 gl)
	{
		super.draw(mGradientTr, gl);
	}
	
	/**
	 * Any positive deltaTime then exceeds the 20 s threshold, so the next update of a dynamic
	 * gradient recomputes colours.
	 */
	public void forceRefresh()
	{
		mElapsedTime = Float.MAX_VALUE;
	}
	
	/**
	 * Applies the colours immediately and copies them into the night fields so all four match;
	 * update then leaves the colours alone.
	 */
	public void setStaticGradientColor(int topColor, int bottomColor)
	{
		super.setColor(Color.Lerp(topColor, bottomColor, 0.5f), topColor, 
					   Color.Lerp(topColor, bottomColor, 0.5f), bottomColor);
		mDayTopColor = topColor;
		mDayBottomColor = bottomColor; 
		
		// this are not used, but initialized anyways
		mNightTopColor = topColor;
		mNightBottomColor = bottomColor; 
		mIsDynamic = false;
		forceRefresh();
	}
	
	/**
	 * The colours are not applied here; the next update picks them up because of forceRefresh.
	 */
	public void setDynamicGradientColor(int dayTopColor, int dayBottomColor, 
										int nightTopColor, int nightBottomColor)
	{
		mDayTopColor = dayTopColor;
		mDayBottomColor = dayBottomColor;
		
		mNightTopColor = nightTopColor;
		mNightBottomColor = nightBottomColor;
		
		mIsDynamic = true;
		forceRefresh();
	}
	
	public void setAuroraPeriod(float auroraStart, float auroraDuration)
	{
		mAuroraStart = auroraStart;
		mAuroraDuration = auroraDuration;
		forceRefresh();
	}

	public void setSundownPeriod(float sundownStart, float sundownDuration)
	{
		mSundownStart = sundownStart;
		mSundownDuration = sundownDuration;
		forceRefresh();
	}
}
