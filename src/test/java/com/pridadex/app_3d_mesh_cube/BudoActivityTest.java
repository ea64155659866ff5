/*
 * Drives BudoActivity through Robolectric lifecycles and checks which engine entry points it
 * reaches, and in what order, by reading the ordered call log kept by EngineStandIn. The tests
 * cover window setup and init on launch, resume, pause and destroy following the lifecycle, the
 * storage-permission report, and the static orientation and keep-screen-on setters, which must act
 * only while an activity is alive. setUp gives each test shared storage and an all-files access
 * mode left at its default, then empties the log.
 */
package com.pridadex.app_3d_mesh_cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pridadex.app_3d_mesh_cube.standin.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BudoActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        // Registers an external storage directory, so the activity finds shared storage on launch.
        ShadowEnvironment.addExternalDir("emulated/0");
        mApp = RuntimeEnvironment.getApplication();
        // As on a fresh install: all-files access follows the permission, which is not granted yet.
        AppOpsManager appOps = (AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                mApp.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The log is a static list, so without clearing it each test would also see the calls of
        // the tests before it.
        EngineStandIn.calls.clear();
    }

    @Test
    public void launchIsFullScreenWithBudoViewAndInitsEngineFirst() {
        BudoActivity activity = Robolectric.setupActivity(BudoActivity.class);

        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof BudoView);
        // nativeInit must be the very first engine call, and it gets the app's files directory as
        // its argument.
        assertEquals("nativeInit " + activity.getFilesDir().getAbsolutePath(), EngineStandIn.calls.get(0));
    }

    @Test
    public void lifecycleReachesEngineAndReportsAccessOnlyWhenGranted() {
        ActivityController<BudoActivity> controller = Robolectric.buildActivity(BudoActivity.class).setup();
        controller.pause().resume().pause().stop().destroy();
        // subList from 1 skips nativeInit. setup() resumes once, and the explicit resume() adds
        // the second nativeResume. Each pause() gives one nativePause, stop() gives nothing, and
        // destroy() gives nativeDestroy.
        assertEquals(Arrays.asList("nativeResume", "nativePause", "nativeResume", "nativePause",
                "nativeDestroy"), EngineStandIn.calls.subList(1, EngineStandIn.calls.size()));

        // Once MANAGE_EXTERNAL_STORAGE is granted, a fresh launch reports access as granted to the
        // engine before its first resume.
        shadowOf(mApp).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        EngineStandIn.calls.clear();
        Robolectric.buildActivity(BudoActivity.class).setup();
        assertEquals(Arrays.asList("nativeOnFilePermissionResult true", "nativeResume"),
                EngineStandIn.calls.subList(1, EngineStandIn.calls.size()));
    }

    @Test
    public void permissionResultReportsOnlyRequest1001() {
        BudoActivity activity = Robolectric.setupActivity(BudoActivity.class);
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        EngineStandIn.calls.clear();

        // Only request code 1001 reaches the engine. A grant gives true, a denial gives false, and
        // empty arrays also give false. Request 1002 is ignored, so the log ends with exactly
        // three calls.
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1001, new String[0], new int[0]);
        activity.onRequestPermissionsResult(1002, permissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("nativeOnFilePermissionResult true", "nativeOnFilePermissionResult false",
                "nativeOnFilePermissionResult false"), EngineStandIn.calls);
    }

    @Test
    public void engineSetsOrientationAndKeepScreenOnUntilDestroy() {
        ActivityController<BudoActivity> controller = Robolectric.buildActivity(BudoActivity.class).setup();
        BudoActivity activity = controller.get();

        // The setters are static, so they must find the live activity by themselves. An unknown
        // name such as "sideways" maps to unspecified.
        BudoActivity.setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        BudoActivity.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        BudoActivity.setOrientation("sideways");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        BudoActivity.setKeepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        BudoActivity.setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // After destroy the setters must leave the old activity untouched. Its orientation stays
        // at the unspecified value set by "sideways", and the flag stays off.
        controller.pause().stop().destroy();
        BudoActivity.setOrientation("portrait");
        BudoActivity.setKeepScreenOn(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
