/*
 * Gives tests a Robolectric-built launcher activity taken through create, start, resume and
 * visible, plus helpers that pump the main looper while collecting the strings that
 * EngineRecord.takeCalls returns. Collected calls stay in a buffer until a helper matches and
 * removes them, so each call is handed out once and later calls are not lost. serve adds a local
 * HTTP server that logs its requests, and tearDown stops whatever a test left running.
 */
package com.calvoria.mslict;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.EngineRecord;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher activity as a user would and reads what the engine stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<com.calvoria.mfresh.mslict> controller;
    protected com.calvoria.mfresh.mslict activity;
    /**
     * Engine calls collected but not yet matched, oldest first.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    /** "METHOD path body" of each request the server answered. */
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    protected void startApp() {
        // What takeCalls returns at this point is ignored, so calls from before this launch are
        // never matched.
        EngineRecord.takeCalls();
        controller = Robolectric.buildActivity(com.calvoria.mfresh.mslict.class).create().start().resume().visible();
        activity = controller.get();
    }

    protected void stopApp() {
        // Finishes the lifecycle and clears controller so tearDown does not stop the activity
        // twice.
        controller.pause().stop().destroy();
        controller = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            stopApp();
        }
        if (server != null) {
            // Delay 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    protected static void idleMain() {
        // Runs every task already due on the main looper, such as runnables posted to a
        // main-thread Handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the engine receives a call that starts with prefix, and returns it. */
    protected String awaitCall(String prefix) throws InterruptedException {
        // Polls every 20 ms for at most 15 seconds; the oldest matching call is removed from the
        // buffer, so the same call is not returned twice.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idleMain();
            received.addAll(Arrays.asList(EngineRecord.takeCalls()));
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).startsWith(prefix)) {
                    return received.remove(i);
                }
            }
            Thread.sleep(20);
        }
        fail("the engine did not receive " + prefix + "; it received " + received);
        // fail throws, so this return only satisfies Java's rule that the method return a value.
        return null;
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("waited in vain for " + what);
    }

    /** The calls starting with prefix that arrive within the given time. */
    protected List<String> callsWithin(String prefix, long millis) throws InterruptedException {
        // Sleeps the whole time first and then collects once, so calls that arrive later stay
        // buffered for other helpers.
        Thread.sleep(millis);
        idleMain();
        received.addAll(Arrays.asList(EngineRecord.takeCalls()));
        List<String> found = new ArrayList<>();
        for (String call : received) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        // Only the matches leave the buffer; other calls remain for later awaits.
        received.removeAll(found);
        return found;
    }

    /** Serves each path's answer on 127.0.0.1:80, where the hosts file points the app's fixed hosts. */
    protected void serve(Map<String, byte[]> answers) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Each request body is read fully before answering so the request log includes it.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + body.toString(StandardCharsets.UTF_8));
            byte[] answer = answers.get(exchange.getRequestURI().getPath());
            // Paths missing from answers get 404, and -1 tells the server there is no response
            // body.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (answer != null) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }
}
