package org.obvelia.android;

import java.util.Arrays;

/**
 * Android-free touch-control geometry and hit-testing.
 *
 * Coordinates, sizes, and movement anchors are all float pixels.
 * Multi-touch is tracked per pointer: each finger is claimed by whatever it
 * first touches, and its target's state follows that finger until it lifts.
 */
final class TouchLayout {
    /** Targets: the on-screen controls a finger can claim. */
    static final int STICK = 0, CAMERA = 1, FACE = 2, DPAD = 3,
            L1 = 4, L2 = 5, R1 = 6, R2 = 7,
            SELECT = 8, START_KEY = 9, CHAT = 10,
            EDIT = 11, L3 = 12, R3 = 13, HOLD = 14;

    static final int AXES = 6;
    static final int BUTTONS = 15;
    static final int ELEMENTS = 15;

    /** Control schemes selected by {@link #setContext(int)}. */
    static final int CONTEXT_GAMEPLAY = 0;
    static final int CONTEXT_MENU = 1;
    static final int CONTEXT_CINEMATIC = 2;
    static final int CONTEXT_NATIVE = 3;

    /** Limits and defaults of the layout customization. */
    static final float MIN_SCALE = 0.75f;
    static final float MAX_SCALE = 1.35f;
    static final float DEFAULT_SCALE = 1.0f;
    static final float MIN_OPACITY = 0.25f;
    static final float MAX_OPACITY = 1.0f;
    static final float DEFAULT_OPACITY = 0.70f;

    /** Button indices of the virtual controller. */
    static final int A = 0, B = 1, X = 2, Y = 3;
    static final int LB = 4, RB = 5, BACK = 6, START = 7;
    static final int L3_BUTTON = 9, R3_BUTTON = 10;
    static final int UP = 11, RIGHT = 12, DOWN = 13, LEFT = 14;

    /** Buttons pressed by the face cluster lobes, in {@link #FACE_DIRECTIONS} order. */
    static final int[] FACE_BUTTONS = {A, B, X, Y};

    /** Face-button directions from the cluster center: below, right, left, above. */
    static final float[][] FACE_DIRECTIONS = {
            {0, 1}, {1, 0}, {-1, 0}, {0, -1},
    };

    /** D-pad arms: top, right, bottom, left. */
    static final int[] DPAD_BUTTONS = {UP, RIGHT, DOWN, LEFT};

    /** Cluster-relative arm directions for {@link #DPAD_BUTTONS}. */
    static final float[][] DPAD_DIRECTIONS = {
            {0, -1}, {1, 0}, {0, 1}, {-1, 0},
    };

    /** Hit slop multiplier applied to element extents. */
    private static final float SLOP = 1.18f;

    private static final int MAX_POINTERS = 10;
    private static final int NO_TARGET = -1;

    /** Movable groups of controls. */
    static final int G_STICK = 0, G_FACE = 1, G_LEFT = 2, G_RIGHT = 3, G_CENTER = 4,
            GROUPS = 5;

    /** Left (0), top (1), right (2) and bottom (3) extent of every group around its center. */
    final float[][] groupExtent = new float[GROUPS][4];

    /** Universal display scale and opacity. */
    float scale = DEFAULT_SCALE;
    float opacity = DEFAULT_OPACITY;
    boolean haptics = true;

    /** Display screen cutouts as left, top, right and bottom viewport edges. */
    private float[] cutouts = new float[0];

    float width, height;
    float insetLeft, insetTop, insetRight, insetBottom;
    float stickRadius, knobRadius;
    float cameraRadius;
    float faceSpacing, faceRadius;
    /** Center distance and half-size of the d-pad arms. */
    float dpadArm, dpadHalf;
    float clickRadius;
    /** Shorter screen side, the reference for all layout proportions. */
    float unit;

    /** User drag offsets per group, in multiples of unit. */
    final float[] offsetX = new float[GROUPS];
    final float[] offsetY = new float[GROUPS];

    /** Center and half extents per target, sub-pixel. */
    final float[] x = new float[ELEMENTS];
    final float[] y = new float[ELEMENTS];
    final float[] halfWidth = new float[ELEMENTS];
    final float[] halfHeight = new float[ELEMENTS];

    /** Current center of every fixed group after overlap avoidance. */
    final float[] groupX = new float[GROUPS];
    final float[] groupY = new float[GROUPS];

    private int context = CONTEXT_GAMEPLAY;

    /** Per-pointer claim: pointer id, the target it owns, and its movement anchor. */
    private final int[] pointerId = new int[MAX_POINTERS];
    private final int[] target = new int[MAX_POINTERS];
    private final float[] anchorX = new float[MAX_POINTERS];
    private final float[] anchorY = new float[MAX_POINTERS];
    private final float[] pointerX = new float[MAX_POINTERS];
    private final float[] pointerY = new float[MAX_POINTERS];

    /**
     * Axes 0-1 are the stick, 2-3 the camera, and 4-5 the triggers, which rest at -1.
     */
    private final float[] axes = {0f, 0f, 0f, 0f, -1f, -1f};
    private final boolean[] buttons = new boolean[BUTTONS];
    private final float[] previousAxes = new float[AXES];
    private final boolean[] previousButtons = new boolean[BUTTONS];
    private boolean chat;

    TouchLayout() {
        // -1 marks a free slot. The target array starts at 0, which is STICK, so every reader
        // checks pointerId first.
        Arrays.fill(pointerId, -1);
    }

    int context() {
        return context;
    }

    /** Switches the scheme and drops claims on targets that are no longer usable. */
    void setContext(int value) {
        // Unknown schemes fall back to gameplay. Setting the current scheme again keeps every
        // claim.
        if (value < CONTEXT_GAMEPLAY || value > CONTEXT_NATIVE) {
            value = CONTEXT_GAMEPLAY;
        }
        if (value == context) {
            return;
        }
        context = value;
        // A claim that became unusable is dropped, but the finger keeps its slot. Its moves are
        // still tracked, yet it produces nothing and picks no new target until it lifts.
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] >= 0 && target[i] != NO_TARGET && !usable(target[i])) {
                target[i] = NO_TARGET;
            }
        }
    }

    /** Whether a target is shown in the current scheme. */
    boolean visible(int element) {
        if (element == CHAT || element == HOLD) {
            return false;
        }
        switch (context) {
            case CONTEXT_MENU:
                return element != STICK && element != CAMERA && element != L3
                        && element != R3;
            case CONTEXT_CINEMATIC:
            case CONTEXT_NATIVE:
                return false;
            default:
                // Gameplay shows the stick and hides the d-pad and edit pill. The menu scheme does
                // the reverse. Stick and d-pad share one center, so one scheme never shows both.
                return element != DPAD && element != EDIT;
        }
    }

    private boolean usable(int element) {
        // In the cinematic scheme every press holds B.
        if (element == HOLD) {
            return context == CONTEXT_CINEMATIC;
        }
        // The stick stays usable while hidden, except in cinematic and native schemes.
        if (element == STICK) {
            return context != CONTEXT_CINEMATIC && context != CONTEXT_NATIVE;
        }
        return visible(element);
    }

    static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    void setScale(float value) {
        // Scale is kept within 0.75..1.35. It applies at the next layout.
        this.scale = clamp(value, MIN_SCALE, MAX_SCALE);
    }

    void setOpacity(float value) {
        this.opacity = clamp(value, MIN_OPACITY, MAX_OPACITY);
    }

    /**
     * Nothing moves until layout runs again.
     */
    void resetCustomization() {
        scale = DEFAULT_SCALE;
        opacity = DEFAULT_OPACITY;
        haptics = true;
        Arrays.fill(offsetX, 0f);
        Arrays.fill(offsetY, 0f);
    }

    /** Blocked viewport rectangles, four floats each, that the controls avoid. */
    void setCutouts(float[] rectangles) {
        // The array is copied, so later changes by the caller have no effect. Null means no
        // cutouts. They apply at the next layout.
        cutouts = rectangles == null ? new float[0] : rectangles.clone();
    }

    void layout(float width, float height, float left, float top, float right, float bottom) {
        this.width = width;
        this.height = height;
        this.insetLeft = left;
        this.insetTop = top;
        this.insetRight = right;
        this.insetBottom = bottom;

        // All proportions hang on the shorter side, at least 1 so offsets can be divided by it.
        // For 1080x2400 at scale 1: stick radius 162, face spacing 127.44, d-pad arm 108.
        unit = Math.max(1f, Math.min(width, height));
        float effective = unit * scale;
        stickRadius = effective * 0.150f;
        knobRadius = effective * 0.066f;
        cameraRadius = effective * 0.105f;
        faceSpacing = effective * 0.118f;
        faceRadius = effective * 0.066f;
        dpadArm = effective * 0.100f;
        dpadHalf = effective * 0.052f;
        clickRadius = effective * 0.050f;

        float pillWidth = effective * 0.250f;
        float pillGap = effective * 0.030f;
        float centerWidth = effective * 0.190f;
        float centerHeight = effective * 0.075f;
        float chatRadius = effective * 0.046f;
        float centerOffset = effective * 0.165f;
        float faceExtent = faceSpacing + faceRadius;
        // clickReach makes room for the L3/R3 buttons in the group extents. At effective 1080:
        // click radius 54, reach 135, so L3 sits 243 px right of and 108 px below the stick
        // center.
        float clickReach = effective * 0.025f + clickRadius * 2f;

        // The stick group reaches further right and the face group further left, so L3 and R3 are
        // kept on screen and out of cutouts with them.
        setExtent(G_STICK, stickRadius, stickRadius, stickRadius + clickReach, stickRadius);
        setExtent(G_FACE, faceExtent + clickReach, faceExtent, faceExtent, faceExtent);

        // The edit pill below the left pills is not scaled.
        float editWidth = unit * 0.190f;
        float editHeight = unit * 0.075f;
        float editGap = unit * 0.030f;
        float pillArm = dpadArm + pillGap / 2f;
        setExtent(G_LEFT, Math.max(pillWidth, editWidth) / 2f, pillArm,
                Math.max(pillWidth, editWidth) / 2f, pillArm + editGap + editHeight);
        setExtent(G_RIGHT, pillWidth / 2f, pillArm, pillWidth / 2f, pillArm);
        setExtent(G_CENTER, centerOffset + centerWidth / 2f, centerHeight / 2f,
                centerOffset + centerWidth / 2f, centerHeight / 2f);

        // Base positions; the margins from the screen edges are not scaled.
        float bottomEdge = height - bottom;
        place(G_STICK, left + unit * 0.120f + stickRadius,
                bottomEdge - unit * 0.100f - stickRadius);
        float rightEdge = width - right;
        place(G_FACE, rightEdge - unit * 0.070f - faceExtent,
                bottomEdge - unit * 0.120f - faceExtent);
        float mainTop = unit * 0.140f + top + dpadArm + pillGap / 2f;
        place(G_LEFT, left + unit * 0.050f + pillWidth / 2f, mainTop);
        place(G_RIGHT, rightEdge - unit * 0.050f - pillWidth / 2f, mainTop);
        place(G_CENTER, width / 2f, unit * 0.035f + top + centerHeight / 2f);

        // Order matters: cutouts first, then pills below the center row, then stick and face
        // pushed sideways from the pills. These later moves are not checked against cutouts again.
        for (int i = 0; i < GROUPS; i++) {
            avoidCutouts(i);
        }
        lower(G_LEFT, G_CENTER);
        lower(G_RIGHT, G_CENTER);
        separate(G_STICK, G_LEFT, 1);
        separate(G_FACE, G_RIGHT, -1);

        set(STICK, groupX[G_STICK], groupY[G_STICK], stickRadius, stickRadius);
        set(DPAD, groupX[G_STICK], groupY[G_STICK], dpadArm + dpadHalf, dpadHalf + dpadArm);
        set(FACE, groupX[G_FACE], groupY[G_FACE], faceExtent, faceExtent);
        set(L3, groupX[G_STICK] + stickRadius + clickReach - clickRadius,
                groupY[G_STICK] + stickRadius - clickRadius,
                clickRadius, clickRadius);
        set(R3, groupX[G_FACE] - faceExtent - clickReach + clickRadius,
                groupY[G_FACE] + faceExtent - clickRadius,
                clickRadius, clickRadius);
        float pillOffset = (dpadArm + pillGap) / 2f;
        float pillHalfHeight = dpadArm / 2f;
        set(L2, groupX[G_LEFT], groupY[G_LEFT] - pillOffset,
                pillWidth / 2f, pillHalfHeight);
        set(L1, groupX[G_LEFT], groupY[G_LEFT] + pillOffset,
                pillWidth / 2f, pillHalfHeight);
        set(R2, groupX[G_RIGHT], groupY[G_RIGHT] - pillOffset,
                pillWidth / 2f, pillHalfHeight);
        set(R1, groupX[G_RIGHT], groupY[G_RIGHT] + pillOffset,
                pillWidth / 2f, pillHalfHeight);
        set(SELECT, groupX[G_CENTER] - centerOffset, groupY[G_CENTER],
                centerWidth / 2f, centerHeight / 2f);
        set(START_KEY, groupX[G_CENTER] + centerOffset, groupY[G_CENTER],
                centerWidth / 2f, centerHeight / 2f);
        set(CHAT, groupX[G_CENTER], groupY[G_CENTER], chatRadius, chatRadius);
        set(EDIT, groupX[G_LEFT], groupY[G_LEFT] + dpadArm + pillGap / 2f + editGap
                + editHeight / 2f, editWidth / 2f, editHeight / 2f);
        // The camera sits at least one radius right of the middle, so its whole circle is in the
        // right half. If the face group's left edge is further right, the camera moves up to it.
        float cameraClearance = Math.max(width * 0.5f + cameraRadius,
                groupX[G_FACE] - groupExtent[G_FACE][0] - cameraRadius * 0.1f);
        set(CAMERA, cameraClearance, 0.42f * height, cameraRadius, cameraRadius);
    }

    private void setExtent(int group, float left, float top, float right, float bottom) {
        groupExtent[group][0] = left;
        groupExtent[group][1] = top;
        groupExtent[group][2] = right;
        groupExtent[group][3] = bottom;
    }

    private void place(int group, float baseX, float baseY) {
        float left = insetLeft + groupExtent[group][0];
        float right = width - insetRight - groupExtent[group][2];
        float top = insetTop + groupExtent[group][1];
        float bottom = height - insetBottom - groupExtent[group][3];
        // When a group is larger than the usable area on an axis, it is centered on the whole
        // screen instead of clamped.
        groupX[group] = left > right ? width / 2f
                : clamp(baseX + offsetX[group] * unit, left, right);
        groupY[group] = top > bottom ? height / 2f
                : clamp(baseY + offsetY[group] * unit, top, bottom);
    }

    /** Moves a group below another when they overlap horizontally. */
    private void lower(int group, int obstacle) {
        float gap = unit * 0.020f;
        // Only a horizontal overlap, including the gap, pushes the group down. The group is never
        // raised.
        boolean separatedHorizontally =
                groupX[group] - groupExtent[group][0] >= groupExtent[obstacle][2]
                        + groupX[obstacle] + gap
                || groupX[group] + groupExtent[group][2] <= groupX[obstacle]
                - groupExtent[obstacle][0] - gap;
        if (!separatedHorizontally) {
            groupY[group] = Math.max(groupY[group], groupY[obstacle]
                    + groupExtent[obstacle][3] + gap + groupExtent[group][1]);
        }
    }

    /** Pushes a group sideways away from another when they overlap vertically. */
    private void separate(int group, int obstacle, int direction) {
        float gap = unit * 0.020f;
        boolean separatedVertically =
                groupY[group] - groupExtent[group][1] >= groupExtent[obstacle][3]
                        + groupY[obstacle] + gap
                || groupY[group] + groupExtent[group][3] <= groupY[obstacle]
                - groupExtent[obstacle][1] - gap;
        if (separatedVertically) {
            return;
        }
        // direction > 0 pushes right of the obstacle, otherwise left. Neither push brings the
        // group closer.
        if (direction > 0) {
            groupX[group] = Math.max(groupX[group], groupX[obstacle]
                    + groupExtent[obstacle][2] + gap + groupExtent[group][0]);
        } else {
            groupX[group] = Math.min(groupX[group], groupX[obstacle]
                    - groupExtent[obstacle][0] - gap - groupExtent[group][2]);
        }
    }

    /** Pushes a group out of each blocked rectangle by the smallest move that stays on screen. */
    private void avoidCutouts(int group) {
        float gap = unit * 0.020f;
        // Two passes, so a group pushed out of one rectangle into an earlier one is tested again.
        // Rectangles count as grown by the gap, and trailing floats short of a full four are
        // ignored.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i + 3 < cutouts.length; i += 4) {
                float left = groupX[group] - groupExtent[group][0];
                float top = groupY[group] - groupExtent[group][1];
                float right = groupExtent[group][2] + groupX[group];
                float bottom = groupY[group] + groupExtent[group][3];
                if (right <= cutouts[i] - gap || left >= cutouts[i + 2] + gap
                        || bottom <= cutouts[i + 1] - gap || top >= cutouts[i + 3] + gap) {
                    continue;
                }
                // Of the four pushes, the cheapest one that keeps the group inside 0..width and
                // 0..height wins. Insets are not considered here. If none fits, the group stays
                // where it is.
                float moveX = 0f;
                float moveY = 0f;
                float cost = Float.MAX_VALUE;
                float pushDown = cutouts[i + 3] + gap - top;
                if (bottom + pushDown <= height && pushDown < cost) {
                    moveX = 0f;
                    moveY = pushDown;
                    cost = pushDown;
                }
                float pushUp = bottom - (cutouts[i + 1] - gap);
                if (top - pushUp >= 0f && pushUp < cost) {
                    moveX = 0f;
                    moveY = -pushUp;
                    cost = pushUp;
                }
                float pushRight = cutouts[i + 2] + gap - left;
                if (right + pushRight <= width && pushRight < cost) {
                    moveX = pushRight;
                    moveY = 0f;
                    cost = pushRight;
                }
                float pushLeft = right - (cutouts[i] - gap);
                if (left - pushLeft >= 0f && pushLeft < cost) {
                    moveX = -pushLeft;
                    moveY = 0f;
                }
                groupX[group] += moveX;
                groupY[group] += moveY;
            }
        }
    }

    private void set(int element, float centerX, float centerY,
                     float radiusX, float radiusY) {
        x[element] = centerX;
        y[element] = centerY;
        halfWidth[element] = radiusX;
        halfHeight[element] = radiusY;
    }

    /** Center of one of the four face buttons. */
    float faceX(int direction) {
        return x[FACE] + FACE_DIRECTIONS[direction][0] * faceSpacing;
    }

    /** Center of one of the four face buttons. */
    float faceY(int direction) {
        return y[FACE] + FACE_DIRECTIONS[direction][1] * faceSpacing;
    }

    /** Center of one of the four d-pad arms. */
    float dpadX(int direction) {
        return x[DPAD] + DPAD_DIRECTIONS[direction][0] * dpadArm;
    }

    float dpadY(int direction) {
        return y[DPAD] + DPAD_DIRECTIONS[direction][1] * dpadArm;
    }

    /** Returns the movable group containing a point, or -1. */
    int groupAt(float px, float py) {
        // Groups are tested in index order, so where extents overlap the lower index wins.
        for (int i = 0; i < GROUPS; i++) {
            if (px >= groupX[i] - groupExtent[i][0]
                    && px <= groupX[i] + groupExtent[i][2]
                    && py >= groupY[i] - groupExtent[i][1]
                    && py <= groupY[i] + groupExtent[i][3]) {
                return i;
            }
        }
        return -1;
    }

    void moveGroup(int group, float deltaX, float deltaY) {
        float originalX = groupX[group];
        float originalY = groupY[group];
        // Offsets are stored in units, so a drag survives rotation and resizing. 100 px at unit
        // 1080 is about 0.093.
        offsetX[group] += deltaX / unit;
        offsetY[group] += deltaY / unit;
        layout(width, height, insetLeft, insetTop, insetRight, insetBottom);
        // Re-base the offset on where the group actually ended up.
        offsetX[group] += (groupX[group] - (originalX + deltaX)) / unit;
        offsetY[group] += (groupY[group] - (originalY + deltaY)) / unit;
    }

    private boolean insidePill(int element, float px, float py) {
        // Pills get the slop on both axes plus 0.012 unit of vertical height. With a 54 px half
        // height at unit 1080, that is 54 * 1.18 + 12.96, about 77 px.
        return Math.abs(px - x[element]) <= halfWidth[element] * SLOP
                && Math.abs(py - y[element]) <= halfHeight[element] * SLOP
                + unit * 0.012f;
    }

    /**
     * Chooses the target a newly pressed finger claims, or NO_TARGET.
     *
     * In the cinematic scheme every press holds B. Otherwise the small controls
     * are tested first, then the left half falls to the stick and the right half
     * to the camera.
     */
    int targetAt(float px, float py) {
        // In the cinematic scheme every press becomes HOLD before any geometry is tested.
        if (usable(HOLD)) {
            return HOLD;
        }
        // The small controls are tested before the half-screen fallback below, which would
        // otherwise swallow them. L3 and R3 sit inside the stick and face group extents, so they
        // go first.
        if (usable(L3) && insideCircle(px, py, x[L3], y[L3], clickRadius * SLOP)) {
            return L3;
        }
        if (usable(R3) && insideCircle(px, py, x[R3], y[R3], clickRadius * SLOP)) {
            return R3;
        }
        if (usable(FACE) && insideCircle(px, py, x[FACE], y[FACE],
                (faceSpacing + faceRadius) * SLOP)) {
            return FACE;
        }
        if (usable(DPAD) && insideCircle(px, py, x[DPAD], y[DPAD], (dpadArm + dpadHalf) * SLOP)) {
            return DPAD;
        }
        // This range covers L1, L2, R1, R2, SELECT, START_KEY, CHAT and EDIT. Each is tested as a
        // rectangle.
        for (int i = L1; i <= EDIT; i++) {
            if (usable(i) && insidePill(i, px, py)) {
                return i;
            }
        }
        // Stick and camera claim everything left over, split at the screen middle. Their drawn
        // positions do not limit where they can be grabbed.
        if (px < width * 0.5f) {
            return usable(STICK) ? STICK : NO_TARGET;
        }
        return usable(CAMERA) ? CAMERA : NO_TARGET;
    }

    private int slot(int id) {
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** A finger arrives. Returns its target (NO_TARGET if ownerless). */
    int down(int id, float px, float py) {
        // A repeated down for a live id reuses its slot. Otherwise the first free slot, marked -1,
        // is taken.
        int index = slot(id);
        if (index < 0) {
            index = slot(-1);
        }
        if (index < 0) {
            // With all ten slots busy the finger gets no slot, so its moves and lift are ignored
            // too.
            return NO_TARGET; // More than ten fingers: ignored.
        }
        pointerId[index] = id;
        target[index] = targetAt(px, py);
        pointerX[index] = px;
        pointerY[index] = py;
        // A press near the stick's center anchors at the stick center;
        // otherwise the press itself is the anchor.
        if (target[index] == STICK && insideCircle(px, py, x[STICK], y[STICK],
                stickRadius * 1.10f)) {
            anchorX[index] = x[STICK];
            anchorY[index] = y[STICK];
        } else {
            anchorX[index] = px;
            anchorY[index] = py;
        }
        follow(index);
        return target[index];
    }

    /** A finger moves. Only its claimed target follows it. */
    void move(int id, float px, float py) {
        int index = slot(id);
        if (index < 0) {
            return;
        }
        pointerX[index] = px;
        pointerY[index] = py;
        follow(index);
    }

    /** A finger lifts or is cancelled. */
    void up(int id) {
        int index = slot(id);
        if (index >= 0) {
            pointerId[index] = -1;
            target[index] = NO_TARGET;
        }
    }

    /** Releases every finger at once. */
    void cancelAll() {
        Arrays.fill(pointerId, -1);
        Arrays.fill(target, NO_TARGET);
    }

    /** A claimed stick/camera drags its anchor along at the rim. */
    private void follow(int index) {
        if (target[index] != STICK && target[index] != CAMERA) {
            return;
        }
        float radius = target[index] == STICK ? stickRadius : cameraRadius;
        float deltaX = pointerX[index] - anchorX[index];
        float deltaY = pointerY[index] - anchorY[index];
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // The anchor trails the finger at exactly one radius. With a 162 px stick radius and the
        // finger 200 px right of the anchor, the anchor moves 38 px right, and the axis then reads
        // 1 instead of clamping forever. Reversing direction therefore responds at once.
        if (distance > radius) {
            anchorX[index] = pointerX[index] - deltaX / distance * radius;
            anchorY[index] = pointerY[index] - deltaY / distance * radius;
        }
    }

    /**
     * Presses the cluster lobe nearest to a press, and also the second nearest
     * when the press is close to it. Presses outside the cluster or near its
     * dead center press nothing.
     */
    private void cluster(float px, float py, float centerX, float centerY,
                         float arm, float halfExtent,
                         float[][] directions, int[] indices) {
        int nearest = -1;
        int second = -1;
        float nearestDistance = Float.MAX_VALUE;
        float secondDistance = Float.MAX_VALUE;
        for (int d = 0; d < 4; d++) {
            float lobeX = directions[d][0] * arm + centerX;
            float lobeY = directions[d][1] * arm + centerY;
            float deltaX = px - lobeX;
            float deltaY = py - lobeY;
            // Squared distances are enough for ordering and are compared against squared limits
            // below.
            float distance = deltaX * deltaX + deltaY * deltaY;
            // Nearest and second nearest are kept in one pass. A tie keeps the earlier direction
            // as nearest.
            if (distance < nearestDistance) {
                second = nearest;
                secondDistance = nearestDistance;
                nearest = d;
                nearestDistance = distance;
            } else if (distance < secondDistance) {
                second = d;
                secondDistance = distance;
            }
        }
        // Reach is measured from the cluster center.
        float reach = (arm + halfExtent) * SLOP;
        float distanceFromCenter = (px - centerX) * (px - centerX)
                + (py - centerY) * (py - centerY);
        if (distanceFromCenter > reach * reach
                || distanceFromCenter < (arm * 0.30f) * (arm * 0.30f)) {
            return;
        }
        buttons[indices[nearest]] = true;
        // The second-nearest lobe also fires when the press is close to it.
        float genuine = halfExtent * 1.40f;
        if (second >= 0 && secondDistance <= genuine * genuine) {
            buttons[indices[second]] = true;
        }
    }

    /**
     * Recomputes axes and buttons from the live pointers.
     *
     * @return whether any output (including the chat request) changed
     */
    boolean compute(float[] outAxes, boolean[] outButtons) {
        System.arraycopy(axes, 0, previousAxes, 0, AXES);
        System.arraycopy(buttons, 0, previousButtons, 0, BUTTONS);
        boolean previousChat = chat;

        // Output is rebuilt from scratch every call. When several fingers own the stick or camera,
        // the last slot wins. Buttons from different fingers add up.
        axes[0] = axes[1] = axes[2] = axes[3] = 0f;
        axes[4] = axes[5] = -1f; // triggers rest at -1
        Arrays.fill(buttons, false);
        chat = false;

        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] < 0 || target[i] == NO_TARGET) {
                continue;
            }
            float px = pointerX[i];
            float py = pointerY[i];
            switch (target[i]) {
                case STICK:
                case CAMERA: {
                    float radius = target[i] == STICK ? stickRadius : cameraRadius;
                    int offset = target[i] == STICK ? 0 : 2;
                    axes[offset] = clamp((px - anchorX[i]) / radius, -1f, 1f);
                    axes[offset + 1] = clamp((py - anchorY[i]) / radius, -1f, 1f);
                    break;
                }
                case FACE:
                    cluster(px, py, x[FACE], y[FACE], faceSpacing, faceRadius,
                            FACE_DIRECTIONS, FACE_BUTTONS);
                    break;
                case DPAD:
                    cluster(px, py, x[DPAD], y[DPAD], dpadArm, dpadHalf,
                            DPAD_DIRECTIONS, DPAD_BUTTONS);
                    break;
                case L1:
                    buttons[LB] = true;
                    break;
                case L2:
                    axes[4] = 1f;
                    break;
                case R1:
                    buttons[RB] = true;
                    break;
                case R2:
                    axes[5] = 1f;
                    break;
                case SELECT:
                    buttons[BACK] = true;
                    break;
                case START_KEY:
                    buttons[START] = true;
                    break;
                case CHAT:
                    chat = true;
                    break;
                case L3:
                    buttons[L3_BUTTON] = true;
                    break;
                case R3:
                    buttons[R3_BUTTON] = true;
                    break;
                case HOLD:
                    buttons[B] = true;
                    break;
                default:
                    break;
            }
        }

        // outAxes needs at least AXES and outButtons at least BUTTONS entries.
        System.arraycopy(axes, 0, outAxes, 0, AXES);
        System.arraycopy(buttons, 0, outButtons, 0, BUTTONS);
        // The change flag compares against the previous call, so calling twice with no input
        // change reports false the second time.
        return chat != previousChat
                || !Arrays.equals(axes, previousAxes)
                || !Arrays.equals(buttons, previousButtons);
    }

    boolean chatPressed() {
        return chat;
    }

    /** Live button state. */
    boolean button(int index) {
        return buttons[index];
    }

    float axis(int index) {
        return axes[index];
    }

    /** Whether any finger currently claims a target. */
    boolean held(int element) {
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] >= 0 && target[i] == element) {
                return true;
            }
        }
        return false;
    }

    /** Position of the finger holding a target, or NaN if the target is not held. */
    float pointerX(int element) {
        // The first slot holding the target answers. NaN means nobody holds it.
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] >= 0 && target[i] == element) {
                return pointerX[i];
            }
        }
        return Float.NaN;
    }

    /** Position of the finger holding a target, or NaN if the target is not held. */
    float pointerY(int element) {
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] >= 0 && target[i] == element) {
                return pointerY[i];
            }
        }
        return Float.NaN;
    }

    /** Current movement anchor of a held target, or NaN if the target is not held. */
    float anchorX(int element) {
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] >= 0 && target[i] == element) {
                return anchorX[i];
            }
        }
        return Float.NaN;
    }

    /** Companion to {@link #anchorX(int)}. */
    float anchorY(int element) {
        for (int i = 0; i < MAX_POINTERS; i++) {
            if (pointerId[i] >= 0 && target[i] == element) {
                return anchorY[i];
            }
        }
        return Float.NaN;
    }

    private boolean insideCircle(float px, float py, float centerX, float centerY, float radius) {
        float deltaX = px - centerX;
        float deltaY = py - centerY;
        return deltaX * deltaX + deltaY * deltaY <= radius * radius;
    }
}
