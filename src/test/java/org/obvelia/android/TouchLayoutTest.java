/*
 * Exercises TouchLayout with no view: each test lays out a 2400x1080 screen with zero insets,
 * calls down, move and compute directly, and reads results from the shared axes and buttons arrays
 * that compute writes into. The cases cover context schemes, hit priority, the face cluster's
 * double press, stick anchoring, cutout and inset avoidance, and edits.
 */
package org.obvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** TouchLayout's schemes, hit-testing, cluster presses, cutout avoidance and edits. */
public class TouchLayoutTest {
    /**
     * JUnit builds a new instance per test, so the layout and both arrays start fresh each time.
     */
    private final TouchLayout layout = new TouchLayout();
    private final float[] axes = new float[TouchLayout.AXES];
    private final boolean[] buttons = new boolean[TouchLayout.BUTTONS];

    @Before
    public void lay() {
        layout.layout(2400, 1080, 0, 0, 0, 0);
    }

    /**
     * Lifts every finger first so earlier presses cannot linger, then presses with pointer 0 and
     * leaves the outcome in axes and buttons.
     */
    private boolean press(float x, float y) {
        layout.cancelAll();
        layout.down(0, x, y);
        layout.compute(axes, buttons);
        return true;
    }

    @Test
    public void schemesShowAndPressTheirOwnControls() {
        assertTrue(layout.visible(TouchLayout.STICK));
        assertFalse(layout.visible(TouchLayout.DPAD));
        assertFalse(layout.visible(TouchLayout.EDIT));

        layout.setContext(TouchLayout.CONTEXT_MENU);
        assertTrue(layout.visible(TouchLayout.DPAD));
        assertFalse(layout.visible(TouchLayout.STICK));
        // The hidden stick still takes the left half; the hidden camera gives up the right.
        assertEquals(TouchLayout.STICK, layout.targetAt(600, 400));
        assertEquals(-1, layout.targetAt(1500, 400));

        // In the cinematic scheme the face cluster is hidden, yet a press at (1500, 400) on the
        // right half still fires B.
        layout.setContext(TouchLayout.CONTEXT_CINEMATIC);
        assertFalse(layout.visible(TouchLayout.FACE));
        press(1500, 400);
        assertTrue(buttons[TouchLayout.B]);

        // The native scheme claims nothing, so down returns -1; an unknown context such as 42
        // falls back to gameplay.
        layout.setContext(TouchLayout.CONTEXT_NATIVE);
        assertEquals(-1, layout.down(1, 600, 400));
        layout.setContext(42);
        assertEquals(TouchLayout.CONTEXT_GAMEPLAY, layout.context());
    }

    @Test
    public void schemeChangeDropsClaimsItCannotUse() {
        // A camera drag of one camera radius to the right drives axis 2 to its full 1.
        layout.down(0, 1500, 400);
        layout.move(0, 1500 + layout.cameraRadius, 400);
        layout.compute(axes, buttons);
        assertEquals(1f, axes[2], 0f);
        layout.setContext(TouchLayout.CONTEXT_MENU);
        // compute reports a change because the menu scheme dropped the camera claim and axis 2
        // fell back to 0.
        assertTrue(layout.compute(axes, buttons));
        assertEquals(0f, axes[2], 0f);
        // The finger keeps its slot but claims nothing new until it lifts.
        layout.move(0, 1500, 400);
        assertFalse(layout.held(TouchLayout.CAMERA));
    }

    @Test
    public void smallControlsWinOverTheHalfScreenFallback() {
        // Each small control must win at its own center over the half-screen fallback; (1300,
        // 900), clear of them on the right, falls to the camera.
        assertEquals(TouchLayout.L3, layout.targetAt(layout.x[TouchLayout.L3], layout.y[TouchLayout.L3]));
        assertEquals(TouchLayout.R3, layout.targetAt(layout.x[TouchLayout.R3], layout.y[TouchLayout.R3]));
        assertEquals(TouchLayout.R2, layout.targetAt(layout.x[TouchLayout.R2], layout.y[TouchLayout.R2]));
        assertEquals(TouchLayout.SELECT,
                layout.targetAt(layout.x[TouchLayout.SELECT], layout.y[TouchLayout.SELECT]));
        assertEquals(TouchLayout.FACE, layout.targetAt(layout.faceX(3), layout.faceY(3)));
        assertEquals(TouchLayout.STICK, layout.targetAt(600, 400));
        assertEquals(TouchLayout.CAMERA, layout.targetAt(1300, 900));

        // Holding L2 must drive axis 4 to 1 while axis 5 reads -1.
        press(layout.x[TouchLayout.L2], layout.y[TouchLayout.L2]);
        assertEquals(1f, axes[4], 0f);
        assertEquals(-1f, axes[5], 0f);
    }

    @Test
    public void clusterPressesTheNearestLobeAndACloseSecond() {
        float cx = layout.x[TouchLayout.FACE];
        float cy = layout.y[TouchLayout.FACE];
        float half = layout.faceSpacing / 2;
        // Half a spacing down and right of the center lies between two lobes, so A and B both fire
        // while X and Y stay off.
        press(cx + half, cy + half);
        assertTrue(buttons[TouchLayout.A] && buttons[TouchLayout.B]);
        assertFalse(buttons[TouchLayout.X] || buttons[TouchLayout.Y]);
        press(layout.faceX(2), layout.faceY(2));
        assertTrue(buttons[TouchLayout.X]);
        assertFalse(buttons[TouchLayout.A] || buttons[TouchLayout.Y]);
        press(cx + 1, cy);
        assertFalse(buttons[TouchLayout.B]);
        // A finger that slides off the cluster lets go.
        press(layout.faceX(1), layout.faceY(1));
        // Three spacings right of the center is off the cluster, so the held B lets go.
        layout.move(0, cx + layout.faceSpacing * 3, cy);
        layout.compute(axes, buttons);
        assertFalse(buttons[TouchLayout.B]);

        layout.setContext(TouchLayout.CONTEXT_MENU);
        press(layout.dpadX(0), layout.dpadY(0));
        assertTrue(buttons[TouchLayout.UP]);
    }

    @Test
    public void stickAnchorsAtItsCenterOrThePressAndTrailsTheFinger() {
        float r = layout.stickRadius;
        // A press inside the stick anchors at its center, so half a radius right reads 0.5.
        press(layout.x[TouchLayout.STICK] + r / 2, layout.y[TouchLayout.STICK]);
        assertEquals(0.5f, axes[0], 1e-4f);

        // Away from the stick's center the press anchors where it lands and reads 0; dragging two
        // radii right clamps at 1 and pulls the anchor to 800 + r, so coming back to 800 + 1.5r
        // reads 0.5.
        press(800, 300);
        assertEquals(0f, axes[0], 0f);
        layout.move(0, 800 + 2 * r, 300);
        layout.compute(axes, buttons);
        assertEquals(1f, axes[0], 0f);
        // The anchor trailed the finger, so turning back answers at once.
        layout.move(0, 800 + 1.5f * r, 300);
        layout.compute(axes, buttons);
        assertEquals(0.5f, axes[0], 1e-4f);
        assertFalse(layout.compute(axes, buttons));
    }

    @Test
    public void groupsAvoidCutoutsAndInsets() {
        // stickLeft is groupX minus extent 0, the group's left edge; the cutout's third value, its
        // right edge here, overlaps it by 50 px, and after layout the group must clear that edge
        // by a gap of 2% of unit.
        float stickLeft = layout.groupX[TouchLayout.G_STICK]
                - layout.groupExtent[TouchLayout.G_STICK][0];
        layout.setCutouts(new float[]{0, 500, stickLeft + 50, 1080});
        layout.layout(2400, 1080, 0, 0, 0, 0);
        float gap = layout.unit * 0.020f;
        assertTrue(layout.groupX[TouchLayout.G_STICK] - layout.groupExtent[TouchLayout.G_STICK][0]
                >= stickLeft + 50 + gap - 0.01f);

        layout.setCutouts(null);
        // A left inset of 300 must push the left group's left edge to at least 300.
        layout.layout(2400, 1080, 300, 0, 0, 0);
        assertTrue(layout.groupX[TouchLayout.G_LEFT] - layout.groupExtent[TouchLayout.G_LEFT][0]
                >= 300);
    }

    @Test
    public void editsMoveScaleAndReset() {
        float x = layout.groupX[TouchLayout.G_FACE];
        float y = layout.groupY[TouchLayout.G_FACE];
        assertEquals(TouchLayout.G_FACE, layout.groupAt(x, y));
        layout.moveGroup(TouchLayout.G_FACE, -100, -50);
        assertEquals(x - 100, layout.groupX[TouchLayout.G_FACE], 0.01f);
        assertEquals(x - 100, layout.x[TouchLayout.FACE], 0.01f);
        // Dragged past the edge it stops there, and a drag back moves it at once.
        layout.moveGroup(TouchLayout.G_FACE, 1000, 0);
        float edge = layout.groupX[TouchLayout.G_FACE];
        assertEquals(2400 - layout.groupExtent[TouchLayout.G_FACE][2], edge, 0.01f);
        layout.moveGroup(TouchLayout.G_FACE, -10, 0);
        assertEquals(edge - 10, layout.groupX[TouchLayout.G_FACE], 0.01f);

        // Out-of-range scale and opacity are clamped to MAX_SCALE and MIN_OPACITY.
        layout.setScale(9f);
        layout.setOpacity(0f);
        assertEquals(TouchLayout.MAX_SCALE, layout.scale, 0f);
        assertEquals(TouchLayout.MIN_OPACITY, layout.opacity, 0f);
        layout.resetCustomization();
        layout.layout(2400, 1080, 0, 0, 0, 0);
        assertEquals(x, layout.groupX[TouchLayout.G_FACE], 0.01f);
        assertEquals(TouchLayout.DEFAULT_OPACITY, layout.opacity, 0f);
    }
}
