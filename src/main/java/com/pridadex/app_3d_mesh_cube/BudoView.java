/*
 * Renders the engine through an OpenGL ES 3.0 surface and passes touches to native code. The
 * constructor fixes the context version, the surface config and format, and the density before
 * attaching the renderer. Renderer callbacks run on the GL thread and forward surface creation,
 * resizing and continuous per-frame drawing to native code. onTouchEvent runs on the UI thread and
 * reports each pointer's down, move and up events, plus cancel, in view pixel coordinates. The
 * native touch and render entry points are therefore called from two different threads.
 */
package com.pridadex.app_3d_mesh_cube;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView with OpenGL ES 3.0 support for the budo engine.
 */
public class BudoView extends GLSurfaceView {
    private static final String TAG = "BudoView";

    private final Renderer mRenderer;
    /**
     * Display scale factor, where 1.0 is 160 dpi. For example, 2.0 means two pixels per
     * density-independent pixel.
     */
    private final float mDisplayDensity;

    // Native methods - must match function names in native code
    private static native void nativeSetDisplayDensity(float density);
    private static native void nativeSurfaceCreated();
    private static native void nativeSurfaceChanged(int width, int height);
    private static native void nativeDrawFrame();

    // Touch input native methods
    private static native void nativeTouchDown(int pointerId, float x, float y);
    private static native void nativeTouchMove(int pointerId, float x, float y);
    private static native void nativeTouchUp(int pointerId, float x, float y);
    private static native void nativeTouchCancel();

    public BudoView(Context context) {
        super(context);

        // Get display density for HiDPI scaling
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDisplayDensity = metrics.density;
        Log.i(TAG, "Display density: " + mDisplayDensity);

        // Configure OpenGL ES 3.0 context
        setEGLContextClientVersion(3);

        // Keep the EGL context across pauses; RGBA8888 with 16-bit depth and 8-bit stencil
        setPreserveEGLContextOnPause(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        // Use a 32-bit RGBA surface format
        getHolder().setFormat(PixelFormat.RGBA_8888);

        // Create and set renderer
        mRenderer = new Renderer(mDisplayDensity);
        // The EGL version and config must be set before setRenderer, and setRenderMode only after
        // it, which fixes this order.
        setRenderer(mRenderer);
        // Draws a frame continuously rather than only on request, so nativeDrawFrame runs once per
        // frame.
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        // Enable focus for keyboard input
        setFocusable(true);
        setFocusableInTouchMode(true);

        Log.i(TAG, "View initialized");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The action index picks the pointer that changed. For ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP this is not always pointer 0.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                nativeTouchDown(pointerId, x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // Process all pointers for move events
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    float px = event.getX(i);
                    float py = event.getY(i);
                    nativeTouchMove(id, px, py);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                nativeTouchUp(pointerId, x, y);
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel carries no coordinates, so native code is told to drop all active touches
                // at once.
                nativeTouchCancel();
                break;
        }

        // Every event is consumed, including unhandled actions, so the rest of the gesture keeps
        // coming to this view.
        return true;
    }

    /**
     * A static nested class, so it holds no reference to the view. It only keeps the density.
     */
    private static class Renderer implements GLSurfaceView.Renderer {
        private final float mDensity;

        Renderer(float density) {
            mDensity = density;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.i(TAG, "Surface created");
            // Density is sent before each surface creation, including when the surface is
            // recreated.
            nativeSetDisplayDensity(mDensity);
            nativeSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.i(TAG, "Surface changed: " + width + "x" + height);
            // Width and height are the surface size in pixels.
            nativeSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            nativeDrawFrame();
        }
    }
}
