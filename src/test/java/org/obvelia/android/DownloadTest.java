/*
 * Exercises NativeBridge's HTTP download and fetch calls against a local HttpServer on a
 * system-chosen loopback port. The server answers /missing with 404 and every other path with the
 * body sent twice. For /slow it holds back the second copy on a latch that the cancel test or the
 * teardown releases. Setting and clearing the debuggable flag checks that plain http works only in
 * debug builds, and the request counter shows that a release build never reaches the server.
 */
package org.obvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.ApplicationInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Downloads from a server on this machine's loopback address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class DownloadTest {
    /**
     * Filled with i cast to a byte, so the pattern repeats every 256 bytes; two copies make the
     * 140,000 bytes every full response carries.
     */
    private final byte[] body = new byte[70_000];
    /**
     * Holds /slow's second copy; counted down by the cancel test and again in teardown, so a
     * handler thread does not sit out its full five seconds.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Written on server threads and read on the test thread, hence volatile, like requests below.
     */
    private volatile String accept;
    private volatile int requests;
    private File destination;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Declares the full 140,000-byte length up front, even though /slow sends its
                // second copy later.
                exchange.sendResponseHeaders(200, body.length * 2L);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                    output.flush();
                    // "/slow" holds its second half until the download is cancelled.
                    if (exchange.getRequestURI().getPath().equals("/slow")) {
                        try { resume.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                    }
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // The launcher is set up before any NativeBridge call is made.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Sits in an update subfolder of the cache folder.
        destination = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update/app.apk");
    }

    @After
    public void stop() {
        // Releases any /slow handler still waiting before the server stops with no grace delay.
        resume.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    private static void debuggable(boolean debuggable) {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Sets or clears only FLAG_DEBUGGABLE and leaves the other flags as they were.
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE
                : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void debugBuildsFetchOverPlainHttp() throws Exception {
        debuggable(true);
        // One-element array through which httpDownload hands back the downloaded length.
        long[] length = new long[1];
        assertEquals(200, NativeBridge.httpDownload(url("/file"), destination.getPath(), "test", length));
        assertEquals(140_000, length[0]);
        assertEquals(140_000, NativeBridge.downloadLength());
        assertEquals(140_000, Files.size(destination.toPath()));
        assertEquals(404, NativeBridge.httpDownload(url("/missing"), destination.getPath(), "test", length));

        int[] status = new int[1];
        // A limit equal to the body size, 140,000, is accepted, and this call with true is the one
        // whose Accept header is checked below.
        assertEquals(140_000, NativeBridge.httpGet(url("/file"), true, "test", 140_000, status).length);
        assertEquals(200, status[0]);
        assertEquals("application/vnd.github+json", accept);
        // A limit one byte under the body size gives null and -4.
        assertNull(NativeBridge.httpGet(url("/file"), false, "test", 139_999, status));
        assertEquals(-4, status[0]);
        assertNull(NativeBridge.httpGet(url("/missing"), false, "test", 10, status));
        assertEquals(404, status[0]);
    }

    @Test
    public void cancelledDownloadStops() throws Exception {
        debuggable(true);
        FutureTask<Integer> download = new FutureTask<>(() -> NativeBridge.httpDownload(
                url("/slow"), destination.getPath(), "test", new long[1]));
        new Thread(download).start();
        // Polls every 10 ms for at most 500 rounds, about five seconds, until the first copy has
        // reached the file.
        for (int i = 0; i < 500 && (!destination.exists() || destination.length() == 0); i++) {
            Thread.sleep(10);
        }
        // The cancel is issued before the server releases the second copy, so the download is
        // stopped partway and must return -6.
        NativeBridge.cancelDownload();
        resume.countDown();
        assertEquals(-6, (int) download.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void releaseBuildsRefusePlainHttp() {
        debuggable(false);
        assertEquals(-5, NativeBridge.httpDownload(url("/file"), destination.getPath(), "test",
                new long[1]));
        int[] status = new int[1];
        assertNull(NativeBridge.httpGet(url("/file"), false, "test", 10, status));
        assertEquals(-5, status[0]);
        // The server never counted a request, so the refusal happens before any connection is
        // made.
        assertEquals(0, requests);
    }
}
