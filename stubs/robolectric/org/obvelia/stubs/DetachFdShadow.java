/*
 * Fills a gap in Robolectric, the Android host that stands in for a device: its
 * ParcelFileDescriptor shadow has no detachFd(), whose framework code fails on the JVM with
 * NoSuchMethodError (FileDescriptor.getOwnerId$). NativeBridge.startChild and attachChild call it.
 * Registered in robolectric.properties.
 */
package org.obvelia.stubs;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class DetachFdShadow extends ShadowParcelFileDescriptor {
    private boolean detached;

    /** Hands out the raw descriptor; closing this object then leaves it open. */
    @Implementation
    protected int detachFd()
    {
        int fd = getFd();
        detached = true;
        return fd;
    }

    @Override @Implementation
    protected void close() throws IOException
    {
        if (!detached) super.close();
    }
}
