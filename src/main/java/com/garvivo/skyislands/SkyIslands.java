/*
 * Builds and animates a layered parallax scene drawn with OpenGL ES 1.0: a gradient sky, ten
 * sprite layers, two particle systems embedded in layers, drifting fog and cloud travellers, and
 * an optional rain or snow system. The constructor lays out every layer through initBaseScene and
 * then decodes the packed preference word with onPreferencesChanged. Each frame the caller runs
 * update, which advances the animations and the shared mFlotationTime, and then draw, which reads
 * that time and the feature toggles to bob and filter the layers. onOffsetsChanged scrolls all
 * layers together, and release tears the scene down at the end.
 */
package com.garvivo.skyislands;

import android.util.FloatMath;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.ColorF;
import com.zenvero.engine2d.graphics.drawable.GravityParticleSystem;
import com.zenvero.engine2d.graphics.drawable.ParticleSystem;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class SkyIslands {

    private SkyGradient mSky;
    private ParallaxLayer mLayer7;
    private ParallaxLayer mLayer6;
    private ParallaxLayer mLayer5;
    private ParallaxLayer mLayer4B;
    private ParallaxLayer mLayer4C;
    private ParallaxLayer mLayer3;
    private ParallaxLayer mLayer2C;
    private ParallaxLayer mLayer2B;
    private ParallaxLayer mLayer2A;
    private ParallaxLayer mLayer1;
    /**
     * mTreeFall is drawn as a child of mLayer2A and mIslandBirds as a child of mLayer4B, but
     * update() advances both directly and only while their toggles are on.
     */
    private ParticleSystem mTreeFall;
    private ParticleSystem mIslandBirds;
    private ParticleSystem mRain;
    private ParticleSystem mSnow;
    /**
     * Points at mRain, mSnow or null, as chosen by bits 4..7 of the preferences; update and draw
     * skip it when null.
     */
    private ParticleSystem mCurrentWeatherSystem;
    /**
     * The fog travellers are children of mLayer3 and the cloud travellers children of mLayer5;
     * they advance only while fog or clouds are enabled.
     */
    private HorizontalTraveler mFog1;
    private HorizontalTraveler mFog2;
    private HorizontalTraveler mCloud1;
    private HorizontalTraveler mCloud2;
    private HorizontalTraveler mCloud3;
    /**
     * Vertical bob amplitude in pixels, set to 2.5% of the screen height in initBaseScene.
     */
    private float mMaxFlotationOffset;
    /**
     * Accumulated time fed to the cosine in draw; update adds every frame's timeSec and nothing
     * resets it.
     */
    private float mFlotationTime;
    /**
     * Taken from the Layer1 sprite's texture and bound once in draw before any layer is drawn.
     */
    private int mTextureId;
    private boolean mFogEnabled;
    private boolean mCloudsEnabled;
    private boolean mBirdsEnabled;
    private boolean mLeavesEnabled;
    private boolean mWaterfallsEnabled;
    /**
     * The last packed preference word; onPreferencesChanged decodes its bit fields and
     * getPreferencesValue returns it unchanged.
     */
    private int mPreferencesValue;

    //
    // Public methods
    //
    public SkyIslands(List<Sprite> sprites, GL10 gl, int minSide, int screenWidth, int screenHeight, int preferencesValue) {
        float sceneWidth = minSide * (16.0f / 9.0f);
        float textureScaleFactor = screenHeight / (float)minSide;
        // Traveller speeds are scaled against an 800 px tall reference and the tree-fall and bird
        // systems against a 480 px one, so an 800 px screen gives 1.0 and about 1.667.
        float travelerSpeedScaleFactor = screenHeight / 800.0f;
        float screenSystemScaleFactor = screenHeight / 480.0f;
        
        // initBaseScene receives the scene width scaled to pixels, and screenHeight as the scene
        // height. For example, minSide 480 and screenHeight 800 give sceneWidth 853.33,
        // textureScaleFactor 1.6667 and a scaled scene width of (int)1422.2 = 1422.
        initBaseScene(sprites, gl, screenWidth, screenHeight, (int)(sceneWidth * textureScaleFactor), screenHeight,
                textureScaleFactor, travelerSpeedScaleFactor, screenSystemScaleFactor);

        // Must run after initBaseScene, because decoding touches mSky, mIslandBirds and mTreeFall.
        // The bird and waterfall flags start false, so enabling either here also triggers its
        // reset().
        onPreferencesChanged(preferencesValue);
    }

    /**
     * Nulls the weather systems, layers and sky after releasing them, so update, draw or
     * onOffsetsChanged on a released instance would throw NullPointerException.
     * mCurrentWeatherSystem is cleared too, because it only aliases mRain or mSnow.
     */
    public void release() {
        mSnow.release();
        mSnow = null;
        
        mRain.release();
        mRain = null;

        mCurrentWeatherSystem = null;

        mLayer7.release();
        mLayer7 = null;

        mLayer6.release();
        mLayer6 = null;

        mLayer5.release();
        mLayer5 = null;

        mLayer4C.release();
        mLayer4C = null;

        mLayer4B.release();
        mLayer4B = null;

        mLayer3.release();
        mLayer3 = null;

        mLayer2C.release();
        mLayer2C = null;

        mLayer2B.release();
        mLayer2B = null;

        mLayer2A.release();
        mLayer2A = null;

        mLayer1.release();
        mLayer1 = null;

        mSky.release();
        mSky = null;
    }

    /**
     * Layers are updated every frame whatever the toggles say; the optional particle systems and
     * travellers are only advanced while enabled, so a disabled effect resumes from where it
     * stopped.
     */
    public void update(float timeSec) {
        mSky.update(timeSec);
        mLayer1.update(timeSec);
        mLayer2A.update(timeSec);
        mLayer2B.update(timeSec);
        mLayer2C.update(timeSec);
        mLayer3.update(timeSec);
        mLayer4B.update(timeSec);
        mLayer4C.update(timeSec);
        mLayer5.update(timeSec);
        mLayer6.update(timeSec);
        mLayer7.update(timeSec);

        mFlotationTime += timeSec;

        if (mWaterfallsEnabled) {
            mTreeFall.update(timeSec);
        }

        if (mBirdsEnabled) {
            // Birds run at 60% of real time, so a 1 s frame step advances them by 0.6 s.
            mIslandBirds.update(timeSec * 0.6f);
        }

        if (mFogEnabled) {
            mFog1.update(timeSec);
            mFog2.update(timeSec);
        }

        if (mCloudsEnabled) {
            mCloud1.update(timeSec);
            mCloud2.update(timeSec);
            mCloud3.update(timeSec);
        }

        if (mCurrentWeatherSystem != null) {
            mCurrentWeatherSystem.update(timeSec);
        }
    }

    /**
     * Draws back to front: sky, layers 7 to 1, then weather. Layers 5, 4B, 3, 2A and 2C are
     * skipped when their toggles are off. Layers 4B and 4C bob at half amplitude against the
     * flotation phase, layers 2A to 2C bob with it, and layer 1 bobs at 1.25 times against it.
     * Opposite signs make the planes drift apart and together.
     */
    public void draw(GL10 gl) {
        // A cosine with period 4π ≈ 12.57 s. It swings between ±mMaxFlotationOffset, for example
        // ±20 px on an 800 px tall screen.
        float flotationOffset = mMaxFlotationOffset * FloatMath.cos(mFlotationTime * 0.5f);
        
        // The sky is drawn opaque with blending off, so it fully replaces whatever the previous
        // frame left in the colour buffer.
        gl.glDisable(GL10.GL_BLEND);
        gl.glLoadIdentity();
        mSky.draw(gl);
        
        gl.glEnable(GL10.GL_BLEND);
        // Under GL_ONE and GL_ONE_MINUS_SRC_ALPHA the source colour is added unscaled and the
        // destination is scaled by one minus the source alpha, which matches colours premultiplied
        // by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
        
        // Each draw starts from a fresh identity modelview matrix, so no translation left by the
        // previous layer's draw carries into the next.
        gl.glLoadIdentity();
        mLayer7.draw(gl, 0.0f, 0.0f);
        
        gl.glLoadIdentity();
        mLayer6.draw(gl, 0.0f, 0.0f);
        
        if (mCloudsEnabled) {
            gl.glLoadIdentity();
            mLayer5.draw(gl, 0.0f, 0.0f);
        }
        
        if (mBirdsEnabled) {
            gl.glLoadIdentity();
            // With a 20 px amplitude this layer moves between -10 and +10 px, opposite in phase to
            // layers 2A to 2C.
            mLayer4B.draw(gl, 0.0f, -flotationOffset * 0.5f);
        }
        
        gl.glLoadIdentity();
        mLayer4C.draw(gl, 0.0f, -flotationOffset * 0.5f);
        
        if (mFogEnabled) {
            gl.glLoadIdentity();
            mLayer3.draw(gl, 0.0f, 0.0f);
        }
        
        if (mWaterfallsEnabled) {
            gl.glLoadIdentity();
            mLayer2A.draw(gl, 0.0f, flotationOffset);
        }
        
        gl.glLoadIdentity();
        mLayer2B.draw(gl, 0.0f, flotationOffset);
        
        if (mLeavesEnabled) {
            gl.glLoadIdentity();
            mLayer2C.draw(gl, 0.0f, flotationOffset);
        }
        
        gl.glLoadIdentity();
        // With a 20 px amplitude the front layer swings ±25 px, the largest motion in the scene.
        mLayer1.draw(gl, 0.0f, -flotationOffset * 1.25f);
        
        if (mCurrentWeatherSystem != null) {
            gl.glLoadIdentity();
            // The weather system is drawn last with an identity transform, on top of every layer,
            // and does not bob.
            mCurrentWeatherSystem.draw(Transform.Identity, gl);
        }
    }

    /**
     * Every layer gets the same offset fraction; how far each one actually moves comes from the
     * normalized scroll width set in initBaseScene. Layer 7 is given 0 there, so it stays put
     * while the others slide at different rates.
     */
    public void onOffsetsChanged(float xOffsetPercents) {
        mLayer1.setScrollPosition(xOffsetPercents, true);
        mLayer2A.setScrollPosition(xOffsetPercents, true);
        mLayer2B.setScrollPosition(xOffsetPercents, true);
        mLayer2C.setScrollPosition(xOffsetPercents, true);
        mLayer3.setScrollPosition(xOffsetPercents, true);
        mLayer4B.setScrollPosition(xOffsetPercents, true);
        mLayer4C.setScrollPosition(xOffsetPercents, true);
        mLayer5.setScrollPosition(xOffsetPercents, true);
        mLayer6.setScrollPosition(xOffsetPercents, true);
        mLayer7.setScrollPosition(xOffsetPercents, true);
    }
    
    /**
     * The touch and fling callbacks take no action; the scene reacts only to scroll offsets and
     * preference changes.
     */
    public void onTouchDown(float x, float y) {
    }

    public void onTouchMove(float x, float y) {
    }

    public void onTouchUp(float x, float y) {
    }
    
    public void onTouchCancel() {
    }

    public void onTap(float x, float y) {
    }

    public void onDoubleTap(float x, float y) {
    }

    public void onFlingRight(float distance, float speed) {
    }

    public void onFlingLeft(float distance, float speed) {
    }

    public void onFlingUp(float distance, float speed) {
    }

    public void onFlingDown(float distance, float speed) {
    }

    /**
     * The word packs the static sky choice in bits 0..3, weather in 4..7, the dynamic-sky switch
     * in bit 8, dawn start in 9..11, dusk start in 12..14, the feature toggles in 16..20, the
     * dynamic palette in 24..26 and the transition duration in 27..29. For example 0x30100 enables
     * clouds and birds and selects the dynamic sky with the default palette, a 5.0 aurora start, a
     * 17.0 sundown start and a 0.166667 duration. Its weather field is 0, which selects rain.
     */
    public void onPreferencesChanged(int preferencesValue) {
        mPreferencesValue = preferencesValue;

        // Feature toggles live in bits 16..20
        mCloudsEnabled = (((mPreferencesValue & 0x10000) >> 16) == 1);
        // Birds and waterfalls are reset only when their flag actually flips, so resending the
        // same preferences leaves running particles alone.
        boolean birdsEnabled = (((mPreferencesValue & 0x20000) >> 17) == 1);
        if (mBirdsEnabled != birdsEnabled) {
            mBirdsEnabled = birdsEnabled;
            mIslandBirds.reset();
        }
        mLeavesEnabled = (((mPreferencesValue & 0x40000) >> 18) == 1);
        mFogEnabled = (((mPreferencesValue & 0x80000) >> 19) == 1);
        boolean waterfallsEnabled = (((mPreferencesValue & 0x100000) >> 20) == 1);
        if (mWaterfallsEnabled != waterfallsEnabled) {
            mWaterfallsEnabled = waterfallsEnabled;
            mTreeFall.reset();
        }
        
        int topColor, bottomColor, nightColor, nightBottomColor;
        // Bit 8 selects the time-of-day driven sky
        if (((mPreferencesValue & 0x100) >> 8) == 1) {
            // Bits 24..26 hold 0..7. Values 1..3 pick the same three palettes as the static
            // branch, and every other value falls to the default palette. The chosen pair becomes
            // both the static gradient and the day colours of the dynamic gradient.
            switch ((mPreferencesValue & 0x7000000) >> 24) {
            case 1:
                topColor = Color.Rgb(0xef, 0xf5, 0xf3);
                bottomColor = Color.Rgb(0x6b, 0x9f, 0x91);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;

            case 2:
                topColor = Color.Rgb(0xfa, 0xf6, 0xf0);
                bottomColor = Color.Rgb(0xd8, 0xb2, 0x7a);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;
                
            case 3:
                topColor = Color.Rgb(0xe8, 0xe8, 0xe5);
                bottomColor = Color.Rgb(0x4b, 0x48, 0x3e);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;
                
            default:
                topColor = Color.Rgb(0xf6, 0xfb, 0xfc);
                bottomColor = Color.Rgb(0x70, 0xd6, 0xe8);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;
            }
            
            // The night pair is the same one the static branch uses for choice 4.
            nightColor = Color.Rgb(0x41, 0x57, 0x5b);
            nightBottomColor = Color.Rgb(0, 0, 0);
            mSky.setDynamicGradientColor(topColor, bottomColor, nightColor, nightBottomColor);
            
            float startAuroraHour, startSundownHour;
            // Bits 9..11 map 0..3 to start hours 5..8, and any value from 4 to 7 also gives 8.
            switch ((mPreferencesValue & 0xe00) >> 9) {
            case 0:
                startAuroraHour = 5.0f;
                break;
            
            case 1:
                startAuroraHour = 6.0f;
                break;
                
            case 2:
                startAuroraHour = 7.0f;
                break;
                
            case 3:
            default:
                startAuroraHour = 8.0f;
                break;
            }
            
            // Bits 12..14 map 0..3 to start hours 17..20, and 4..7 also give 20.
            switch ((mPreferencesValue & 0x7000) >> 12) {
            case 0:
                startSundownHour = 17.0f;
                break;
            
            case 1:
                startSundownHour = 18.0f;
                break;
                
            case 2:
                startSundownHour = 19.0f;
                break;
                
            case 3:
            default:
                startSundownHour = 20.0f;
                break;
            }
            
            float auroraDuration, sundownDuration;
            // Bits 27..29 map 0..4 to 0.166667, 0.5, 1, 2 and 3, and 5..7 also give 3.
            switch ((mPreferencesValue & 0x38000000) >> 27) {
            case 0:
                auroraDuration = 0.166667f;
                break;
            
            case 1:
                auroraDuration = 0.5f;
                break;
                
            case 2:
                auroraDuration = 1.0f;
                break;
                
            case 3:
                auroraDuration = 2.0f;
                break;
                
            case 4:
            default:
                auroraDuration = 3.0f;
                break;
            }
            
            // The duration for both dynamic animations (sundown included)
            // are currently tied to the same value!
            sundownDuration = auroraDuration;
            
            mSky.setAuroraPeriod(startAuroraHour, auroraDuration);
            mSky.setSundownPeriod(startSundownHour, sundownDuration);
        } else {
            // Static mode reads only the low four bits. Values 1..4 pick named palettes, with 4
            // giving the night pair, and 0 and 5..15 give the default palette.
            switch (mPreferencesValue & 0xf) {
            default:
                topColor = Color.Rgb(0xf6, 0xfb, 0xfc);
                bottomColor = Color.Rgb(0x70, 0xd6, 0xe8);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;

            case 1:
                topColor = Color.Rgb(0xef, 0xf5, 0xf3);
                bottomColor = Color.Rgb(0x6b, 0x9f, 0x91);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;

            case 2:
                topColor = Color.Rgb(0xfa, 0xf6, 0xf0);
                bottomColor = Color.Rgb(0xd8, 0xb2, 0x7a);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;
                
            case 3:
                topColor = Color.Rgb(0xe8, 0xe8, 0xe5);
                bottomColor = Color.Rgb(0x4b, 0x48, 0x3e);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;

            case 4: // Night
                topColor = Color.Rgb(0x41, 0x57, 0x5b);
                bottomColor = Color.Rgb(0, 0, 0);
                mSky.setStaticGradientColor(topColor, bottomColor);
                break;
            }
        }
        
        // A field of 0 selects rain and 1 selects snow, so an all-clear low byte means rain rather
        // than no weather. Values 2..15 remove the weather system.
        switch ((mPreferencesValue & 0xf0) >> 4) {
        case 0:
            mCurrentWeatherSystem = mRain;
            break;

        case 1:
            mCurrentWeatherSystem = mSnow;
            break;

        default: // None
            mCurrentWeatherSystem = null;
            break;
        }
    }

    /**
     * Returns the word exactly as last passed to onPreferencesChanged, including bits this class
     * never reads.
     */
    public int getPreferencesValue() {
        return mPreferencesValue;
    }

    //
    // Setup methods
    //

    //      Fall particle
    private GravityParticleSystem createTreeFallSystem(Sprite particle, float systemScale) {
        // A continuous stream falling from a narrow source, for the layer 2A waterfall. The 187
        // end size is far larger than the 5 start size, so particles spread as they drop.
        GravityParticleSystem ps = new GravityParticleSystem(22, particle);
        ps.setSystemScale(systemScale);
        ps.setSystemDuration(-1.0f);
        ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
        ps.setSourcePosition(0.0f, 1.0f, 0.0f, 1.0f);
        ps.setParticlesLifespan(7.56f, 0.0f);
        ps.setParticlesSize(5.0f, 0.0f, 187.0f, 0.0f);
        ps.setEmitSpeed(15.0f, 1.0f);
        ColorF startColor = new ColorF(1.0f, 1.0f, 1.0f, 1.0f);
        ColorF startColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
        ps.setParticlesColor(startColor, startColorVariance);
        // GL_ONE_MINUS_DST_COLOR with GL_ONE gives a screen-style blend: the result is
        // src·(1−dst)+dst, which only ever lightens what is underneath.
        ps.setBlendFunction(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE);
        ps.setEmitAngle(0.0f, 12.0f);
        // Negative y gravity pulls particles downward, against the 15 emit speed spread ±12
        // degrees around angle 0.
        ps.setGravity(0.0f, -16.0f);
        ps.setRadialAcceleration(0.0f, 0.0f);
        ps.setTangentialAcceleration(0.0f, 0.0f);

        return ps;
    }

    //      Flying birds above trees
    private GravityParticleSystem createTreeBirdsSystem(Sprite particle, float systemScale) {
        // Particles leave at angle 90 with ±30 degrees of spread. Positive y gravity, inward
        // radial acceleration of -30 and tangential acceleration of 20 curve their paths.
        GravityParticleSystem ps = new GravityParticleSystem(25, particle);
        ps.setSystemScale(systemScale);
        ps.setSystemDuration(-1.0f);
        ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
        ps.setSourcePosition(0.0f, 38.0f, 0.0f, 0.0f);
        ps.setParticlesLifespan(5.0f, 0.0f);
        ps.setParticlesSize(4.0f, 0.0f, 8.0f, 5.0f);
        ps.setEmitSpeed(50.0f, 10.0f);
        ColorF startColor = new ColorF(1.0f, 1.0f, 1.0f, 1.0f);
        ColorF startColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
        ColorF finishColor = new ColorF(0.0f, 1.0f, 1.0f, 1.0f);
        ColorF finishColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
        ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
        ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        ps.setEmitAngle(90.0f, 30.0f);
        ps.setGravity(0.0f, 20.0f);
        ps.setRadialAcceleration(-30.0f, 0.0f);
        ps.setTangentialAcceleration(20.0f, 0.0f);

        return ps;
    }

    //      Rain
    private GravityParticleSystem createRainSystem(Sprite particle, float systemScale, boolean isPortrait) {
        // Landscape passes larger counts and source values than portrait (160 against 120 for the
        // first argument) and uses smaller sizes and a slower emit speed.
        GravityParticleSystem ps;
        if (isPortrait) {
            ps = new GravityParticleSystem(120, particle);
        } else {
            ps = new GravityParticleSystem(160, particle);
        }
        
        ps.setSystemScale(systemScale);
        ps.setSystemDuration(-1.0f);
        ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
        if (isPortrait) {
        ps.setSourcePosition(160.0f, 170.0f, 486.0f, 6.0f);
        ps.setParticlesLifespan(5.0f, 0.0f);
        ps.setParticlesSize(4.0f, 0.0f, 8.0f, 0.0f);
        ps.setEmitSpeed(70.0f, 0.0f);
        } else {
            ps.setSourcePosition(240.0f, 250.0f, 326.0f, 6.0f);
            ps.setParticlesLifespan(5.0f, 0.0f);
            ps.setParticlesSize(3.0f, 0.0f, 6.0f, 0.0f);
            ps.setEmitSpeed(50.0f, 0.0f);
        }
        ColorF startColor = new ColorF(1.0f, 1.0f, 1.0f, 1.0f);
        ColorF startColorVariance = new ColorF(0.74f, 0.0f, 0.0f, 0.0f);
        ColorF finishColor = new ColorF(0.0f, 0.81f, 0.84f, 1.0f);
        ColorF finishColorVariance = new ColorF(1.0f, 0.0f, 0.0f, 0.0f);
        ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
        // GL_ONE with GL_ONE is additive, so overlapping drops brighten each other.
        ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE);
        ps.setEmitAngle(270.0f, 0.0f);
        ps.setGravity(0.0f, -30.5f);
        ps.setRadialAcceleration(10.28f, 15.0f);
        ps.setTangentialAcceleration(0.0f, 0.0f);

        return ps;
    }

    //      Snow
    private GravityParticleSystem createSnowSystem(Sprite particle, float systemScale, boolean isPortrait) {
        // Uses the same portrait and landscape source values as rain, but with a 10 s lifespan and
        // gravity of only -1.75 against rain's -30.5, so the flakes drift slowly.
        GravityParticleSystem ps;
        if (isPortrait) {
            ps = new GravityParticleSystem(110, particle);
        } else {
            ps = new GravityParticleSystem(175, particle);
        }
        
        ps.setSystemScale(systemScale);
        ps.setSystemDuration(-1.0f);
        ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
        if (isPortrait) {
            ps.setSourcePosition(160.0f, 170.0f, 486.0f, 6.0f);
            ps.setParticlesLifespan(10.0f, 0.0f);
            ps.setParticlesSize(2.0f, 1.0f, 1.0f, 4.0f);
            ps.setEmitSpeed(50.0f, 20.0f);
        } else {
            ps.setSourcePosition(240.0f, 250.0f, 326.0f, 6.0f);
            ps.setParticlesLifespan(10.0f, 0.0f);
            ps.setParticlesSize(1.5f, 0.5f, 1.0f, 3.0f);
            ps.setEmitSpeed(40.0f, 20.0f);
        }
        ColorF startColor = new ColorF(1.0f, 1.0f, 1.0f, 1.0f);
        ColorF startColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
        ColorF finishColor = new ColorF(0.19f, 0.91f, 1.0f, 0.91f);
        ColorF finishColorVariance = new ColorF(0.24f, 0.0f, 0.0f, 0.0f);
        ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
        ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE);
        ps.setEmitAngle(270.0f, 0.0f);
        ps.setGravity(0.0f, -1.75f);
        // The negative radial variance, with a zero mean, lets each flake get its own inward or
        // outward push.
        ps.setRadialAcceleration(0.0f, -4.0f);
        ps.setTangentialAcceleration(0.0f, 0.0f);

        return ps;
    }

    /**
     * Below, sceneWidth is in pixels and sceneHeight is the screen height. Every x is a fraction
     * of the scene width and every y a fraction of the scene height, so the layout keeps its
     * proportions on any screen.
     */
    private void initBaseScene(List<Sprite> sprites, GL10 gl, int screenWidth, int screenHeight,
            float sceneWidth, float sceneHeight, float imageScaleFactor, float travelerSpeedScaleFactor, float systemScaleFactor) {
        
        // A square screen counts as portrait.
        boolean isPortrait = screenHeight >= screenWidth;
        
        float portraitSystemScaleFactor;
        float landscapeSystemScaleFactor;

        // The shorter side is measured against 320 and the longer against 480, and the larger
        // ratio wins. A 480×800 portrait gives 1.667 and 1.5, and an 800×480 landscape gives 1.5
        // and 1.667, so both use 1.667.
        if (isPortrait) {
            portraitSystemScaleFactor = screenHeight / 480.0f;
            landscapeSystemScaleFactor = screenWidth / 320.0f;
        } else {
            portraitSystemScaleFactor = screenHeight / 320.0f;
            landscapeSystemScaleFactor = screenWidth / 480.0f;                
        }
        float screenSystemScaleFactor;
        if (landscapeSystemScaleFactor > portraitSystemScaleFactor)
            screenSystemScaleFactor = landscapeSystemScaleFactor;
        else
            screenSystemScaleFactor = portraitSystemScaleFactor;

        int topColor = Color.Rgb(0xf6, 0xfb, 0xfc);
        int bottomColor = Color.Rgb(0x70, 0xd6, 0xe8);
        // Starts with the default palette; onPreferencesChanged overwrites it right after
        // construction.
        mSky = new SkyGradient(screenWidth, screenHeight, topColor, bottomColor);

        // An 800 px tall screen gives a 20 px amplitude.
        mMaxFlotationOffset = screenHeight * 0.025f;
        mFlotationTime = 0.0f;

        //  Layer One
        mLayer1 = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);

        Sprite spr = Sprite.CloneAndScaleSprite("Layer1", sprites, imageScaleFactor);
        // Only this sprite's texture id is kept; draw binds it once before all layers.
        mTextureId = spr.texture.glTextureId;
        float x = sceneWidth * 0.39285713f;
        float y = sceneHeight * 0.24260867f;
        mLayer1.addDrawable(spr, x, y);

        //  Layer 2A
        mLayer2A = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);
        
        spr = Sprite.CloneAndScaleSprite("Fall", sprites, imageScaleFactor);
        mTreeFall = createTreeFallSystem(spr, systemScaleFactor);
        
        x = sceneWidth * 0.49412915f;
        // Subtracting the amplitude here shifts the base y, so with flotationOffset added at draw
        // time the layer moves between y - 2·max and y.
        y = sceneHeight * 0.4069565f - mMaxFlotationOffset;
        mLayer2A.addDrawable(mTreeFall, x, y);

        //  Layer 2B        
        mLayer2B = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);
        
        spr = Sprite.CloneAndScaleSprite("Layer2A", sprites, imageScaleFactor);
        x = sceneWidth * 0.3018591f;
        // The same base shift as layer 2A applies to 2B and 2C, so all three bob between y − 2·max
        // and y.
        y = sceneHeight * 0.3304348f - mMaxFlotationOffset;
        mLayer2B.addDrawable(spr, x, y);
        
        //  Layer 2C
        mLayer2C = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);
        
        spr = Sprite.CloneAndScaleSprite("Layer2B", sprites, imageScaleFactor);
        x = sceneWidth * 0.41731897f;
        y = sceneHeight * 0.6817391f - mMaxFlotationOffset;
        mLayer2C.addDrawable(spr, x, y);
       
        //  Layer 3
        mLayer3 = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);
        
        spr = Sprite.CloneAndScaleSprite("Layer3", sprites, imageScaleFactor);
        spr.scale(2.0f, 2.0f);
        // Each fog sprite is doubled in size and crosses from one layer width left of the origin
        // to one layer width right of it, at a fixed height.
        float xStart = -mLayer3.width;
        float xEnd = mLayer3.width;
        float yStart = sceneHeight * 0.34173912f;
        float yEnd = yStart;
        mFog1 = new HorizontalTraveler(spr, travelerSpeedScaleFactor, 12.0f, 0.0f, xStart, xEnd, yStart, yEnd, 0.0f, 0.0f);
        mLayer3.addDrawable(mFog1, 0.0f, 0.0f);
        
        spr = Sprite.CloneAndScaleSprite("Layer3", sprites, imageScaleFactor);
        spr.scale(2.0f, 2.0f);
        // This fog uses the same path and speed as the first and differs only in the 0.5 argument.
        mFog2 = new HorizontalTraveler(spr, travelerSpeedScaleFactor, 12.0f, 0.0f, xStart, xEnd, yStart, yEnd, 0.5f, 0.0f);
        mLayer3.addDrawable(mFog2, 0.0f, 0.0f);

        //  Layer 4B
        mLayer4B = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);
        
        spr = Sprite.CloneAndScaleSprite("Birds", sprites, imageScaleFactor);
        mIslandBirds = createTreeBirdsSystem(spr, systemScaleFactor);
        x = sceneWidth * 0.65459883f;
        // Unlike layers 2A to 2C, layers 4B and 4C keep their unshifted base y, so their
        // half-amplitude bob is centred on it.
        y = sceneHeight * 0.4504348f;
        mLayer4B.addDrawable(mIslandBirds, x, y);

        //  Layer 4C
        mLayer4C = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);

        spr = Sprite.CloneAndScaleSprite("Layer4A", sprites, imageScaleFactor);
        x = sceneWidth * 0.17074364f;
        y = sceneHeight * 0.47130436f;
        mLayer4C.addDrawable(spr, x, y);
        
        spr = Sprite.CloneAndScaleSprite("Layer4B", sprites, imageScaleFactor);
        x = sceneWidth * 0.2994129f;
        y = sceneHeight * 0.58000004f;
        mLayer4C.addDrawable(spr, x, y);
        
        spr = Sprite.CloneAndScaleSprite("Layer4C", sprites, imageScaleFactor);
        x = sceneWidth * 0.42465752f;
        y = sceneHeight * 0.4773913f;
        mLayer4C.addDrawable(spr, x, y);
        
        spr = Sprite.CloneAndScaleSprite("Layer4D", sprites, imageScaleFactor);
        x = sceneWidth * 0.4613503f;
        y = sceneHeight * 0.4965217f;
        mLayer4C.addDrawable(spr, x, y);
        
        spr = Sprite.CloneAndScaleSprite("Layer4E", sprites, imageScaleFactor);
        x = sceneWidth * 0.6130137f;
        y = sceneHeight * 0.31304348f;
        mLayer4C.addDrawable(spr, x, y);
        
        spr = Sprite.CloneAndScaleSprite("Layer4F", sprites, imageScaleFactor);
        x = sceneWidth * 0.81409f;
        y = sceneHeight * 0.44521737f;
        mLayer4C.addDrawable(spr, x, y);

        //  Layer 5
        mLayer5 = new ParallaxLayer(screenWidth * 1.3f, screenWidth, screenHeight);

        spr = Sprite.CloneAndScaleSprite("Layer5A", sprites, imageScaleFactor);
        // Each cloud runs from the layer's right edge until it is a full sprite width past the
        // left edge. The three clouds differ in speed (17.5, 25, 21.25) and in the 0.8, 0.65 and
        // 0.4 arguments.
        xEnd = -spr.width;
        xStart = mLayer5.width;
        y = sceneHeight * 0.43130434f;
        mCloud1 = new HorizontalTraveler(spr, travelerSpeedScaleFactor, 17.5f, 0.0f, xStart, xEnd, y, y, 0.8f, 0.0f);
        mLayer5.addDrawable(mCloud1, 0.0f, 0.0f);

        spr = Sprite.CloneAndScaleSprite("Layer5B", sprites, imageScaleFactor);
        xEnd = -spr.width;
        xStart = mLayer5.width;
        y = sceneHeight * 0.42695653f;
        mCloud2 = new HorizontalTraveler(spr, travelerSpeedScaleFactor, 25.0f, 0.0f, xStart, xEnd, y, y, 0.65f, 0.0f);
        mLayer5.addDrawable(mCloud2, 0.0f, 0.0f);

        spr = Sprite.CloneAndScaleSprite("Layer5C", sprites, imageScaleFactor);
        xEnd = -spr.width;
        xStart = mLayer5.width;
        y = sceneHeight * 0.3869565f;
        mCloud3 = new HorizontalTraveler(spr, travelerSpeedScaleFactor, 21.25f, 0.0f, xStart, xEnd, y, y, 0.4f, 0.0f);
        mLayer5.addDrawable(mCloud3, 0.0f, 0.0f);

        //  Layer 6
        mLayer6 = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);

        spr = Sprite.CloneAndScaleSprite("Layer6A", sprites, imageScaleFactor);
        x = sceneWidth * 0.12328767f;
        y = sceneHeight * 0.5417391f;
        mLayer6.addDrawable(spr, x, y);
        
        spr = Sprite.CloneAndScaleSprite("Layer6B", sprites, imageScaleFactor);
        x = sceneWidth * 0.25587085f;
        // The second layer-6 sprite takes its y from the layer's topPos helper rather than from a
        // fixed fraction.
        y = mLayer6.topPos(spr);
        mLayer6.addDrawable(spr, x, y);

        //  Layer 7
        mLayer7 = new ParallaxLayer(sceneWidth, screenWidth, screenHeight);

        spr = Sprite.CloneAndScaleSprite("Layer7", sprites, imageScaleFactor);
        x = mLayer7.leftPos(spr);
        y = mLayer7.bottomPos(spr);
        float scaleX = 3.0f;
        // The backdrop is stretched 3× by default. If the screen is wider than the scene, it is
        // stretched to screenWidth/spr.width instead and shifted left by half the excess, so a
        // 1500 px screen over a 1422 px scene puts it at x = −39.
        if (screenWidth > sceneWidth) {
            scaleX = screenWidth / spr.width;
            x= -(screenWidth - sceneWidth) * 0.5f;
        }
        spr.scale(scaleX, 3.0f);
        spr.setColor(0x80ffffff);
        mLayer7.addDrawable(spr, x, y);

        // Portrait uses smaller widths than landscape for every layer except 5 and 7. The front
        // layer gets the largest value apart from layer 5 in portrait, and layer 7's 0 keeps it
        // from scrolling.
        if (isPortrait) {
            mLayer1.setNormalizedScrollWidth(1.0f);
            mLayer2A.setNormalizedScrollWidth(0.6725F);
            mLayer2B.setNormalizedScrollWidth(0.6725F);
            mLayer2C.setNormalizedScrollWidth(0.6725F);
            mLayer3.setNormalizedScrollWidth(0.725F);
            mLayer4B.setNormalizedScrollWidth(0.535F);
            mLayer4C.setNormalizedScrollWidth(0.535F);
            mLayer5.setNormalizedScrollWidth(1.0f);
            mLayer6.setNormalizedScrollWidth(0.4F);
            mLayer7.setNormalizedScrollWidth(0.0f);
        } else {
            mLayer1.setNormalizedScrollWidth(1.7f);
            mLayer2A.setNormalizedScrollWidth(1.4f);
            mLayer2B.setNormalizedScrollWidth(1.4f);
            mLayer2C.setNormalizedScrollWidth(1.4f);
            mLayer3.setNormalizedScrollWidth(1.5f);
            mLayer4B.setNormalizedScrollWidth(1.3f);
            mLayer4C.setNormalizedScrollWidth(1.3f);
            mLayer5.setNormalizedScrollWidth(1.0f);
            mLayer6.setNormalizedScrollWidth(1.2F);
            mLayer7.setNormalizedScrollWidth(0.0f);
        }

        // Rain and snow are made from plain sprite copies, not from CloneAndScaleSprite, so they
        // are sized only through the larger screen scale factor computed above.
        spr = new Sprite(Sprite.FindSprite("Rain", sprites));
        mRain = createRainSystem(spr, screenSystemScaleFactor, isPortrait);
        spr = new Sprite(Sprite.FindSprite("Snow", sprites));
        mSnow = createSnowSystem(spr, screenSystemScaleFactor, isPortrait);
    }
}
