/*
 * Draws a touch gamepad over the game and turns finger events into controller state. onTouchEvent
 * hands each pointer to TouchLayout's down, move and up. send then has the layout fill the axis
 * and button arrays, and forwards them to NativeBridge.nativeTouch only when compute returns true.
 * In edit mode, touches instead drag whole groups or hit a row of word buttons that change scale,
 * opacity or haptics, or reset the layout; each change reruns relayout. Scale, opacity, haptics
 * and per-group offsets are read from the preferences in the constructor and written back by
 * leaveEdit.
 */
package org.obvelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

/**
 * The on-screen controls over a game: draws {@link TouchLayout}'s controls, feeds it the touches
 * and sends its output through {@link NativeBridge#nativeTouch}. Pressing EDIT enters an edit mode
 * in which groups are dragged and a few word buttons change the layout's customization, which is
 * kept in the app's preferences since each game runs in a process that ends with it.
 */
final class TouchControls extends View {
    /**
     * Preference file holding the keys scale, opacity, haptics, and offsetX and offsetY followed
     * by a group index.
     */
    private static final String PREFERENCES = "touch-controls";
    /**
     * Amount each SIZE or OPACITY press adds or removes. setScale and setOpacity receive the raw
     * sum, so any bound is theirs to apply; for example, opacity 0.6 becomes 0.65 on OPACITY +.
     */
    private static final float STEP = 0.05f;

    /** Words on the controls, by TouchLayout element; face buttons and d-pad arms below. */
    private static final String[] WORDS = {
            "MOVE", "CAM", null, null, "LB", "LT", "RB", "RT",
            "SELECT", "START", "CHAT", "EDIT", "L3", "R3", null};
    /**
     * Indexed by d in onDraw's face loop, alongside TouchLayout.FACE_BUTTONS[d] and faceX(d) and
     * faceY(d).
     */
    private static final String[] FACE_WORDS = {"A", "B", "X", "Y"};
    /**
     * Indexed by d in onDraw's d-pad loop, alongside TouchLayout.DPAD_BUTTONS[d] and dpadX(d) and
     * dpadY(d).
     */
    private static final String[] DPAD_WORDS = {"▲", "▶", "▼", "◀"};

    /** Edit-mode buttons, in the order they are drawn from left to right. */
    private static final int SMALLER = 0, LARGER = 1, FAINTER = 2, STRONGER = 3,
            HAPTICS = 4, RESET = 5, DONE = 6;
    /**
     * Indexed by the constants above; its length sets how many hit boxes relayout places and edit
     * tests.
     */
    private static final String[] EDIT_WORDS = {
            "SIZE -", "SIZE +", "OPACITY -", "OPACITY +", "HAPTICS", "RESET", "DONE"};

    /** Resting fill with a light word, pressed fill with a dark word, edit outlines and buttons. */
    private static final int IDLE = 0xFF2E3440, IDLE_WORD = 0xFFFFFFFF;
    private static final int PRESSED = 0xFFFFC940, PRESSED_WORD = 0xFF1A1A1A;
    /**
     * OUTLINE strokes each group's box in edit mode, and BUTTON fills the edit buttons.
     */
    private static final int OUTLINE = 0xFF40D0F0, BUTTON = 0xFF1E5AC8;

    /**
     * Owns pointer tracking, element positions and the customization; this view only forwards
     * touches to it, draws what it reports and saves its customization.
     */
    final TouchLayout layout = new TouchLayout();
    /**
     * Reused output buffers: layout.compute fills them on every send, and they are handed to
     * nativeTouch as they are.
     */
    private final float[] axes = new float[TouchLayout.AXES];
    private final boolean[] buttons = new boolean[TouchLayout.BUTTONS];
    /**
     * Shared by every control, and by drawEdit, which switches its style to STROKE and back to
     * FILL.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Text paint whose size text() sets again for each label.
     */
    private final Paint word = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reset by each control call, so drawing allocates nothing.
     */
    private final RectF shape = new RectF();
    /**
     * Hit boxes of the edit buttons, set in place by relayout; they stay empty until the view has
     * a size.
     */
    final RectF[] editButtons = new RectF[EDIT_WORDS.length];

    /**
     * While true, onTouchEvent routes every event to edit() and no game input is computed.
     */
    private boolean editing;
    /** Whether a finger is down on the controls. */
    private boolean fingers;
    /** The finger dragging a group in edit mode, or -1, and where it was last seen. */
    private int dragPointer = -1;
    /**
     * Index of the dragged group; it only matters while dragPointer is 0 or more.
     */
    private int dragGroup = -1;
    /**
     * Last position of the dragging finger, so each move applies only the distance since the
     * previous event.
     */
    private float dragX, dragY;

    TouchControls(Context context) {
        super(context);
        // Fonts from resources need API 26; older devices use the default bold face.
        Typeface typeface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? context.getResources().getFont(R.font.atkinson_hyperlegible_bold)
                : Typeface.DEFAULT_BOLD;
        word.setTypeface(typeface);
        word.setTextAlign(Paint.Align.CENTER);
        fill.setStyle(Paint.Style.FILL);
        // Allocated once here so that relayout can update the same objects in place.
        for (int i = 0; i < editButtons.length; i++) {
            editButtons[i] = new RectF();
        }
        // Missing keys fall back to the layout's defaults, haptics on and zero offsets, so a first
        // run shows the stock layout.
        SharedPreferences saved = preferences();
        layout.setScale(saved.getFloat("scale", TouchLayout.DEFAULT_SCALE));
        layout.setOpacity(saved.getFloat("opacity", TouchLayout.DEFAULT_OPACITY));
        layout.haptics = saved.getBoolean("haptics", true);
        // One offset pair per group, under the same keys leaveEdit writes.
        for (int group = 0; group < TouchLayout.GROUPS; group++) {
            layout.offsetX[group] = saved.getFloat("offsetX" + group, 0f);
            layout.offsetY[group] = saved.getFloat("offsetY" + group, 0f);
        }
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Hands the scheme to the layout and redraws. */
    void setGameContext(int family) {
        layout.setContext(family);
        // Resends with the current finger state, since the new scheme may map held controls
        // differently; native hears of it only if the output changed.
        send(fingers);
        invalidate();
    }

    /** Hidden controls hold no input and let touches through to the SDL surface. */
    void setInputFamilyVisible(boolean visible) {
        // Releasing before hiding sends the resting state, so no control stays held while the view
        // gets no touches.
        if (!visible) {
            release();
        }
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** Drops every finger and sends the resting state when it changed. */
    void release() {
        layout.cancelAll();
        // A drag in edit mode is cut as well, although edit mode itself stays on.
        dragPointer = -1;
        send(false);
        invalidate();
    }

    /** Releases the input and leaves the edit mode, keeping what was customized. */
    void close() {
        release();
        // Preferences are written only when edit mode was on; closing outside it saves nothing.
        if (editing) {
            leaveEdit();
        }
    }

    /** Sends the layout's output when it changed, with whether a finger is down. */
    private void send(boolean down) {
        // Stored even when nothing is sent, so that setGameContext can resend later with the same
        // finger state.
        fingers = down;
        // nativeTouch is called only when compute returns true; otherwise native keeps whatever it
        // was last sent.
        if (layout.compute(axes, buttons)) {
            NativeBridge.nativeTouch(down, axes, buttons);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Every size change repositions the controls and the edit row.
        relayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // relayout reads the root window insets itself rather than the insets passed in here.
        relayout();
        return super.onApplyWindowInsets(insets);
    }

    /** Lays the controls out around the display cutouts, inside the safe insets. */
    private void relayout() {
        // Before the first measure the view is 0 by 0, so there is nothing to place against;
        // onSizeChanged brings the first real pass.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Stays empty, with zero insets, when there are no insets yet or the device predates
        // cutout support.
        float[] rectangles = new float[0];
        float left = 0f, top = 0f, right = 0f, bottom = 0f;
        WindowInsets insets = getRootWindowInsets();
        // DisplayCutout exists from API 28.
        DisplayCutout cutout = insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? null : insets.getDisplayCutout();
        if (cutout != null) {
            // The cutouts come in window coordinates; the layout wants the view's.
            int[] origin = new int[2];
            getLocationInWindow(origin);
            List<Rect> bounds = cutout.getBoundingRects();
            // Four floats per cutout: left, top, right, bottom. For example, a cutout at window
            // (500,0)-(580,60) with the view at window (0,24) becomes (500,-24)-(580,36).
            rectangles = new float[bounds.size() * 4];
            for (int i = 0; i < bounds.size(); i++) {
                Rect bound = bounds.get(i);
                rectangles[i * 4] = bound.left - origin[0];
                rectangles[i * 4 + 1] = bound.top - origin[1];
                rectangles[i * 4 + 2] = bound.right - origin[0];
                rectangles[i * 4 + 3] = bound.bottom - origin[1];
            }
            // Safe insets are distances from the view's edges and are passed unchanged.
            left = cutout.getSafeInsetLeft();
            top = cutout.getSafeInsetTop();
            right = cutout.getSafeInsetRight();
            bottom = cutout.getSafeInsetBottom();
        }
        // Cutouts are handed over before layout() so that this pass places controls around them.
        layout.setCutouts(rectangles);
        layout.layout(getWidth(), getHeight(), left, top, right, bottom);
        // The edit buttons share one row across the middle of the screen.
        float width = getWidth() * 0.9f / EDIT_WORDS.length;
        // The row's height follows layout.unit rather than the view's height.
        float height = layout.unit * 0.09f;
        float start = getWidth() * 0.05f;
        for (int i = 0; i < editButtons.length; i++) {
            // Each button leaves 5% of its slot empty on either side and is centered vertically; a
            // 257 px slot gives a button about 231 px wide.
            editButtons[i].set(start + i * width + width * 0.05f, getHeight() / 2f - height / 2f,
                    start + (i + 1) * width - width * 0.05f, getHeight() / 2f + height / 2f);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Index and id of the pointer this event is about; MOVE events carry every pointer, so the
        // MOVE case reads them all itself.
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        float px = event.getX(index);
        float py = event.getY(index);
        // Edit mode consumes every event, and none of it reaches the layout's game input.
        if (editing) {
            edit(event, action, id, px, py);
            invalidate();
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The layout returns what the finger landed on: EDIT opens edit mode, 0 or more is
                // a control, and a negative value means nothing was hit.
                int target = layout.down(id, px, py);
                if (target == TouchLayout.EDIT) {
                    enterEdit();
                    // Returns without send because enterEdit's release has already cancelled every
                    // finger and sent the resting state.
                    return true;
                }
                if (target >= 0 && layout.haptics) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A single MOVE batches every pointer, so each one is moved by its id.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    layout.move(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Both kinds of lift release only the one pointer given by the action index.
                layout.up(id);
                break;
            case MotionEvent.ACTION_CANCEL:
                layout.cancelAll();
                break;
            default:
                break;
        }
        // ACTION_UP is the last finger lifting and CANCEL drops them all, so only these report no
        // finger down; POINTER_UP leaves other fingers down.
        send(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        invalidate();
        return true;
    }

    private void enterEdit() {
        editing = true;
        // Lets go of every held control before edit touches begin, so the game sees the resting
        // state for the whole edit.
        release();
    }

    /** Edit mode: a press on a word button acts on it, any other drags the group under it. */
    private void edit(MotionEvent event, int action, int id, float px, float py) {
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Only one drag at a time: while a finger drags, other presses are ignored, including
            // presses on the word buttons.
            if (dragPointer >= 0) {
                return;
            }
            for (int button = 0; button < editButtons.length; button++) {
                if (editButtons[button].contains(px, py)) {
                    editAction(button);
                    return;
                }
            }
            // A negative groupAt result leaves dragPointer at -1, so later moves are ignored until
            // the next press.
            dragGroup = layout.groupAt(px, py);
            dragPointer = dragGroup >= 0 ? id : -1;
            dragX = px;
            dragY = py;
        } else if (action == MotionEvent.ACTION_MOVE && dragPointer >= 0) {
            // Looks the finger up by id because pointer indices shift as other fingers come and
            // go; -1 means it is not in this event.
            int pointer = event.findPointerIndex(dragPointer);
            if (pointer >= 0) {
                // Moves the group by the change since the last event; a finger going from x 300 to
                // x 320 shifts the group 20 px right.
                layout.moveGroup(dragGroup, event.getX(pointer) - dragX, event.getY(pointer) - dragY);
                dragX = event.getX(pointer);
                dragY = event.getY(pointer);
            }
        } else if (action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && id == dragPointer) {
            dragPointer = -1;
        }
    }

    /**
     * Each change except DONE reruns relayout, so the new scale or reset offsets are placed and
     * the view redraws.
     */
    private void editAction(int button) {
        switch (button) {
            case SMALLER:
            case LARGER:
                layout.setScale(layout.scale + (button == LARGER ? STEP : -STEP));
                break;
            case FAINTER:
            case STRONGER:
                layout.setOpacity(layout.opacity + (button == STRONGER ? STEP : -STEP));
                break;
            case HAPTICS:
                layout.haptics = !layout.haptics;
                break;
            case RESET:
                layout.resetCustomization();
                break;
            // DONE saves through leaveEdit and returns without relayout.
            default:
                leaveEdit();
                return;
        }
        relayout();
    }

    /** Leaves the edit mode and keeps the customization for the next game. */
    private void leaveEdit() {
        editing = false;
        dragPointer = -1;
        // Writes the same keys the constructor reads.
        SharedPreferences.Editor saved = preferences().edit()
                .putFloat("scale", layout.scale)
                .putFloat("opacity", layout.opacity)
                .putBoolean("haptics", layout.haptics);
        for (int group = 0; group < TouchLayout.GROUPS; group++) {
            saved.putFloat("offsetX" + group, layout.offsetX[group]);
            saved.putFloat("offsetY" + group, layout.offsetY[group]);
        }
        // Written at once: the process ends with the game.
        saved.commit();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Opacity 0 to 1 becomes alpha 0 to 255; 0.6 gives 153.
        int alpha = Math.round(layout.opacity * 255);
        for (int element = 0; element < TouchLayout.ELEMENTS; element++) {
            // Elements the layout hides are skipped entirely, words included.
            if (!layout.visible(element)) {
                continue;
            }
            float cx = layout.x[element];
            float cy = layout.y[element];
            switch (element) {
                case TouchLayout.FACE:
                    // The four face buttons are circles: both half extents and the corner radius
                    // are faceRadius.
                    for (int d = 0; d < 4; d++) {
                        control(canvas, layout.faceX(d), layout.faceY(d), layout.faceRadius,
                                layout.faceRadius, layout.faceRadius,
                                layout.button(TouchLayout.FACE_BUTTONS[d]), FACE_WORDS[d], alpha);
                    }
                    break;
                case TouchLayout.DPAD:
                    for (int d = 0; d < 4; d++) {
                        // The d-pad arms are drawn as squares with sharp corners.
                        control(canvas, layout.dpadX(d), layout.dpadY(d), layout.dpadHalf,
                                layout.dpadHalf, 0f,
                                layout.button(TouchLayout.DPAD_BUTTONS[d]), DPAD_WORDS[d], alpha);
                    }
                    break;
                case TouchLayout.STICK:
                case TouchLayout.CAMERA:
                case TouchLayout.L3:
                case TouchLayout.R3:
                    // The stick's base never shows pressed and carries no word, because both go on
                    // the knob. Camera, L3 and R3 are round and use halfWidth for their height
                    // too.
                    boolean stick = element == TouchLayout.STICK;
                    control(canvas, cx, cy, layout.halfWidth[element], layout.halfWidth[element],
                            layout.halfWidth[element], layout.held(element) && !stick,
                            stick ? null : WORDS[element], alpha);
                    // The knob sits axis value times stickRadius from the base center; axis 0.5
                    // with radius 100 puts it 50 px out.
                    if (stick) {
                        // The knob, with the stick's word, shows how far the finger pulls from
                        // its anchor.
                        control(canvas, cx + layout.axis(0) * layout.stickRadius,
                                cy + layout.axis(1) * layout.stickRadius, layout.knobRadius,
                                layout.knobRadius, layout.knobRadius, layout.held(element),
                                WORDS[element], alpha);
                    }
                    break;
                default:
                    // Other controls use their own height, with the corner radius equal to the
                    // half height, which gives fully rounded ends.
                    control(canvas, cx, cy, layout.halfWidth[element], layout.halfHeight[element],
                            layout.halfHeight[element], layout.held(element), WORDS[element],
                            alpha);
                    break;
            }
        }
        // Drawn last so that the outlines and buttons sit over the controls.
        if (editing) {
            drawEdit(canvas);
        }
    }

    /** One control: a filled rounded shape around its center with its word on it. */
    private void control(Canvas canvas, float cx, float cy, float halfWidth, float halfHeight,
                         float corner, boolean pressed, String label, int alpha) {
        // setColor also resets alpha to the color's own, so setAlpha must come after it.
        fill.setColor(pressed ? PRESSED : IDLE);
        fill.setAlpha(alpha);
        shape.set(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
        canvas.drawRoundRect(shape, corner, corner, fill);
        if (label != null) {
            word.setColor(pressed ? PRESSED_WORD : IDLE_WORD);
            // Words keep at least alpha 200 so they stay readable on faint controls; opacity 0.3
            // gives a fill alpha of 77 but a word alpha of 200.
            word.setAlpha(Math.max(alpha, 200));
            text(canvas, label, cx, cy, halfWidth, halfHeight);
        }
    }

    /** Draws a word centered on a point, shrunk to fit the given half extents. */
    private void text(Canvas canvas, String label, float cx, float cy,
                      float halfWidth, float halfHeight) {
        // Starts at 90% of the half height, then shrinks proportionally if the word is wider than
        // 1.7 half widths. With half height 40 and half width 30, a word measuring 80 at size 36
        // exceeds the limit of 51 and drops to 36 × 51 / 80 ≈ 23.
        word.setTextSize(halfHeight * 0.9f);
        float width = word.measureText(label);
        if (width > halfWidth * 1.7f) {
            word.setTextSize(halfHeight * 0.9f * halfWidth * 1.7f / width);
        }
        // drawText places the baseline, so it is lowered by 0.35 of the text size to bring the
        // word close to the vertical center.
        canvas.drawText(label, cx, cy + word.getTextSize() * 0.35f, word);
    }

    private void drawEdit(Canvas canvas) {
        fill.setStyle(Paint.Style.STROKE);
        // The stroke scales with the layout unit but is never thinner than 2 px.
        fill.setStrokeWidth(Math.max(2f, layout.unit * 0.004f));
        fill.setColor(OUTLINE);
        for (int group = 0; group < TouchLayout.GROUPS; group++) {
            float[] extent = layout.groupExtent[group];
            // The extent holds the distances left, up, right and down from the group's point.
            canvas.drawRect(layout.groupX[group] - extent[0], layout.groupY[group] - extent[1],
                    layout.groupX[group] + extent[2], layout.groupY[group] + extent[3], fill);
        }
        // Restores FILL, which the next frame's control calls rely on.
        fill.setStyle(Paint.Style.FILL);
        for (int button = 0; button < editButtons.length; button++) {
            RectF bounds = editButtons[button];
            fill.setColor(BUTTON);
            // A corner radius of half the height gives each button fully rounded ends.
            canvas.drawRoundRect(bounds, bounds.height() / 2f, bounds.height() / 2f, fill);
            // setColor brings back full alpha, so edit words ignore the controls' opacity.
            word.setColor(IDLE_WORD);
            // The HAPTICS button shows the current setting instead of its fixed word.
            String label = button == HAPTICS
                    ? (layout.haptics ? "HAPTICS ON" : "HAPTICS OFF") : EDIT_WORDS[button];
            text(canvas, label, bounds.centerX(), bounds.centerY(),
                    bounds.width() / 2f, bounds.height() / 2f);
        }
    }
}
