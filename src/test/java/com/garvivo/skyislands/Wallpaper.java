/*
 * Drives the wallpaper service through the platform binder path in tests. The constructor fills
 * engine; lwpEngine, renderer, scene and run all start from it and read private state through get.
 * The static helpers advance the main looper's clock and record GL calls.
 */
package com.garvivo.skyislands;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;

/**
 * Starts LWPService as the system does: binds it, attaches an engine and sizes its surface.
 */
final class Wallpaper {

    /** Robolectric's own WallpaperManager shadow needs a class of a later SDK. */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperManager {
    }

    final LWPService service;
    /**
     * Null until attachEngine is called.
     */
    IWallpaperEngine engine;

    Wallpaper(boolean preview) throws Exception {
        service = Robolectric.setupService(LWPService.class);
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        // Only attachEngine keeps anything; the trailing arguments include the preview flag and a
        // 320 by 470 requested size.
        binder.attach(new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine e, int displayId) {
                engine = e;
            }

            @Override
            public void engineShown(IWallpaperEngine e) {
            }

            @Override
            public android.os.ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int id) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(android.graphics.RectF area,
                    android.app.WallpaperColors colors, int id) {
            }
        }, new Binder(), 2013, preview, 320, 470, new Rect(), 0, 1, null);
        // Runs the main looper's queued messages, so the work that attach posted, including the
        // attachEngine callback, happens before the constructor returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    LWPService.LWPEngine lwpEngine() throws Exception {
        // mEngine is the private field where the engine wrapper passed to attachEngine keeps its
        // Engine.
        return (LWPService.LWPEngine) get(engine, "mEngine");
    }

    LWPRenderer renderer() throws Exception {
        return lwpEngine().mRenderer;
    }

    SkyIslands scene() throws Exception {
        return (SkyIslands) get(renderer(), "mScene");
    }

    /** Shows the engine as the system would, then runs the frames of that many seconds. */
    void run(double seconds) throws Exception {
        // GLEngine draws one frame at once and reposts itself every 16 ms while visible, so run(1)
        // draws about 60 frames.
        lwpEngine().onVisibilityChanged(true);
        idle(seconds);
    }

    static void idle(double seconds) {
        // Advances the main looper's clock and runs each message due in that span; fractions of a
        // millisecond are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** A GL10 that records each call, such as "glTranslatef[1.0, 0.0, 0.0]". */
    static GL10 recordingGl(List<String> calls) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                    // A call with no arguments gets args as null, so glFlush is recorded as
                    // "glFlushnull".
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the loop climbs through the
        // superclasses; when names repeat, the nearest declaration wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
