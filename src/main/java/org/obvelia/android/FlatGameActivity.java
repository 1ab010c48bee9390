package org.obvelia.android;

/// A GameActivity that is never treated as immersive, even on a headset.
public final class FlatGameActivity extends GameActivity {
    /**
     * Keeps SDLActivity's normal focus handling even on a headset.
     */
    @Override protected boolean immersive()
    {
        return false;
    }
}
