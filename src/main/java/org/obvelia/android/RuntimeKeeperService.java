package org.obvelia.android;

/// A keeper binder with LauncherKeeperService's behaviour under its own name.
public final class RuntimeKeeperService extends LauncherKeeperService {
}
