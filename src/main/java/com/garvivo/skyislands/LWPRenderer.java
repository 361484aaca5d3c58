/*
 * Renders the wallpaper scene with OpenGL ES 1.x and turns settings, home-screen offsets and swipe
 * gestures into input for a SkyIslands scene. On the first surface size it picks one of four
 * resource sizes, loads one texture and its sprite list from XML, and builds the scene from them;
 * a later size change rebuilds only the scene. Settings are packed into one int and the horizontal
 * offset into one float, each written to a volatile field by callbacks and copied at the start of
 * a frame, so the scene sees one value per frame. With auto-pan on, offsets come from touches that
 * snap to whole screens instead of from the launcher.
 */
package com.garvivo.skyislands;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.opengl.EGLConfig;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.zenvero.engine2d.Time;
import com.zenvero.engine2d.graphics.Texture;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.xmlpull.v1.XmlPullParser;

public class LWPRenderer implements GLWallpaperService.Renderer {

    private static final boolean GESTURE_DETECTION_ENABLED = false;
    private static final boolean TOUCH_DETECTION_ENABLED = false;
    private static final boolean OFFSET_DETECTION_ENABLED = true;
    private static final boolean AUTO_PAN_DETECTION_ENABLED = true;

    /**
     * Minimum horizontal travel in pixels, between touch-down and release, for a release to count
     * as a fling.
     */
    private static final int MIN_LENGTH_FOR_FLING = 25;
    /**
     * Fling speed in density-independent pixels per second; the constructor scales it by display
     * density, e.g. 500 at density 2.0 becomes 1000 px/s.
     */
    private static final int FLING_THRESHOLD_VELOCITY = 500;


    private Context mContext;
    private int mResXML;
    private int mResPNG;
    private List<Texture> mTexture;
    private List<Sprite> mSprite;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mResBaseHeight;
    private SkyIslands mScene;
    
    /**
     * Offset the scene currently uses, 0 for the leftmost screen to 1 for the rightmost; copied
     * from mNewOffset at most once per frame.
     */
    private float mCurrentOffset;
    /**
     * Latest requested offset, written by offset callbacks and auto-pan touch handling and read by
     * onDrawFrame; volatile because the writers and the render loop can run on different threads.
     */
    private volatile float mNewOffset;

    private volatile int mTouchAction;
    private volatile float mTouchX;
    private volatile float mTouchY;
    private volatile boolean mTouching;

    /**
     * When true, launcher offsets are ignored and touches drive the offset; mAutoPanScreens is the
     * number of snap positions.
     */
    private boolean mAutoPan;
    private int mAutoPanScreens;
    private boolean mAutoPanGestureStarted;
    private float mAutoPanOriginX;
    private float mAutoPanOriginOffset;
    /**
     * Screen index, 0 to mAutoPanScreens - 1, that the offset was on when the gesture began; the
     * release moves at most one screen away from it.
     */
    private int mAutoPanCurrentScreen;

    private int mMaximumVelocity;
    private int mFlingThresholdVelocity;
    private VelocityTracker mVelocityTracker;
    private GestureDetector mGestureDetector;
    private GestureListener mGestureListener;
    
    /**
     * Packed settings bitfield built by onPreferencesChanged: the current value is what the scene
     * has, the new value is the pending one, and onDrawFrame passes the new value to the scene
     * when they differ.
     */
    private int mCurrentPreferencesValue;
    private volatile int mNewPreferencesValue;

    public LWPRenderer(Context context) {
        mContext = context;
        mResXML = 0;
        mResPNG = 0;
        mTexture = new ArrayList<Texture>();
        mSprite = new ArrayList<Sprite>();
        mSurfaceWidth = 0;
        mSurfaceHeight = 0;
        mScene = null;
        mCurrentOffset = 0.0f;
        mNewOffset = 0.0f;
        mAutoPan = false;
        mAutoPanScreens = 5;
        mAutoPanGestureStarted = false;

        // Fling detection
        ViewConfiguration vc = ViewConfiguration.get(context);
        mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
        float density = context.getResources().getDisplayMetrics().density;
        mFlingThresholdVelocity = (int)(FLING_THRESHOLD_VELOCITY * density);

        // Initialize default preferences values
        mCurrentPreferencesValue = 0;
        // Reads the stored settings once so mNewPreferencesValue holds them before the first
        // surface builds the scene; the null key means no single setting triggered the read.
        onPreferencesChanged(context.getSharedPreferences(LWPService.SHARED_PREFS_NAME, Context.MODE_PRIVATE), null);

    }

    /**
     * Frees the scene before the sprites it was built from; afterwards the sprite and texture
     * lists are null, so this must be the last call on the renderer.
     */
    public void release()
    {
        mContext = null;
        if (mScene != null) {
            mScene.release();
            mScene = null;
        }
        unloadResources();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glEnable(GL10.GL_BLEND);
        // The source colour is added unscaled and the destination is scaled by one minus source
        // alpha, the blend that suits premultiplied-alpha textures.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
        gl.glClearColor(0.435294118f, 0.254901961f, 0.223529412f, 0.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Orthographic projection with the origin at the bottom-left and one unit per pixel, so
        // sprite coordinates are surface pixels.
        gl.glOrthof(0, w, 0, h, 0, 1);
        // Rebuilds only when the size differs from the last one. Resources load once, on the first
        // size, because mResXML stays 0 until then, so the package chosen for that size is kept
        // for later sizes such as after rotation.
        if (w != mSurfaceWidth || h != mSurfaceHeight) {
            if (mResXML == 0) {
                loadResources(gl, w, h);
            }
            if (mScene != null) {
                mScene.release();
            }
            // Takes the pending settings directly, since the new scene is built with them and
            // onDrawFrame must not send them again.
            mCurrentPreferencesValue = mNewPreferencesValue;
            mScene = new SkyIslands(mSprite, gl, mResBaseHeight, 
                w, h, mCurrentPreferencesValue);
            // Replays the current offset so the rebuilt scene is scrolled where the old one was.
            mScene.onOffsetsChanged(mCurrentOffset);
            mSurfaceWidth = w;
            mSurfaceHeight = h;
        }

        Time.Reset();

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        float dt = Time.StartFrame();
        // Limits the step to 5–50 ms, e.g. a 200 ms stall advances the scene by only 50 ms, and a
        // very short frame still advances it by 5 ms.
        dt = com.zenvero.math.Math.Clamp(0.005f, 0.05f, dt);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        Drawable.SetGLArrays(gl);
        if (mScene != null) {

            // Did shared preferences change?
            if (mNewPreferencesValue != mCurrentPreferencesValue) {
                mCurrentPreferencesValue = mNewPreferencesValue;
                mScene.onPreferencesChanged(mCurrentPreferencesValue);
            }

            // Did offset change?
            if (mNewOffset != mCurrentOffset) {
                mCurrentOffset = mNewOffset;
                mScene.onOffsetsChanged(mCurrentOffset);
            }

            // Update and draw the scene
            mScene.update(dt);
            mScene.draw(gl);

            // Update shared preferences if needed
            updateSharedPreferences();
        }
    }

    public void onOffsetsChanged(float xOffset, float yOffset,
                                 float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        // While auto-pan is on, launcher offsets are dropped so they cannot override the offset
        // the touch gesture set.
        if (OFFSET_DETECTION_ENABLED && !mAutoPan) {
            mNewOffset = xOffset;
        }
    }

    public void onTouchEvent(MotionEvent event) {
        // Needs at least two screens because the pan arithmetic divides by mAutoPanScreens - 1.
        if (AUTO_PAN_DETECTION_ENABLED && mAutoPan && mAutoPanScreens > 1) {
            updateAutoPan(event);
        }
    }
    
    /**
     * Packs every setting into one int of separate bit fields and stores it in
     * mNewPreferencesValue for the render thread; the key is ignored and all settings are re-read.
     * With all defaults the result is 512 + 4096 + 402653184 + 32 + 2031616 (the five effect
     * flags) = 404689440.
     */
    public void onPreferencesChanged(SharedPreferences prefs, String key) {
        int prefersVal = 0;

        mAutoPan = prefs.getBoolean("autopan", false);
        mAutoPanScreens = prefs.getInt("autopanscreens_screens", 5);

        // Sky (blue sky is default and adds nothing)
        String sky = prefs.getString("bg", "blueSky");
        // Bits 0–2 hold a sky value from 0 to 4; an unknown string leaves 0, the same as blueSky.
        if (sky.equals("green"))
            prefersVal += 1;
        else if (sky.equals("sunny"))
            prefersVal += 2; 
        else if (sky.equals("gray"))
            prefersVal += 3; 
        else if (sky.equals("night"))
            prefersVal += 4; 
        
        // Auto change
        boolean auto = prefs.getBoolean("auto", false);
        // Bit 8.
        if (auto)
            prefersVal += 256;
        
        // Aurora time (AM)
        String aurora = prefs.getString("aurora", "6am");
        // Bits 9–10 hold 1, 2 or 3 shifted left by 9; any other string adds 0.
        if (aurora.equals("6am"))
            prefersVal += 512;
        else if (aurora.equals("7am"))
            prefersVal += 1024;
        else if (aurora.equals("8am"))
            prefersVal += 1536;

        // Fade out time (PM)
        String sundown = prefs.getString("sundown", "6pm");
        // Bits 12–13 hold 1, 2 or 3 shifted left by 12.
        if (sundown.equals("6pm"))
            prefersVal += 4096;
        else if (sundown.equals("7pm"))
            prefersVal += 8192;
        else if (sundown.equals("8pm"))
            prefersVal += 12288;
        
        // Auto day sky (blue sky is default and adds nothing)
        String auto_day = prefs.getString("auto_day", "blueSky");
        // Bits 24–25 hold 1, 2 or 3 shifted left by 24.
        if (auto_day.equals("green"))
            prefersVal += 1 << 24;
        else if (auto_day.equals("sunny"))
            prefersVal += 2 << 24; 
        else if (auto_day.equals("gray"))
            prefersVal += 3 << 24; 
        
        // Auto sky duration
        String duration = prefs.getString("duration", "2h");
        // Bits 27–29 hold 1 to 4 shifted left by 27, e.g. 2h adds 3 << 27 = 402653184.
        if (duration.equals("30m"))
            prefersVal += 134217728;
        else if (duration.equals("1h"))
            prefersVal += 268435456;
        else if (duration.equals("2h"))
            prefersVal += 402653184;
        else if (duration.equals("3h"))
            prefersVal += 536870912;
        
        // Weather
        String weather = prefs.getString("weather", "sun");
        // Bits 4–5: snow gives 1, sun gives 2, anything else gives 0.
        if (weather.equals("snow"))
            prefersVal += 16;
        else if (weather.equals("sun"))
            prefersVal += 32;
        
        // Misc
        boolean clouds = prefs.getBoolean("clouds", true);
        // Bits 16–20 hold one flag per effect, all on by default.
        if (clouds)
            prefersVal += 65536;
        boolean birds = prefs.getBoolean("birds", true);
        if (birds)
            prefersVal += 131072;
        boolean leaves = prefs.getBoolean("leaves", true);
        if (leaves)
            prefersVal += 262144;
        boolean fog = prefs.getBoolean("fog", true);
        if (fog)
            prefersVal += 524288;
        boolean waterfalls = prefs.getBoolean("waterfalls", true);
        if (waterfalls)
            prefersVal += 1048576;

        mNewPreferencesValue = prefersVal;
        
    }

    /**
     * Adopts a settings value the scene changed itself, setting both the current and the new field
     * to it so onDrawFrame does not hand it back to the scene as a change.
     */
    private void updateSharedPreferences() {
        int prefValue = mScene.getPreferencesValue();
        
        if (prefValue != mCurrentPreferencesValue) {
            mCurrentPreferencesValue = prefValue;
            mNewPreferencesValue = prefValue;
            SharedPreferences preferences = mContext.getSharedPreferences(LWPService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.commit();
        }
    }
    
    /**
     * Drags the offset with the finger and, on release, snaps it to a whole screen, moving at most
     * one screen from where the gesture started.
     */
    private void updateAutoPan(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(event);
                mAutoPanGestureStarted = true;
                mAutoPanOriginX = event.getX();
                mAutoPanOriginOffset = mCurrentOffset;
                // Truncates to a screen index, e.g. offset 0.6 with 5 screens gives 2.4, so screen
                // 2.
                mAutoPanCurrentScreen = (int)(mNewOffset * (mAutoPanScreens - 1));
                break;

            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(event);
                if (mAutoPanGestureStarted) {
                    float delta = mAutoPanOriginX - event.getX();
                    // One surface width of drag moves one screen. For example, with width 480 and
                    // 5 screens a 240 px drag to the left gives 240 / 1920 = 0.125. A leftward
                    // drag makes delta positive and moves toward offset 1.
                    float deltaOffset = delta / (mSurfaceWidth * (mAutoPanScreens - 1));
                    mNewOffset = mAutoPanOriginOffset + deltaOffset;
                    mNewOffset = com.zenvero.math.Math.Clamp(0.0f, 1.0f, mNewOffset);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (mAutoPanGestureStarted) {
                    int screen = mAutoPanCurrentScreen;
                    float delta = mAutoPanOriginX - event.getX();
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int vX = (int) mVelocityTracker.getXVelocity();
                    // A fling needs more than 25 px of travel and more speed than the scaled
                    // threshold; the velocity is in pixels per second, capped at the system
                    // maximum.
                    boolean fling = (Math.abs(delta) > MIN_LENGTH_FOR_FLING) && (Math.abs(vX) > mFlingThresholdVelocity);
                    if (fling) {
                        // Quick flick, move one screen
                        screen += delta > 0.0f ? 1 : -1;
                    } else {
                        // Slow drag, move only if dragged at least half a screen
                        float deltaNorm = delta / mSurfaceWidth;
                        if (deltaNorm >= 0.5f) {
                            ++screen;
                        } else if (deltaNorm <= -0.5f) {
                            --screen;
                        }
                    }

                    // Clamps the target screen to 0 .. mAutoPanScreens - 1 and divides by
                    // mAutoPanScreens - 1 to turn it back into an offset.
                    mNewOffset = com.zenvero.math.Math.Clamp(0, mAutoPanScreens - 1, screen) /
                                 (mAutoPanScreens - 1);
                    mAutoPanGestureStarted = false;
                }

                // The tracker is recycled after every up or cancel and obtained again on the next
                // down.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            }
        }
    }

    /**
     * Adds one Sprite per sprite tag, all on the same texture, reading attributes by position:
     * index 0 as a string and 1 to 4 as ints. When the boolean at index 5 is true, attributes 3
     * and 4 are passed in swapped order and the last argument is true. A parse error is printed
     * and stops loading, and the sprites already added are kept.
     */
    private void loadSpriteData(int resId, Texture tex) {
        try (XmlResourceParser parser = mContext.getResources().getXml(resId)) {
            int eventType;
            // Advances past the start of the document before reading the first event.
            parser.next();
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                Sprite sprData;
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase("sprite")) {
                        if (parser.getAttributeBooleanValue(5, false)) {
                            sprData = new Sprite(
                                parser.getAttributeValue(0),
                                tex,
                                parser.getAttributeIntValue(1, 0),
                                parser.getAttributeIntValue(2, 0),
                                parser.getAttributeIntValue(4, 0),
                                parser.getAttributeIntValue(3, 0),
                                true);
                        } else {
                            sprData = new Sprite(
                                parser.getAttributeValue(0),
                                tex,
                                parser.getAttributeIntValue(1, 0),
                                parser.getAttributeIntValue(2, 0),
                                parser.getAttributeIntValue(3, 0),
                                parser.getAttributeIntValue(4, 0),
                                false);
                        }
                        mSprite.add(sprData);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks the resource size, builds the texture from its image, then fills mSprite from its XML
     * so that every sprite is built on that texture.
     */
    private void loadResources(GL10 gl, int surfaceWidth, int surfaceHeight) {

        selectBestMatchingResourcesPackage(surfaceWidth, surfaceHeight);

        Texture tex = new Texture(
            gl,
            mContext,
            mResPNG, "main_texture");

        mTexture.add(tex);
        
        loadSpriteData(mResXML, tex);
        
        Runtime.getRuntime().gc();
    }

    private void unloadResources() {
        if (mSprite != null) {
            // Each sprite is released before the list is cleared and dropped.
            for (Sprite spr : mSprite) {
                spr.release();
            }
            mSprite.clear();
            mSprite = null;
        }

        if (mTexture != null) {
            mTexture.clear();
            mTexture = null;
        }
    }

    /**
     * Chooses the package whose base height is closest, by squared difference, to the larger
     * surface side; a tie keeps the smaller package because only a strictly smaller error wins.
     * For 854 x 480 the side 854 is 54 from 800, so large; for 1280 x 720 it is 130 from 1150, so
     * xlarge; 640 lies exactly between 480 and 800 and stays normal.
     */
    private void selectBestMatchingResourcesPackage(int surfaceWidth, int surfaceHeight) {

        /*
         * Select the best matching resource package, based on the
         * larger of the surface width and height.
         */

        int heightForScale = surfaceHeight >= surfaceWidth ? surfaceHeight : surfaceWidth;
        int minError;

        // Default to small
        mResBaseHeight = 320;
        mResPNG = R.drawable.res_small;
        mResXML = R.xml.res_small;
        minError = (heightForScale - 320) * (heightForScale - 320);

        // Normal
        int error = (heightForScale - 480) * (heightForScale - 480);
        if (error < minError) {
            mResBaseHeight = 480;
            mResPNG = R.drawable.res_normal;
            mResXML = R.xml.res_normal;
            minError = error;
        }

        // Large
        error = (heightForScale - 800) * (heightForScale - 800);
        if (error < minError) {
            mResBaseHeight = 800;
            mResPNG = R.drawable.res_large;
            mResXML = R.xml.res_large;
            minError = error;
        }

        // Xlarge
        error = (heightForScale - 1150) * (heightForScale - 1150);
        if (error < minError) {
            mResBaseHeight = 1150;
            mResPNG = R.drawable.res_xlarge;
            mResXML = R.xml.res_xlarge;
        }
    }

    /**
     * The interface callback that takes the khronos config type; it forwards to the setup overload
     * above, which does not read the config.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        onSurfaceCreated(gl, (EGLConfig) null);
    }

    /**
     * Records the latest tap position and fling measurements in volatile fields so another thread
     * can poll them.
     */
    private static final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // Fling thresholds
        private static final float FLING_SPEED_THRESHOLD = 400.0f;
        private static final float FLING_DISTANCE_THRESHOLD = 40.0f;
        public final float densityScaleFactor;
        private final float mFlingSpeedThreshold;
        private final float mFlingDistanceThreshold;

        // Fields
        public volatile float tapX;
        public volatile float tapY;
        public volatile float flingSpeed;
        public volatile float flingDistance;
        public volatile float flingAngle;
        public volatile boolean tapping;
        public volatile boolean doubleTapping;
        public volatile boolean flinging;

        public GestureListener(Context context) {
            // Reciprocal of display density, so multiplying a pixel distance by it gives
            // density-independent pixels, e.g. 100 px at density 2.0 becomes 50.
            densityScaleFactor = 1.0f / context.getResources().getDisplayMetrics().density;
            mFlingSpeedThreshold = FLING_SPEED_THRESHOLD * densityScaleFactor;
            mFlingDistanceThreshold = FLING_DISTANCE_THRESHOLD * densityScaleFactor;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            tapping = true;
            tapX = e.getX();
            tapY = e.getY();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            doubleTapping = true;
            tapX = e.getX();
            tapY = e.getY();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dX = e1.getX() - e2.getX();
            float dY = e2.getY() - e1.getY();
            // Radians to degrees
            flingAngle = (float) Math.atan2(dY, dX) * 57.29578f + 180.0f;
            flingDistance = FloatMath.sqrt(dX * dX + dY * dY);
            flingDistance *= densityScaleFactor;
            flingSpeed = FloatMath.sqrt(velocityX * velocityX + velocityY * velocityY);
            flingSpeed *= densityScaleFactor;
            // Sets flinging only when both the distance and the speed reach their thresholds; both
            // values are multiplied by densityScaleFactor first.
            if (flingDistance >= mFlingDistanceThreshold && flingSpeed >= mFlingSpeedThreshold) {
                flinging = true;
            }
            return true;
        }
    }
}
