/*
 * Draws a cloned, scaled sprite whose alpha pulses between a minimum and a maximum while its color
 * channels can be set separately. update advances an oscillation clock and rewrites only the
 * alpha. setColor rewrites only the red, green and blue channels and keeps the current alpha, so
 * shading and pulsing do not overwrite each other.
 */
package com.garvivo.skyislands;

import android.util.FloatMath;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Fader extends Drawable
{
    private Sprite mSpr;
    private float mOscillationTime;
    private float mPeriod;
    private float mMinAlpha, mMaxAlpha;
	
	public Fader(String spriteName, List<Sprite> sprites, float textureScaleFactor, float minAlpha, float maxAlpha, float period, float startPos)
	{
		mSpr = Sprite.CloneAndScaleSprite(spriteName, sprites, textureScaleFactor);
		width  = mSpr.width;
		height = mSpr.height;
		
		mMinAlpha = minAlpha;
		mMaxAlpha = maxAlpha;
		
		mPeriod = period; 
		// startPos is a fraction of the period, so 0.5 starts the clock half a period in, at the
		// peak of the pulse.
		mOscillationTime = mPeriod * startPos;
	}
	
	public void release()
	{
		mSpr.release();
		mSpr = null;
	}
	
	public void update(float deltaTime)
	{
        mOscillationTime += deltaTime;
        while(mOscillationTime > mPeriod) mOscillationTime -= mPeriod;
        // Traces half a sine wave per period, so t rises from 0 to 1 and falls back. With period
        // 4, time 1 gives t ≈ 0.71 and time 2 gives t = 1.
        float t = FloatMath.sin(mOscillationTime / mPeriod * (float) Math.PI);
        float alpha = com.zenvero.math.Math.Lerp(mMinAlpha, mMaxAlpha, t);
		int color = mSpr.color;
        // Multiplying alpha by 255 turns it into the channel value, so minAlpha and maxAlpha are
        // expected to lie in 0..1.
        mSpr.setColor(Color.Argb((int) (255 * alpha), Color.GetRed(color), Color.GetGreen(color), Color.GetBlue(color)));
	}
	
	public void draw(Transform world, GL10 gl)
	{
		mSpr.draw(world, gl);
	}
	
	public void setColor(int color)
	{	
	    mSpr.setColor(Color.Argb(Color.GetAlpha(mSpr.color), Color.GetRed(color), Color.GetGreen(color), Color.GetBlue(color)));
	}
}
