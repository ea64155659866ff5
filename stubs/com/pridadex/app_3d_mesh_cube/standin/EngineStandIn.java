/*
 * Stand-in for libbudo, the native engine and renderer that BudoActivity loads; the engine is not
 * rebuilt here. Robolectric shadows, named in robolectric.properties, replace each native method that
 * BudoActivity, BudoView and MidiHelper declare. It does no engine work and calls nothing back: it
 * logs each call with its arguments and keeps the calls in order in {@link #calls}.
 */
package com.pridadex.app_3d_mesh_cube.standin;

import android.content.res.AssetManager;
import android.util.Log;

import com.pridadex.app_3d_mesh_cube.BudoActivity;
import com.pridadex.app_3d_mesh_cube.BudoView;
import com.pridadex.app_3d_mesh_cube.MidiHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EngineStandIn {
    private static final String TAG = "libbudo";

    /** Every call so far, oldest first, as "name arg1 arg2 ...". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private EngineStandIn() {}

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg);
        }
        Log.i(TAG, call.toString());
        calls.add(call.toString());
    }

    @Implements(BudoActivity.class)
    public static class ShadowBudoActivity extends ShadowActivity {
        @Implementation
        protected void nativeInit(AssetManager assets, String filesDir) {
            record("nativeInit", filesDir);
        }

        @Implementation
        protected void nativeDestroy() {
            record("nativeDestroy");
        }

        @Implementation
        protected void nativePause() {
            record("nativePause");
        }

        @Implementation
        protected void nativeResume() {
            record("nativeResume");
        }

        @Implementation
        protected void nativeOnFilePermissionResult(boolean granted) {
            record("nativeOnFilePermissionResult", granted);
        }
    }

    @Implements(BudoView.class)
    public static class ShadowBudoView extends ShadowGLSurfaceView {
        @Implementation
        protected static void nativeSetDisplayDensity(float density) {
            record("nativeSetDisplayDensity", density);
        }

        @Implementation
        protected static void nativeSurfaceCreated() {
            record("nativeSurfaceCreated");
        }

        @Implementation
        protected static void nativeSurfaceChanged(int width, int height) {
            record("nativeSurfaceChanged", width, height);
        }

        @Implementation
        protected static void nativeDrawFrame() {
            record("nativeDrawFrame");
        }

        @Implementation
        protected static void nativeTouchDown(int pointerId, float x, float y) {
            record("nativeTouchDown", pointerId, x, y);
        }

        @Implementation
        protected static void nativeTouchMove(int pointerId, float x, float y) {
            record("nativeTouchMove", pointerId, x, y);
        }

        @Implementation
        protected static void nativeTouchUp(int pointerId, float x, float y) {
            record("nativeTouchUp", pointerId, x, y);
        }

        @Implementation
        protected static void nativeTouchCancel() {
            record("nativeTouchCancel");
        }
    }

    @Implements(MidiHelper.class)
    public static class ShadowMidiHelper {
        @Implementation
        protected static void nativeOnMidiMessage(int handle, int status, int data1, int data2) {
            record("nativeOnMidiMessage", handle, status, data1, data2);
        }

        @Implementation
        protected static void nativeOnMidiSysEx(int handle, byte[] data) {
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(String.format(" %02X", b & 0xFF));
            }
            record("nativeOnMidiSysEx", handle + hex.toString());
        }
    }
}
