/*
 * Hosts the native engine for the app's lifetime. onCreate sets the static handle, hides system
 * bars, passes the asset manager and files path to native init, then installs the GL view. Pause,
 * resume and destroy are forwarded to both the view and the native layer, with the view handled
 * first on pause and resume. The static setters let native code change orientation and
 * keep-screen-on through the current activity, always running the change on the UI thread.
 * File-permission results reach native code from two places: the permission callback and the
 * all-files check on each resume.
 */
package com.pridadex.app_3d_mesh_cube;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public class BudoActivity extends Activity {
    private static final String TAG = "Budo";
    /**
     * Static handle used by the static setters called from native code; it is null before onCreate
     * and after onDestroy.
     */
    private static BudoActivity sInstance = null;

    private BudoView mView;

    // Native methods
    private native void nativeInit(AssetManager assets, String filesDir);
    /**
     * Called in onDestroy while the static handle still points at this activity.
     */
    private native void nativeDestroy();
    private native void nativePause();
    private native void nativeResume();
    private native void nativeOnFilePermissionResult(boolean granted);

    static {
        // Runs when the class loads, so every native method here can be linked before onCreate
        // calls nativeInit.
        System.loadLibrary("budo");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the native layer is initialized, so the static setters reach this activity
        // from then on.
        sInstance = this;

        // Full-screen immersive mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, which is why the window is
        // set up before the view is installed.
        enterFullscreen();

        // Initialize native layer
        AssetManager assets = getAssets();
        String filesDir = getFilesDir().getAbsolutePath();
        // The view is created only after this call, so native state already exists before the GL
        // thread starts calling into it.
        nativeInit(assets, filesDir);

        // Create and set the OpenGL view
        mView = new BudoView(this);
        setContentView(mView);

        Log.i(TAG, "Activity created");
    }

    @SuppressWarnings("deprecation")
    private void enterFullscreen() {
        Window window = getWindow();

        final View decorView = window.getDecorView();

        // Set system UI visibility for older Android versions
        applyFullscreenWindowFlags(window);

        // WindowInsetsController (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Deferred with post so the controller is read after the decor view has gone through
            // its pending work. A null controller just leaves the flag-based hiding in place.
            decorView.post(() -> {
                WindowInsetsController controller = decorView.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // Swiping shows the bars only for a short time, after which they hide again.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void applyFullscreenWindowFlags(Window window) {
        // Set window flags for compatibility with older APIs
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Hide system UI for immersive fullscreen experience
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mView != null) {
            // The GL thread is paused before the native layer is told.
            mView.onPause();
        }
        nativePause();
    }

    @Override
    protected void onDestroy() {
        nativeDestroy();
        // Cleared only if it still points here. A newer activity created before this one is
        // destroyed keeps its handle.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /**
     * Returns the app data path.
     */
    @SuppressWarnings("unused")
    public static String getAppPath() {
        // Returns a fixed relative name and does not depend on the activity.
        return "app";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1001 is forwarded. An empty result array, as with a cancelled request,
        // counts as denied.
        if (requestCode == 1001) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            nativeOnFilePermissionResult(granted);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null) {
            mView.onResume();
        }
        
        // Report all-files access if it was granted (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                // Reported as granted on each resume while all-files access is held. Nothing is
                // reported when it is not held.
                nativeOnFilePermissionResult(true);
            }
        }
        
        // Native resume comes last, after the view's GL thread has resumed.
        nativeResume();
    }

    public static void setOrientation(final String orientation) {
        final BudoActivity activity = sInstance;
        // Calls made before onCreate or after onDestroy are ignored.
        if (activity == null) return;
        final int requestedOrientation;
        if ("portrait".equals(orientation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(orientation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            // Any other string, including null, lets the system choose the orientation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        // Posted to the UI thread because callers, such as native code, may be on another thread.
        activity.runOnUiThread(() -> activity.setRequestedOrientation(requestedOrientation));
    }

    public static void setKeepScreenOn(final boolean stayAwake) {
        final BudoActivity activity = sInstance;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            Window w = activity.getWindow();
            // A null window skips the change.
            if (w == null) return;
            if (stayAwake) {
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
