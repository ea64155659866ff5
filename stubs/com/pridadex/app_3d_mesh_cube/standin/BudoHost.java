/*
 * The start: launches BudoActivity under Robolectric, the app's host here, with the device's shared
 * storage set up and the engine stand-in in place of libbudo. It plays the GL thread's part for one
 * frame, then closes the activity. Run it as README says; with -Drobolectric.logging=stdout it prints
 * the app's and the stand-in's log lines.
 */
package com.pridadex.app_3d_mesh_cube.standin;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.pridadex.app_3d_mesh_cube.BudoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BudoHost {
    @Test
    public void start() {
        ShadowEnvironment.addExternalDir("emulated/0");
        ActivityController<BudoActivity> controller = Robolectric.buildActivity(BudoActivity.class).setup();

        ViewGroup content = controller.get().findViewById(android.R.id.content);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(content.getChildAt(0), "mRenderer");
        DisplayMetrics metrics = controller.get().getResources().getDisplayMetrics();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
        renderer.onDrawFrame(null);

        controller.pause().stop().destroy();
    }
}
