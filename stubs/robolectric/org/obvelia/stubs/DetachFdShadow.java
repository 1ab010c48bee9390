/*
 * Fills a gap in Robolectric, the Android host that stands in for a device: its
 * ParcelFileDescriptor shadow has no detachFd(), whose framework code fails on the JVM with
 * NoSuchMethodError (FileDescriptor.getOwnerId$). NativeBridge.startChild and attachChild call it.
 * Registered in robolectric.properties.
 */
package org.obvelia.stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class DetachFdShadow extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor descriptor;
    private boolean detached;

    /** Hands out the raw descriptor; this object then no longer owns it and needs no close. */
    @Implementation
    protected int detachFd()
    {
        int fd = getFd();
        detached = true;
        ((CloseGuard) ReflectionHelpers.getField(descriptor, "mGuard")).close();
        return fd;
    }

    @Override @Implementation
    protected void close() throws IOException
    {
        if (!detached) super.close();
    }
}
