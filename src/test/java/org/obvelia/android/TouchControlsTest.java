/*
 * Starts GameActivity under Robolectric with NativeSide in place of NativeBridge's natives, then
 * feeds MotionEvents to the activity's TouchControls and checks what NativeSide recorded in its
 * static touchDown, axes and buttons fields. Touch points come from the view's own TouchLayout.
 * NativeSide's fields are static and carry over between tests; setup clears only buttons.
 */
package org.obvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The touch controls over a running game, as GameActivity sets them up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class, qualifiers = "w800dp-h400dp-land-mdpi")
public class TouchControlsTest {
    private ActivityController<GameActivity> game;
    private TouchControls controls;
    private TouchLayout layout;

    @Before
    public void startGame() {
        // A debug start needs no launcher session.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
                ApplicationInfo.FLAG_DEBUGGABLE;
        // setup() runs the activity through create, start and resume, so the controls are measured
        // at the configured 800x400 dp; at mdpi one dp is one pixel, which is why the width must
        // be 800.
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("debug-arguments", "")).setup();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        // The controls are found by position: the content's first child must be a container whose
        // second child is the TouchControls, so reordering those views breaks this cast.
        controls = (TouchControls) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        layout = controls.layout;
        // Cleared so the edit test can show with a null that no input reached the native side.
        NativeSide.buttons = null;
    }

    private void touch(int action, float x, float y) {
        controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void tap(RectF button) {
        tap(button.centerX(), button.centerY());
    }

    @Test
    public void touchesReachTheGameAsButtonsAndStick() {
        assertEquals(800, controls.getWidth());
        // Lobe 1 of the face cluster is B; a press half a face radius right of its center must
        // fire B alone, not A.
        touch(MotionEvent.ACTION_DOWN, layout.faceX(1) + layout.faceRadius / 2, layout.faceY(1));
        assertTrue(NativeSide.touchDown);
        assertTrue(NativeSide.buttons[TouchLayout.B]);
        assertFalse(NativeSide.buttons[TouchLayout.A]);
        touch(MotionEvent.ACTION_UP, layout.faceX(1), layout.faceY(1));
        assertFalse(NativeSide.touchDown);
        assertFalse(NativeSide.buttons[TouchLayout.B]);

        // At 30% of 800x400 the point (240, 120) lies in the left half, clear of the small
        // controls, so the stick takes it; a move right by half the stick radius then gives an x
        // axis of 0.5.
        float x = layout.width * 0.3f;
        float y = layout.height * 0.3f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + layout.stickRadius / 2, y);
        assertEquals(0.5f, NativeSide.axes[0], 0.01f);
        // Held input is let go when the game pauses.
        game.pause();
        assertFalse(NativeSide.touchDown);
        assertEquals(0f, NativeSide.axes[0], 0f);
    }

    @Test
    public void contextAndVisibilityChangeWhatIsShown() {
        // Each bridge call is followed by idle() on the main looper, so any work it posted runs
        // before the checks.
        NativeBridge.setTouchContext(TouchLayout.CONTEXT_MENU);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.visible(TouchLayout.DPAD));
        assertTrue(layout.visible(TouchLayout.EDIT));
        assertFalse(layout.visible(TouchLayout.CAMERA));

        // Holding L1 must press button LB, and hiding the controls must release it without the
        // finger lifting.
        touch(MotionEvent.ACTION_DOWN, layout.x[TouchLayout.L1], layout.y[TouchLayout.L1]);
        assertTrue(NativeSide.buttons[TouchLayout.LB]);
        NativeBridge.setTouchControlsVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertFalse(NativeSide.buttons[TouchLayout.LB]);
        NativeBridge.setTouchControlsVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void editModeCustomizationIsKeptForTheNextGame() {
        controls.setGameContext(TouchLayout.CONTEXT_MENU);
        tap(layout.x[TouchLayout.EDIT], layout.y[TouchLayout.EDIT]);
        tap(controls.editButtons[1]); // SIZE +
        tap(controls.editButtons[2]); // OPACITY -
        tap(controls.editButtons[4]); // HAPTICS
        float faceX = layout.groupX[TouchLayout.G_FACE];
        float faceY = layout.groupY[TouchLayout.G_FACE];
        // In edit mode, a drag from the face group's center moves that group by (-40, -30).
        touch(MotionEvent.ACTION_DOWN, faceX, faceY);
        touch(MotionEvent.ACTION_MOVE, faceX - 40, faceY - 30);
        touch(MotionEvent.ACTION_UP, faceX - 40, faceY - 30);
        // No input reaches the game while editing.
        assertNull(NativeSide.buttons);
        tap(controls.editButtons[6]); // DONE

        // A fresh TouchControls on the same activity must come back with these edits, so DONE has
        // to store them beyond this view.
        TouchLayout next = new TouchControls(game.get()).layout;
        // One SIZE + and one OPACITY - tap must leave scale at 1.05 and opacity at 0.65; HAPTICS
        // turns haptics off.
        assertEquals(1.05f, next.scale, 1e-4f);
        assertEquals(0.65f, next.opacity, 1e-4f);
        assertFalse(next.haptics);
        // The new layout has no geometry until laid out; at the same 800x400 with no insets, the
        // saved offset must put the face group back where it was dragged, within half a pixel.
        next.layout(800, 400, 0, 0, 0, 0);
        assertEquals(faceX - 40, next.groupX[TouchLayout.G_FACE], 0.5f);
        assertEquals(faceY - 30, next.groupY[TouchLayout.G_FACE], 0.5f);

        // Back in edit mode, RESET brings the defaults back for the next game too.
        tap(layout.x[TouchLayout.EDIT], layout.y[TouchLayout.EDIT]);
        tap(controls.editButtons[5]); // RESET
        tap(controls.editButtons[6]); // DONE
        next = new TouchControls(game.get()).layout;
        assertEquals(TouchLayout.DEFAULT_SCALE, next.scale, 0f);
        assertTrue(next.haptics);
        assertEquals(0f, next.offsetX[TouchLayout.G_FACE], 0f);
        // The live layout must drop the drag too, not only the stored copy read by the new
        // controls.
        assertNotEquals(faceX - 40, layout.groupX[TouchLayout.G_FACE], 0.5f);
    }
}
