/*
 * Fills a gap in Robolectric, the Android host that stands in for a device: its PowerManager shadow
 * registers thermal listeners only through the one-argument call, and the framework's
 * addThermalStatusListener(Executor, listener), which GameActivity uses, fails with "Listener
 * failed to set". Registered in robolectric.properties.
 */
package org.obvelia.stubs;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ThermalListenerShadow extends ShadowPowerManager {
    /** Registers the listener as the one-argument call does; it hears each later status. */
    @Implementation
    protected void addThermalStatusListener(Executor executor,
                                            PowerManager.OnThermalStatusChangedListener listener)
    {
        addThermalStatusListener(listener);
    }
}
