/*
 * Serves the download tests. Before each test it resets the local broadcast manager, fills the
 * body with a fixed byte pattern, starts an HTTP server on a free loopback port, and records every
 * broadcast that FileDownloader and AudioCache send. A test may change body, contentType or stall
 * before it makes requests, because the handler reads them at request time; the handler also
 * records the Range and Accept headers it saw. stopServer opens the gate first so that a stalled
 * handler can finish.
 */
package com.mivorio.dev455392.app973210;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * A loopback HTTP server serving one body (with Range support, optionally stalling after the first
 * 2 MiB until {@link #gate} opens) and a recorder of every local broadcast.
 */
abstract class LoopbackTestBase {
    static final String P = "com.mivorio.dev455392.app973210.";
    static final String E = P + "extra.";
    static final int CHUNK = 2097152;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final CountDownLatch stalled = new CountDownLatch(1);
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Volatile because the server's handler threads write these while the test thread reads them.
     */
    volatile String lastRange;
    volatile String lastAccept;
    HttpServer server;
    byte[] body = new byte[3000];
    String contentType = "audio/mpeg";
    boolean stall;

    @Before
    public void startServer() throws Exception {
        // Clearing the static mInstance makes getInstance create a new manager for this test's
        // application, so no receiver or context from an earlier test is reused.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each byte is i * 31 cut down to a byte, so a wrong offset or a missing part shows up
        // when a file is compared with body.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        // Port 0 asks for any free port, and url reads the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a handler blocked on the gate does
        // not hold up later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            // Only the digits of the Range header are kept, so "bytes=1000-" gives 1000; with no
            // header the start is 0.
            int from = lastRange == null ? 0 : Integer.parseInt(lastRange.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A nonzero start gets a 206 answer, and the declared length is what remains from that
            // offset, for example 2000 of 3000 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // When stalling, the first write ends at CHUNK; the handler then signals stalled,
                // blocks on gate and sends the rest. Otherwise the second write is empty.
                int split = stall ? CHUNK : body.length;
                out.write(body, from, split - from);
                out.flush();
                if (stall) {
                    stalled.countDown();
                    gate.await();
                }
                out.write(body, split, body.length - split);
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        server.start();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String sender : new String[] {"FileDownloader", "AudioCache"}) {
            for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR",
                    "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"}) {
                filter.addAction(P + sender + ".broadcast." + a);
            }
        }
        // The default category is in the filter so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopServer() {
        // The gate is opened before the server stops, so a handler still waiting on it can return.
        gate.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Idles the main looper until the condition holds, for up to ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 1000 rounds of idle plus a 10 ms sleep. Idling delivers the
        // broadcasts posted to the main looper, and the sleep gives the server and service threads
        // time to work.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** The recorded broadcasts of one action, e.g. "FileDownloader.broadcast.ERROR". */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Creates and starts the service the next started-service intent names, as the system would. */
    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> startNext() throws ClassNotFoundException {
        // The class name of the next started service's component picks the service type to build.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
}
