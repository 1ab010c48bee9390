package org.obvelia.android;

/// A second launcher entry point with LauncherActivity's behaviour.
public final class DirectActivity extends LauncherActivity {
}
