/*
 * Checks that BudoView passes its renderer callbacks and its touch events to the engine. The
 * renderer must report the display density before surface creation, then the size and the frames,
 * and every pointer of a touch event must reach the engine by its pointer id. setUp takes the view
 * as the first child of the activity's content and clears the static call log after launch, so
 * only the calls a test causes are compared.
 */
package com.pridadex.app_3d_mesh_cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pridadex.app_3d_mesh_cube.standin.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BudoViewTest {
    private BudoView mView;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("emulated/0");
        BudoActivity activity = Robolectric.setupActivity(BudoActivity.class);
        mView = (BudoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        EngineStandIn.calls.clear();
    }

    @Test
    public void rendererSendsDensityBeforeSurfaceThenSizeAndFrames() {
        // The GL thread gets no surface here, so the test plays its part.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(mView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);

        float density = mView.getResources().getDisplayMetrics().density;
        // The density call is made during these renderer calls, and it comes ahead of
        // nativeSurfaceCreated.
        assertEquals(Arrays.asList("nativeSetDisplayDensity " + density, "nativeSurfaceCreated",
                "nativeSurfaceChanged 800 480", "nativeDrawFrame"), EngineStandIn.calls);
    }

    @Test
    public void touchReportsEachPointerByIdAndConsumesEveryEvent() {
        int[] first = {3};
        int[] both = {3, 7};
        int[] second = {7};
        // Ids 3 and 7 differ from the pointer indexes 0 and 1, so the log shows whether the view
        // passes ids or indexes.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0, first, 10, 20));
        assertTrue(touch(MotionEvent.ACTION_POINTER_DOWN, 1, both, 10, 20, 30, 40));
        assertTrue(touch(MotionEvent.ACTION_MOVE, 0, both, 11, 21, 31, 41));
        assertTrue(touch(MotionEvent.ACTION_POINTER_UP, 0, both, 11, 21, 31, 41));
        assertTrue(touch(MotionEvent.ACTION_UP, 0, second, 31, 41));
        assertTrue(touch(MotionEvent.ACTION_CANCEL, 0, second, 31, 41));

        // POINTER_DOWN at index 1 reports only pointer 7, and MOVE reports both pointers.
        // POINTER_UP at index 0 reports only pointer 3, and CANCEL gives a single call with no
        // pointer.
        assertEquals(Arrays.asList("nativeTouchDown 3 10.0 20.0", "nativeTouchDown 7 30.0 40.0",
                "nativeTouchMove 3 11.0 21.0", "nativeTouchMove 7 31.0 41.0",
                "nativeTouchUp 3 11.0 21.0", "nativeTouchUp 7 31.0 41.0", "nativeTouchCancel"),
                EngineStandIn.calls);
    }

    /** Dispatches one event with a pointer for each id, at the x, y pairs given. */
    private boolean touch(int action, int actionIndex, int[] ids, float... xy) {
        int count = ids.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            // xy holds x, y pairs in pointer order, so it needs two values per id.
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        // The pointer index is packed above the action code. For example, POINTER_UP (6) at index
        // 1 becomes 6 | 1 << 8 = 262.
        MotionEvent event = MotionEvent.obtain(0, 0,
                action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        return mView.dispatchTouchEvent(event);
    }
}
